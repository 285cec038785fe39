/*
 * Loads and saves the current user's profile fields one at a time. loadEditItems publishes the
 * text fields as key and value pairs from the current user info. saveProfile sends that same info,
 * with a one-entry prop map for a text or avatar key or the matching list flag for a list key. On
 * success it caches the answer, reloads the rows, reports the event and announces the saved key.
 * The companion's valueOf and setValue map field keys to the fields of the user info and are
 * shared with the activity.
 */
package com.dorvarex.girgir.edit

import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.repository.UserRepository
import com.girgir.proto.nano.GirgirUser
import profileevent.ProfileItemChangeEvent
import service.ServiceLocator
import tv.athena.core.sly.Sly

/**
 * One's own profile fields: each is saved alone (UpdateUserInfoByProps) from the current user's info, which then
 * holds the server's answer; a saved field is announced (ProfileItemChangeEvent).
 */
class ProfileEditViewModel : ViewModel() {
    /**
     * Emitted by loadEditItems, both at the start and after each successful save.
     */
    private val editItems = SafeLiveData<List<Pair<String, String>>>()

    fun getEditItems() = editItems

    /** The editable text fields with their values. */
    fun loadEditItems() {
        val me = current() ?: return
        // The order of TEXT_KEYS is the order of the rows on screen.
        editItems.safeSetValue(TEXT_KEYS.map { it to valueOf(me, it) })
    }

    fun saveProfile(hiidoKey1: String, hiidoKey2: String, key: String, callback: IDataCallback<GirgirUser.UserInfo>) {
        // A missing current user is reported through the callback with -1 instead of being
        // silently ignored.
        val me = current() ?: return callback.onDataNotAvailable(-1, "no user")
        val props = HashMap<String, String>()
        // List fields do not go in the prop map; for them the props stay empty and one of the
        // update flags below picks the list to send. For a text key the value read here is already
        // the edited one, since the caller changes the info first.
        if (key !in LIST_KEYS) props[key] = valueOf(me, key)
        UserRepository.updateUserInfo(me, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) {
                // A success without data is passed on as a failure with -1, so the caller's
                // rollback runs.
                if (data == null) return callback.onDataNotAvailable(-1, "no user")
                // Caching comes before loadEditItems, which reads the current user info again to
                // rebuild the rows.
                UserRepository.saveUserInfoToCache(data)
                loadEditItems()
                // Reports the save with the caller's two keys and the field key.
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("20203", "0006", hiidoKey1, hiidoKey2, key)
                Sly.滑.sendMessage(ProfileItemChangeEvent(key))
                callback.onDataLoaded(data)
            }

            override fun onDataNotAvailable(error: Int, msg: String?) = callback.onDataNotAvailable(error, msg)
        }, props, updatePhotoWall = key == PHOTO_KEY, updateInterests = key == "interests", updatePersonalities = key == "personalities")
    }

    private fun current() = ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()

    companion object {
        private const val AVATAR_KEY = "avatarUrl"
        private const val PHOTO_KEY = "photoWall"
        private const val EMOTION_KEY = "emotion"
        // Keys saved through update flags instead of props; the flags only check for the photo
        // wall, interests and personalities.
        private val LIST_KEYS = setOf(PHOTO_KEY, "interests", "personalities")
        // The fields that get an editable row, in display order.
        private val TEXT_KEYS = listOf("nickName", "aboutMe", "occupation", "height")

        fun getAvatarKey() = AVATAR_KEY

        fun getPhotoKey() = PHOTO_KEY

        fun getEmotionKey() = EMOTION_KEY

        /** The fields after whose change the server decides whether to guide the user to post a moment. */
        fun getDynamicToastKeys() = setOf("aboutMe", "interests", "personalities")

        /** The value of the prop [key] in [info]. */
        fun valueOf(info: GirgirUser.UserInfo, key: String): String = when (key) {
            "nickName" -> info.nickName
            "aboutMe" -> info.aboutMe
            "occupation" -> info.occupation?.occupationDesc.orEmpty()
            "height" -> info.height.toString()
            // Any key not matched above, the list keys included, gives an empty string.
            AVATAR_KEY -> info.avatarUrl
            else -> ""
        }

        /** Sets the prop [key] of [info] to [value]. */
        fun setValue(info: GirgirUser.UserInfo, key: String, value: String) {
            // Unknown keys are ignored. A height that is not a whole number keeps the old height,
            // so typing abc leaves the height unchanged.
            when (key) {
                "nickName" -> info.nickName = value
                "aboutMe" -> info.aboutMe = value
                "occupation" -> info.occupation = GirgirUser.Occupation().apply { occupationDesc = value }
                "height" -> info.height = value.toIntOrNull() ?: info.height
            }
        }
    }
}
