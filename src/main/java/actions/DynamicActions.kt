package actions

import android.app.Activity
import com.dorvarex.girgir.hiido.api.IHiido
import dynamicdialog.DynamicDialogHelper
import service.ServiceLocator

/** What the publish screen hands on: its exit report and the dialogs of a refused post. */
object DynamicActions {
    /** Reports leaving the publish screen without posting; [type] 1 is a plain exit. */
    fun onPublishExit(type: Int) = ServiceLocator.getService(IHiido::class.java)?.sendEvent("40001", "0006", type.toString())

    fun showMessageDialog(activity: Activity, content: String, from: Int) = DynamicDialogHelper.showRuleDialog(activity, content, from)

    fun showRestrictionDialog(activity: Activity, publish: Boolean) = DynamicDialogHelper.showPrivateDialog(activity)
}
