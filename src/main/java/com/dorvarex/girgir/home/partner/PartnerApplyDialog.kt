/*
 * Shows a fixed-width partner application dialog with a horizontal list of privileges and close,
 * cancel and apply buttons. partnerApplyResp must be set before the view is created, since
 * onViewCreated reads it once to fill the list. Each button sends an analytics event with a
 * distinct last argument. Apply opens the response's applyUrl through the URI service before
 * dismissing. Any dismissal then runs the listener given through setDismissListener.
 */
package com.dorvarex.girgir.home.partner

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.framework.platform.IDialog
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.schemalaunch.IUriService
import com.yy.spf.proto.nano.SpfMission
import service.ServiceLocator

class PartnerApplyDialog : BaseDialog(), IDialog {
    override fun getDialogTag(): String = "PartnerApplyDialog"
    private var dismissListener: (() -> Unit)? = null
    /**
     * Read only in initRecyclerView and the apply click; null yields an empty list and an apply
     * tap that only sends its event.
     */
    var partnerApplyResp: SpfMission.QueryPartnerApplyResp? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.theme_popupdialog_style)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_dialog_prartner_apply, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        initListen()
        // Sent each time the view is created.
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("512002", "0001")
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume: 300 dp wide, content height, and no cancel on an outside touch.
        dialog?.window?.setLayout(DimensionUtil.dipToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called after the base handling, whichever button or path dismissed the dialog.
        dismissListener?.invoke()
    }

    override fun setDismissListener(onDismiss: () -> Unit) {
        dismissListener = onDismiss
    }

    override fun canReplace(): Boolean = false

    override fun showByManager(act: FragmentActivity): Boolean {
        show(act)
        // Always reports the dialog as shown once show is called.
        return true
    }

    override fun showByManager(fgr: Fragment) {
        show(fgr)
    }

    private fun initListen() {
        requireView().findViewById<ImageView>(R.id.iv_close).onClick {
            dismiss()
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("512002", "0002", "3")
        }
        requireView().findViewById<TextView>(R.id.tv_cancel).onClick {
            dismiss()
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("512002", "0002", "2")
        }
        requireView().findViewById<TextView>(R.id.tv_apply).onClick {
            partnerApplyResp?.let {
                // With an empty URL the dialog still closes; with a null response it stays open.
                if (!it.applyUrl.isNullOrEmpty()) {
                    ServiceLocator.getService(IUriService::class.java)?.handleUri(it.applyUrl)
                }
                dismiss()
            }
            // Sent on every apply tap, even when there is no response.
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("512002", "0002", "1")
        }
    }

    private fun initRecyclerView() {
        val rv = requireView().findViewById<RecyclerView>(R.id.rv_privileges)
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rv.layoutManager = layoutManager
        val adapter = PartnerApplyAdapter()
        // Copies the privilege array into a list; a missing response or privilege array gives an
        // empty list.
        val privileges = partnerApplyResp?.privilege?.toList()?.let { ArrayList<SpfMission.PartnerPrivilege>(it) } ?: arrayListOf()
        adapter.privileges = privileges
        rv.adapter = adapter
    }
}
