/*
 * Lets the user edit their own profile: one tappable row per text field, each opening a dialog
 * with the current value, and an optional photo add right at start. Rows come from the view
 * model's LiveData and are rebuilt each time it emits, which happens again after every successful
 * save. save changes the shared current user info in place before the server answers and puts the
 * earlier values back when the save fails. The photo path picks one image, uploads it, then saves
 * the returned string as a new photo wall entry.
 */
package com.dorvarex.girgir.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import account.AccountManager
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.getFileExtension
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.login.IUploadService
import com.dorvarex.girgir.personal.R
import com.dorvarex.girgir.profile.api.IUserService
import com.girgir.proto.nano.GirgirUser
import com.google.protobuf.nano.MessageNano
import com.yy.imagepicker.image.bean.ImageItem
import com.yy.imagepicker.image.builder.ImagePickerBuilder
import com.yy.imagepicker.image.callback.PickerCallback
import service.ServiceLocator
import java.util.UUID

/** Editing one's own profile: a row per text field, a tap asks for the new value and saves it; [EDIT_ALBUM] adds a photo. */
class ProfileEditActivity : BaseActivity() {
    private val viewModel by lazy { ViewModelProvider(this).get(ProfileEditViewModel::class.java) }
    /**
     * Passed on as the second tracking key of every save; an absent extra becomes an empty string.
     */
    private val from by lazy { intent.getStringExtra(KEY_FROM) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(rows)
        // Every emission clears and rebuilds all rows, so a row's click always edits the value
        // from the latest load.
        viewModel.getEditItems().observe(this) { items ->
            rows.removeAllViews()
            items.forEach { (key, value) ->
                rows.addView(TextView(this).apply {
                    // LABELS.getValue throws for a key it does not have, so each key the view
                    // model lists must also be in LABELS.
                    text = getString(R.string.profile_edit_row, getString(LABELS.getValue(key)), value)
                    onClick { edit(key, value) }
                })
            }
        }
        viewModel.loadEditItems()
        // The photo pick starts together with the rows; it does not wait for the first load.
        if (intent.getIntExtra(KEY_EDIT_TYPE, 0) == EDIT_ALBUM) addPhoto()
    }

    private fun edit(key: String, value: String) {
        val input = EditText(this).apply { setText(value) }
        // The title is the field's label resource, and the dialog field starts with the current
        // value.
        AlertDialog.Builder(this).setTitle(LABELS.getValue(key)).setView(input)
            .setPositiveButton(R.string.confirm) { _, _ -> save(key) { ProfileEditViewModel.setValue(it, key, input.text.toString().trim()) } }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun save(key: String, change: (GirgirUser.UserInfo) -> Unit) {
        // Without a current user nothing happens and no toast is shown.
        val me = ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo() ?: return
        // The change goes onto the shared user info; a failed save puts the saved values back.
        val saved = MessageNano.toByteArray(me)
        change(me)
        viewModel.saveProfile("1", from, key, object : IDataCallback<GirgirUser.UserInfo> {
            override fun onDataLoaded(data: GirgirUser.UserInfo) = ToastUtil.showToast(R.string.profile_save_success)

            override fun onDataNotAvailable(error: Int, msg: String?) {
                // clear comes first so that fields the change set and the snapshot lacks do not
                // survive the merge.
                MessageNano.mergeFrom(me.clear(), saved)
                ToastUtil.showToast(R.string.profile_save_failed)
            }
        })
    }

    /** Picks a photo, uploads it and adds it to the photo wall. */
    private fun addPhoto() = ImagePickerBuilder().apply {
        // Only one image per pick, and only the first returned item is used.
        pickerParam.setMultiSelectAble(false)
        pickerParam.setCallback(object : PickerCallback {
            override fun onSuccess(selectPhotoList: ArrayList<ImageItem>) {
                val path = selectPhotoList.firstOrNull()?.path ?: return
                ServiceLocator.getService(IUploadService::class.java)?.uploadFile(path, AccountManager.getMyUid().toString(),
                    UUID.randomUUID().toString() + "." + path.getFileExtension(), object : IDataCallback<String> {
                        // The string the upload returns is appended to the photo wall and then
                        // saved through the same rollback path as text edits.
                        override fun onDataLoaded(data: String) = save(ProfileEditViewModel.getPhotoKey()) { it.photoWall += data }

                        override fun onDataNotAvailable(error: Int, msg: String?) = ToastUtil.showToast(R.string.profile_save_failed)
                    }, true)
            }
        })
    }.build(this)

    companion object {
        private const val KEY_FROM = "KEY_FROM"
        private const val KEY_EDIT_TYPE = "KEY_EDIT_TYPE"
        // The only edit type this screen acts on; any other value, including the default 0, just
        // shows the rows.
        const val EDIT_ALBUM = 4
        // The label for each editable text field; its keys match the view model's text fields.
        private val LABELS = mapOf("nickName" to R.string.profile_edit_nick, "aboutMe" to R.string.profile_edit_about_me,
            "occupation" to R.string.profile_edit_occupation, "height" to R.string.profile_edit_height)

        fun start(context: Context, from: String, editType: Int = 0) = context.startActivity(
            Intent(context, ProfileEditActivity::class.java).putExtra(KEY_FROM, from).putExtra(KEY_EDIT_TYPE, editType))
    }
}
