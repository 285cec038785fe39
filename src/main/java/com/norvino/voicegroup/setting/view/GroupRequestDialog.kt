/*
 * Shows a bottom sheet where the group's join-request mode is chosen: pass everyone, admin review,
 * or conditions set by a list of item views. The view model supplies the saved mode and the
 * condition items as LiveData, and the two observers drive updateModeChecked and
 * updateConditionItems. Every radio change or item change runs through refreshConfirmState, which
 * enables confirm only when the choice differs from the saved one. Confirm submits the mode, then
 * on success posts it back to the view model, saves any item data and dismisses.
 */
package com.norvino.voicegroup.setting.view

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.family.protocol.service.FamilySvcPrivilegeThreshold
import com.norvino.voicegroup.R
import com.norvino.voicegroup.base.BaseDialogFragment
import com.norvino.voicegroup.setting.ApplyConditionSetting
import com.norvino.voicegroup.setting.GroupSettingViewModel
import com.norvino.voicegroup.util.ViewUtils
import kotlinx.coroutines.launch
import tv.athena.util.common.SizeUtils
import tv.athena.util.toast.ufdc5_2

/**
 * 群申请设置
 */
class GroupRequestDialog: BaseDialogFragment() {

    companion object {}

    lateinit var radioGroup: RadioGroup
    lateinit var rbPass: RadioButton
    lateinit var rbReview: RadioButton
    lateinit var rbCondition: RadioButton
    lateinit var tvConfirm: TextView
    lateinit var container: LinearLayout
    lateinit var divider: View


    /**
     * The mode picked locally, starting at AUTO; it is compared with
     * viewModel.applySetting().value to tell whether anything changed.
     */
    private var applyConditionSetting = ApplyConditionSetting.AUTO
    private val viewModel:GroupSettingViewModel by activityViewModels()
    private var groupId:String = ""

    /**
     * Kept in step with container's children: both are cleared and refilled together in
     * updateConditionItems.
     */
    private val conditionItemViewList:MutableList<ApplyConditionItemView> by lazy { mutableListOf<ApplyConditionItemView>() }

    /**
     * Only CONDITION reveals the item container and divider. An unknown id leaves the mode as it
     * was but still refreshes the confirm state.
     */
    private fun onApplyModeChanged(group: RadioGroup, checkedId: Int){
        when(checkedId){
            R.id.rbPass -> {
                applyConditionSetting = ApplyConditionSetting.AUTO
                ViewUtils.hide(container)
                ViewUtils.hide(divider)
            }
            R.id.rbReview -> {
                applyConditionSetting = ApplyConditionSetting.ADMIN
                ViewUtils.hide(container)
                ViewUtils.hide(divider)
            }
            R.id.rbCondition -> {
                applyConditionSetting = ApplyConditionSetting.CONDITION
                ViewUtils.show(container)
                ViewUtils.show(divider)
            }
        }
        refreshConfirmState()
    }

    /**
     * Clearing first keeps a repeated LiveData emission from stacking duplicate views. Each view's
     * callback re-checks the confirm state. With no items, the condition option is hidden
     * altogether.
     */
    private fun updateConditionItems(conditionItems:List<FamilySvcPrivilegeThreshold.ThresholdSetting>){
        conditionItemViewList.clear()
        container.removeAllViews()
        conditionItems.forEach {
            val view = ApplyConditionItemView(requireContext()){
                refreshConfirmState()
            }
            view.setData(it)
            container.addView(view)
            conditionItemViewList.add(view)
        }

        if(conditionItems.isEmpty()){
            rbCondition.visibility = View.GONE
        }else{
            rbCondition.visibility = View.VISIBLE
        }
    }

    /**
     * A null setting leaves the radios untouched. Setting isChecked fires onApplyModeChanged,
     * which refreshes the state, and the button is then forced disabled afterwards.
     */
    private fun updateModeChecked(applySetting:ApplyConditionSetting?){
        applySetting?.apply {
            when(this){
                ApplyConditionSetting.AUTO -> rbPass.isChecked = true
                ApplyConditionSetting.ADMIN -> rbReview.isChecked = true
                ApplyConditionSetting.CONDITION -> rbCondition.isChecked = true
                else -> {}
            }
        }

        updateConfirmButton(false)
    }

    override fun getWidthRatio(): Float = 1f

    override fun getHeightRatio(): Float = 1f

    override fun getLayoutId(): Int = R.layout.groupchat_dialog_group_request

    /**
     * Back press and outside touches are re-enabled as dismiss paths on every resume.
     */
    override fun onResume() {
        super.onResume()
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(true)
    }

    /**
     * The window spans the full width, sits at the bottom with a transparent background, and is
     * inset by padding. The !! assumes the dialog and its window exist once super.onStart has run.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog!!.window!!
        val attributes = window.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        attributes.gravity = Gravity.BOTTOM
        attributes.windowAnimations = R.style.GroupChatBottomDialogAnimationStyle
        attributes.dimAmount = .3f
        window.attributes = attributes
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.decorView.setPadding(SizeUtils.滑(15f), 0, SizeUtils.滑(15f), SizeUtils.滑(28f))
    }

    /**
     * The lateinit views are assigned before the observers are registered, since the observers
     * call methods that touch them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.run {
            groupId = getString("key_group_id")?:""
        }
        radioGroup = view.findViewById(R.id.radioGroup)
        rbPass = view.findViewById(R.id.rbPass)
        rbReview = view.findViewById(R.id.rbReview)
        rbCondition = view.findViewById(R.id.rbCondition)
        tvConfirm = view.findViewById(R.id.tvConfirm)
        container = view.findViewById<LinearLayout>(R.id.container).apply {
            ViewUtils.hide(this)
        }
        divider = view.findViewById<View>(R.id.divider).apply {
            ViewUtils.hide(this)
        }

        radioGroup.setOnCheckedChangeListener(this::onApplyModeChanged)
        tvConfirm.setOnClickListener(this::onConfirmClick)

        viewModel.applySetting().observe(this){
            updateModeChecked(it)
        }
        viewModel.conditionItems().observe(this){
            updateConditionItems(it)
        }
        viewModel.loadApplySetting(groupId)
        viewModel.loadConditionItems(groupId)
    }

    /**
     * Clickability is what actually blocks onConfirmClick; the background only shows the state.
     */
    private fun updateConfirmButton(enable:Boolean){
        if(enable){
            tvConfirm.isClickable = true
            tvConfirm.background = tvConfirm.context?.getDrawable(R.drawable.groupchat_shape_dissolve_confirm_bg)
        }else{
            tvConfirm.isClickable = false
            tvConfirm.background = tvConfirm.context?.getDrawable(R.drawable.groupchat_shape_not_click_confirm_bg)
        }
    }

    /**
     * Example: with saved ADMIN, picking AUTO enables confirm, and picking ADMIN again disables
     * it. CONDITION always defers to the item checks, whether or not it matches the saved mode.
     */
    private fun refreshConfirmState(){

        if(applyConditionSetting == viewModel.applySetting().value){
            if(applyConditionSetting == ApplyConditionSetting.CONDITION){
                checkConditionItems()
            }else{
                updateConfirmButton(false)
            }
        }else{
            if(applyConditionSetting == ApplyConditionSetting.CONDITION){
                checkConditionItems()
            }else{
                updateConfirmButton(true)
            }
        }
    }

    // Confirm is enabled only when no item still needs a selection and something differs from the saved setting
    private fun checkConditionItems(){
        // Example: with three items where one still needs a selection, confirm stays disabled even
        // if another was modified. If none need a selection and none were modified, confirm is
        // enabled only when the saved mode is not CONDITION, because the mode switch is itself the
        // change.
        if(applyConditionSetting == ApplyConditionSetting.CONDITION){
            var hasNeedSelect = false
            var hasModify = false
            conditionItemViewList.forEach {
                if(it.isNeedSelect){
                    hasNeedSelect = true
                }else if(it.isModify){
                    hasModify = true
                }
            }
            if(hasNeedSelect){
                updateConfirmButton(false)
            }else{
                if(hasModify){
                    updateConfirmButton(true)
                }else{
                    if(applyConditionSetting == viewModel.applySetting().value){
                        updateConfirmButton(false)
                    }else{
                        updateConfirmButton(true)
                    }
                }
            }
        }
    }


    /**
     * The result callback launches on lifecycleScope so the UI work runs inside the fragment's
     * lifecycle. A failure shows the fail string and stops there. A success posts the local mode
     * so later comparisons treat it as saved. Item data is gathered from every item view whatever
     * mode was chosen, and it is saved only when at least one view returned data.
     */
    private fun onConfirmClick(view: View){
        viewModel.submitApplyRequest(groupId,applyConditionSetting){ isSuccess ->
            lifecycleScope.launch{
                if (!isSuccess) { ufdc5_2.ﴯ(R.string.groupchat_operate_fail); return@launch }
                viewModel.applySetting().postValue(applyConditionSetting)
                context?.getString(R.string.groupchat_operate_success)?.let {
                    ufdc5_2.ﴦ(it)
                }

                val dataList = ArrayList<FamilySvcPrivilegeThreshold.ThresholdSetting>()
                conditionItemViewList.forEach { item ->
                    item.getData()?.let {
                        dataList.add(it)
                    }
                }
                if(dataList.isNotEmpty()){
                    viewModel.saveConditionItems(groupId , dataList)
                }

                dismissAllowingStateLoss()
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shows the dialog through the activity's fragment manager under a fixed tag.
     */
    fun show(activity: FragmentActivity){
        val fragmentManager = activity.supportFragmentManager
        showDialog(fragmentManager, "GroupRequestDialog")
    }
}
