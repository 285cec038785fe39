package com.dorvarex.girgir.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.personal.R
import com.lorranex.turnover.Turnover
import turnover.yrpc.message.RecvPropsRecRequest

/** The gifts the user received (the turnover records), one line each. */
class ProfileGiftRecordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = TextView(this)
        setContentView(list)
        title = getString(if (intent.getBooleanExtra(KEY_IS_SELF, false)) R.string.profile_gift_record_mine else R.string.profile_gift_record_ta)
        Turnover.service.getRecvPropsRec(RecvPropsRecRequest(), { result ->
            runOnUiThread {
                list.text = result.data.records.joinToString("\n") { getString(R.string.profile_gift_record_row, it.uid, it.propId, it.count) }
                    .ifEmpty { getString(R.string.profile_gift_record_empty) }
            }
        }, { error, _ -> runOnUiThread { list.text = error.desc } }, null)
    }

    companion object {
        private const val KEY_IS_SELF = "KEY_IS_SELF"

        fun goTo(context: Context, isSelf: Boolean) =
            context.startActivity(Intent(context, ProfileGiftRecordActivity::class.java).putExtra(KEY_IS_SELF, isSelf))
    }
}
