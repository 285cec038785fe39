/*
 * Shows a two-button confirmation dialog fragment whose text, colors, listeners and behaviour come
 * from a DialogParams object filled by the nested Builder. Builder.build creates the dialog and
 * hands it the builder's own DialogParams. onCreateView picks the layout from it, onViewCreated
 * calls initView, which pushes each field through the matching setter, and onStart sizes the
 * window and applies the cancel flags. The setters write the value back into params and then
 * update the views, so they only show an effect once initView has bound the views. The same params
 * object is read again later by the back-key handler, onStart and onDestroyView.
 */
package com.dorvarex.girgir.commonresource.dialog

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.dorvarex.girgir.commonresource.R
import com.dorvarex.girgir.framework.platform.IDialog
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.ViewClickUtil

import log.Logger

import tv.athena.util.ufc9a_2

/**
 * The view fields stay null until initView binds them, and stay null when a custom layout lacks
 * the matching id; every setter uses safe calls, so missing views are skipped.
 */
class CommonDialog : BaseDialog(), IDialog {
    var titleView: TextView? = null
    var contentView: TextView? = null
    var cancelView: TextView? = null
    var confirmView: TextView? = null
    /**
     * Set by Builder.build; when null, onCreateView inflates the default layout, onStart makes the
     * dialog non-cancelable and initView applies nothing.
     */
    var params: Builder.DialogParams? = null
    private var dialogTag: String = "CommonDialog"

    /**
     * Set through setDismissListener and run from onDismiss after the base class has handled the
     * dismissal.
     */
    private var mDismissListener: (() -> Unit)? = null

    companion object {
        /**
         * Window width in dp, converted by dpToPx in onStart; the height stays WRAP_CONTENT.
         */
        const val DialogDefaultWidth = 300
        const val DialogDefaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        /**
         * Default titleSize, which setContentPadding uses as the top and bottom padding in dp of
         * the content container rather than as a text size.
         */
        const val TitleDefaultSize = 24
    }

    /**
     * Order matters here: setSpanContent runs after setContent, so a non-empty spanStringContent
     * replaces whatever text setContent put into contentView.
     */
    fun initView(view: View) {
        titleView = view.findViewById(R.id.tv_title)
        contentView = view.findViewById(R.id.tv_content)
        cancelView = view.findViewById<TextView>(R.id.tv_cancel).apply {
            this@CommonDialog.cancelView = this
        }

        confirmView = view.findViewById<TextView>(R.id.tv_confirm).apply {
            this@CommonDialog.confirmView = this
        }

        params?.apply {
            setCancelText(cancelText)
            setCancelListener(cancelListener)
            setHideCancel(hideCancel)
            setConfirmText(confirmText)
            setConfirmListener(confirmListener)
            setHideConfirm(hideConfirm)
            // Zero means no background resource was set through the builder, which leaves the
            // layout's own button background in place.
            if (cancelBackground != 0) cancelView?.setBackgroundResource(cancelBackground)
            if (confirmBackground != 0) confirmView?.setBackgroundResource(confirmBackground)
            setTitle(titleText)
            setContent(content)
            setSpanContent(spanStringContent)
            setGravity(contentGravity)
            // With the default titleSize of 24, ll_content gets 24 dp of padding above and below.
            setContentPadding(titleSize, view)
            //是否需要延时关闭(秒)
            if (delayDismissSecond > 0) {
                // The delay is posted on titleView, so with no tv_title in the layout no automatic
                // dismiss is scheduled; for 3 seconds the delay is 3000 ms, and isAdded stops a
                // dismiss after the fragment has already been removed.
                titleView?.postDelayed({
                    if (isAdded) dismiss()
                }, delayDismissSecond * 1000L)
            }

            (view as? ViewGroup)?.let {
                // Lets the caller add or change views in the inflated root after all standard
                // fields are applied; it is skipped when the root is not a ViewGroup.
                initTopView?.invoke(it)
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated from saved state comes back through the no-argument constructor
        // with params unset, so it is dismissed at once instead of being shown empty.
        if(savedInstanceState!=null){
            getDialogTag()
            dismissAllowingStateLoss()
        }else{
            // STYLE_NO_TITLE removes the platform title bar, so only the layout's own tv_title
            // shows.
            setStyle(STYLE_NO_TITLE, R.style.LoadingDialog)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A layoutRes of 0 or below falls back to layout_common_dialog, which is also the
        // DialogParams default.
        val layoutRes =
            if (params != null && params!!.layoutRes > 0) {
                params!!.layoutRes
            } else {
                R.layout.layout_common_dialog
            }
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onDestroyView() {
        // Runs before the base teardown, while the views still exist, each time the view is
        // destroyed.
        params?.dismissCallback?.invoke()
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mDismissListener?.invoke()
        // Drops the back-key handler set in onViewCreated once the dialog is dismissed.
        getDialog()?.setOnKeyListener(null)
    }

    override fun onStart() {
        super.onStart()
        // The window size is set here, after the base onStart has created the dialog window; with
        // a density of 2.75 the width becomes 825 px.
        getDialog()?.window?.setLayout(
            dpToPx(DialogDefaultWidth),
            DialogDefaultHeight
        )

        // Without params, both flags fall back to false.
        dialog?.setCancelable(params?.cancelable ?: false)
        dialog?.setCanceledOnTouchOutside(params?.cancelOnTouchOutside ?: false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        // Every back press is consumed by returning true, so the dialog's default back handling,
        // including the cancelable flag, does not act on it.
        getDialog()?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back closes the dialog only when cancelOnTouchOutside is true, and it first
                    // calls the cancel listener, as the cancel button does.
                    if (params?.cancelOnTouchOutside == true) {
                        Logger.info("ConfirmDialog", "onKeyCodeBack")
                        params?.cancelListener?.onCancel()
                        dismiss()
                    }
                    return true
                } else {
                    return false
                }
            }

        })
    }

    override fun setDismissListener(listener: () -> Unit) {
        mDismissListener = listener
        Logger.info("ConfirmDialog", "setDismissListener mDismissListener")
    }

    override fun canReplace(): Boolean = false

    /**
     * Shows through the base class's show and always reports true.
     */
    override fun showByManager(act: FragmentActivity): Boolean {
        this.show(act)
        return true
    }

    override fun showByManager(fragment: Fragment) {
        this.show(fragment)
    }

    fun dpToPx(dp: Int): Int {
        // Uses the system density, not the density of the dialog's own context; 300 dp at density
        // 3.0 gives 900 px, and any fraction is truncated by toInt.
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * The label is only replaced for non-empty text, so a null or empty value keeps the layout's
     * text, while the color from params is always applied.
     */
    fun setCancelText(cancelText: String?) = apply {
        params?.cancelText = cancelText
        params?.apply {
            if (!TextUtils.isEmpty(this.cancelText)) {

                cancelView?.text = cancelText
            }
            cancelView?.setTextColor(this.cancelColor)
        }
    }

    fun setCancelListener(listener: Builder.OnCancelListener?) = apply {
        params?.cancelListener = listener
        // dismissOnConfirm selects how the click is registered: ViewClickUtil.clickWithTrigger
        // when true, a plain click listener otherwise; both paths call the listener and then hide
        // the dialog.
        if (params?.dismissOnConfirm == true) {
            cancelView?.let {
                ViewClickUtil.clickWithTrigger(it) {
                    listener?.onCancel()
                    hide()
                }
            }
        } else {
            cancelView?.setOnClickListener {
                listener?.onCancel()
                hide()
            }
        }
    }

    fun setConfirmText(confirmText: String?) = apply {
        params?.confirmText = confirmText
        params?.apply {
            if (!TextUtils.isEmpty(this.confirmText)) {
                confirmView?.text = this.confirmText
            }
            confirmView?.setTextColor(this.confirmColor)

        }

    }

    /**
     * Uses the same registration choice as setCancelListener, but hiding after a confirm click
     * depends on dismissOnBtnClick, which defaults to true.
     */
    fun setConfirmListener(listener: Builder.OnConfirmListener?) = apply {

        params?.confirmListener = listener
        if (params?.dismissOnConfirm == true) {
            confirmView?.let {
                ViewClickUtil.clickWithTrigger(it) {
                    listener?.onConfirm()
                    if (BooleanUtil.isTrue(params?.dismissOnBtnClick))
                        hide()
                }
            }
        } else {
            confirmView?.setOnClickListener {
                listener?.onConfirm()
                if (BooleanUtil.isTrue(params?.dismissOnBtnClick))
                    hide()
            }
        }


    }

    /**
     * A null or empty title hides tv_title; visibility is only ever set to GONE here.
     */
    fun setTitle(titleText: String?) = apply {
        params?.titleText = titleText
        if (!TextUtils.isEmpty(titleText)) {
            titleView?.text = titleText
        } else {
            titleView?.visibility = View.GONE
        }
    }

    /**
     * Handles three cases in order: non-empty plain content, then spanContent, and otherwise hides
     * contentView.
     */
    fun setContent(content: String?) = apply {
        params?.content = content
        if (!TextUtils.isEmpty(content)) {
            contentView?.visibility = View.VISIBLE
            // With html set to true, the string is parsed by Html.fromHtml, so markup tags are
            // rendered as styling.
            if (params?.html == true) {
                contentView?.text = Html.fromHtml(content)
            } else {
                contentView?.text = content
            }
            // Content shown under a title uses 14 sp in text_1_666666; without a title it uses 16
            // sp in text_0_1d1d1d.
            if (!TextUtils.isEmpty(params?.titleText)) {
                contentView?.setTextColor(
                    ufc9a_2.ﶻ().getResources().getColor(R.color.text_1_666666)
                )
                contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            } else {
                contentView?.setTextColor(
                    ufc9a_2.ﶻ().getResources().getColor(R.color.text_0_1d1d1d)
                )
                contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            }
        } else if (null != params?.spanContent) {
            contentView?.visibility = View.VISIBLE
            contentView?.text = params?.spanContent
            params?.apply {
                // The DialogParams default Color.YELLOW is nonzero, so it is applied unless the
                // builder passes 0.
                if (this.contentColor != 0) {
                    contentView?.setTextColor(this.contentColor)
                }

            }
        } else {
            contentView?.visibility = View.GONE
        }
    }


    /**
     * Hiding either button also hides the shared view_line divider; passing false leaves both
     * views as the layout set them.
     */
    fun setHideConfirm(hideConfirm: Boolean) = apply {
        params?.hideConfirm = hideConfirm
        if (hideConfirm) {
            view?.findViewById<View>(R.id.view_line)?.visibility = View.GONE
            confirmView?.visibility = View.GONE
        }
    }

    fun setHideCancel(hideCancel: Boolean) = apply {
        params?.hideCancel = hideCancel
        if (hideCancel) {
            view?.findViewById<View>(R.id.view_line)?.visibility = View.GONE
            cancelView?.visibility = View.GONE
        }
    }

    /**
     * The paddings come from BooleanUtil.dp2px, so textSize is read as a dp value; the left and
     * right padding are set to zero.
     */
    fun setContentPadding(textSize: Int, view: View) {

        val container = view.findViewById<LinearLayout>(R.id.ll_content)
        container?.setPadding(
            0,
            BooleanUtil.dp2px(textSize),
            0,
            BooleanUtil.dp2px(textSize)
        )
    }

    /**
     * Null or empty text leaves both params and contentView untouched, so the result of setContent
     * stays in place.
     */
    fun setSpanContent(content: SpannableStringBuilder?) = apply {
        if (!TextUtils.isEmpty(content?.toString())) {
            params?.spanStringContent = content

            contentView?.visibility = View.VISIBLE
            contentView?.text = content
            contentView?.let { BooleanUtil.setupSpanText(it) }
            if (!TextUtils.isEmpty(params?.titleText)) {
                contentView?.setTextColor(
                    ufc9a_2.ﶻ().getResources().getColor(R.color.text_1_666666)
                )
                contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            } else {
                contentView?.setTextColor(
                    ufc9a_2.ﶻ().getResources().getColor(R.color.text_0_1d1d1d)
                )
                contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            }
        }
    }

    fun setGravity(gravity: Int) = apply {
        contentView?.gravity = gravity
    }

    /**
     * Collects settings into one DialogParams and passes that same instance to the dialog in
     * build, so builder calls made after build but before the view is created still take effect.
     */
    class Builder() {
        constructor(context: Context?) : this()
        internal val params = DialogParams()


        /**
         * Holds the mutable settings shared by the builder and the dialog; the dialog's setters
         * write into it as well.
         */
        class DialogParams {
            var initTopView: ((ViewGroup) -> Unit)? = null
            var titleText: String? = null
            var titleSize: Int = CommonDialog.TitleDefaultSize
            // Read only by setCancelListener and setConfirmListener to choose the click
            // registration; whether a confirm click hides the dialog is decided by
            // dismissOnBtnClick.
            var dismissOnConfirm: Boolean? = false
            var dismissOnBtnClick: Boolean = true
            var content: String? = null
            var cancelText: String? = null
            var cancelColor: Int = Color.parseColor("#666666")
            var confirmText: String? = null
            var confirmColor = Color.parseColor("#ff7333")
            var confirmListener: OnConfirmListener? = null
            var cancelListener: OnCancelListener? = null
            var cancelable: Boolean = true
            var spanContent: SpannableString? = null
            var contentColor: Int = Color.YELLOW
            var spanStringContent: SpannableStringBuilder? = null
            var layoutRes: Int = R.layout.layout_common_dialog
            // Also decides whether the back key closes the dialog, through the key listener set in
            // onViewCreated.
            var cancelOnTouchOutside = true
            var hideCancel: Boolean = false
            var hideConfirm: Boolean = false
            var contentGravity = Gravity.START
            var html: Boolean = false
            var dismissCallback: (() -> Unit)? = null
            // Counted in seconds, not milliseconds; 0 or less turns the automatic dismiss off.
            var delayDismissSecond: Int = 0
            var cancelBackground = 0
            var confirmBackground = 0
        }

        fun delayDismissSecond(delayDismissSecond: Int) = apply {
            params.delayDismissSecond = delayDismissSecond
        }


        fun dismissCallback(dismissCallback: (() -> Unit)?) = apply {
            params.dismissCallback = dismissCallback
        }

        fun initTopView(initTopView: ((ViewGroup) -> Unit)?) = apply {
            params.initTopView = initTopView
        }

        fun title(title: String) = apply {
            params.titleText = title
        }

        fun cancelText(cancel: String) = apply {
            params.cancelText = cancel
        }

        fun confirmText(confirm: String) = apply {
            params.confirmText = confirm
        }

        fun confirmListener(listener: OnConfirmListener) = apply {
            params.confirmListener = listener
        }

        fun onConfirmListener(listener: OnConfirmListener) = confirmListener(listener)

        fun cancelListener(listener: OnCancelListener) = apply {
            params.cancelListener = listener
        }

        fun cancelable(cancel: Boolean) = apply {
            params.cancelable = cancel
        }

        fun cancelOnTouchOutside(cancel: Boolean) = apply {
            params.cancelOnTouchOutside = cancel
        }

        fun layoutRes(@LayoutRes layoutResId: Int) = apply {
            params.layoutRes = layoutResId
        }

        fun hideCancel(hideCancel: Boolean) = apply {
            params.hideCancel = hideCancel
        }

        fun hideConfirm(hideConfirm: Boolean) = apply {
            params.hideConfirm = hideConfirm
        }

        fun content(content: String) = apply {
            params.content = content
        }

        fun gravity(gravity: Int) = apply {
            params.contentGravity = gravity
        }

        fun spanContent(content: SpannableString, contentColor: Int) = apply {
            params.spanContent = content
            params.contentColor = contentColor
        }

        fun confirm(confirm: String, color: Int) = apply {
            params.confirmText = confirm
            params.confirmColor = color
        }

        fun dismissOnBtnClick(dismissOnBtnClick: Boolean) = apply {
            params.dismissOnBtnClick = dismissOnBtnClick
        }

        fun build() = CommonDialog().apply {
            params = this@Builder.params
        }

        fun create() = build()
        fun setContent(content: String) = content(content)
        fun setOnConfirmListener(listener: OnConfirmListener) = confirmListener(listener)
        fun setConfirmText(text: String) = confirmText(text)
        fun setOnCancelListener(listener: OnCancelListener) = cancelListener(listener)
        fun setLeftBtnText(text: String) = cancelText(text)
        /**
         * The left button is the cancel button and the right one is the confirm button; these
         * aliases write the same fields as the named setters.
         */
        fun setLeftBtnColor(color: Int) = apply { params.cancelColor = color }
        fun setLeftBtnBackground(@DrawableRes background: Int) = apply { params.cancelBackground = background }
        fun setRightBtnText(text: String) = confirmText(text)
        fun setRightBtnColor(color: Int) = apply { params.confirmColor = color }
        fun setRightBtnBackground(@DrawableRes background: Int) = apply { params.confirmBackground = background }

        /** This dialog's layout has no close button. */
        fun setCloseButtonVisible(visible: Boolean) = this

        interface OnConfirmListener {
            fun onConfirm()
        }

        interface OnCancelListener {
            fun onCancel()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returns "CommonDialog" until setDialogTag changes it.
     */
    override fun getDialogTag(): String {
        return this.dialogTag
    }

    /**
     * Returns the dialog, so the call can be chained after build.
     */
    fun setDialogTag(name: String): CommonDialog {
       this.dialogTag = name
        return this
    }
}
