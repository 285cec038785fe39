/*
 * Shows the gifts received by the uid in KEY_UID, or by the signed-in user when it is absent, as
 * one text block. Three requests run in a chain: the receive records, then the whole prop list to
 * name each gift, then the senders' user infos; only the last answer fills the text.
 */
package com.dorvarex.girgir.profile

import account.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.personal.R
import com.dorvarex.girgir.repository.UserRepository
import com.girgir.proto.nano.GirgirUser
import com.lorranex.turnover.Turnover
import com.lorranex.turnover.protocol.IFail
import turnover.yrpc.message.PropsByAppIdRequest
import turnover.yrpc.message.RecvPropsRecRequest

/** The gifts a user (KEY_UID) received (the turnover records), one line each: the sender's nick and the gift's name. */
class ProfileGiftRecordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = TextView(this)
        setContentView(list)
        title = getString(if (intent.getBooleanExtra(KEY_IS_SELF, false)) R.string.profile_gift_record_mine else R.string.profile_gift_record_ta)
        val fail = IFail { error, _ -> runOnUiThread { list.text = error.desc } }
        // Either turnover failure shows its description in place of the list, through the shared
        // fail handler.
        Turnover.service.getRecvPropsRec(RecvPropsRecRequest().apply { uid = intent.getLongExtra(KEY_UID, AccountManager.uid()) }, { result ->
            val records = result.data.records
            // The names as the app knows them: the gift list and the senders' user infos.
            Turnover.service.getPropsByAppId(PropsByAppIdRequest(), { props ->
                val gifts = props.data.props.associate { it.propId to it.name }
                // Each sender is asked for once: records from uids 5, 5 and 9 ask for 5 and 9.
                UserRepository.getUserInfos(records.map { it.uid }.distinct().toLongArray(), object : IDataCallback<List<GirgirUser.UserInfo>?> {
                    override fun onDataLoaded(data: List<GirgirUser.UserInfo>?) {
                        val nicks = data.orEmpty().associate { it.uid to it.nickName }
                        // Views are touched only through runOnUiThread, whichever thread delivers
                        // the callback.
                        runOnUiThread {
                            // An empty record list joins to an empty string, which shows the
                            // empty-state text instead.
                            list.text = records.joinToString("\n") { getString(R.string.profile_gift_record_row, nicks[it.uid], gifts[it.propId], it.count) }
                                .ifEmpty { getString(R.string.profile_gift_record_empty) }
                        }
                    }

                    override fun onDataNotAvailable(error: Int, msg: String?) = runOnUiThread { list.text = msg }
                })
            }, fail, null)
        }, fail, null)
    }

    companion object {
        private const val KEY_IS_SELF = "KEY_IS_SELF"
        private const val KEY_UID = "KEY_UID"

        /**
         * isSelf only picks the title.
         */
        fun goTo(context: Context, isSelf: Boolean, uid: Long) =
            context.startActivity(Intent(context, ProfileGiftRecordActivity::class.java).putExtra(KEY_IS_SELF, isSelf).putExtra(KEY_UID, uid))
    }
}
