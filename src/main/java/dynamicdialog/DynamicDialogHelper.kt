package dynamicdialog

import android.app.Activity
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.dynamic.R

/** The dialogs a refused comment shows. */
object DynamicDialogHelper {
    /** The commenter's privacy settings keep them from commenting. */
    fun showPrivateDialog(activity: Activity) = show(activity, activity.getString(R.string.dynamic_private_tips))

    /** The server's rule text; [from] names the page asking (7 publish, 8 comment). */
    fun showRuleDialog(activity: Activity, content: String, from: Int) = show(activity, content)

    private fun show(activity: Activity, content: String) = CommonDialog.Builder()
        .content(content)
        .confirmText(activity.getString(R.string.ok))
        .build().show(activity)
}
