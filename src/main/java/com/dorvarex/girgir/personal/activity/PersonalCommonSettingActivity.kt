/*
 * Shows a screen of personal privacy switches as rows in a RecyclerView, backed by a ViewModel
 * that saves switch changes and reports the outcome through LiveData. Rows are built locally from
 * SettingRepository, the current user's type and remote config once the ViewModel signals a
 * refresh, and settingBeans is the single list that both the adapter and refreshItem index into. A
 * user toggle goes through onSwitchChanged, which may open a confirmation dialog before calling
 * updateSwitch. Results come back through onSwitchResult and onSwitchSuccess and redraw single
 * rows with a payload.
 */
package com.dorvarex.girgir.personal.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bean.PersonalCommonSettingBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.dorvarex.girgir.commonresource.dialog.CommonDoubleRoundDialog
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.personal.R
import com.dorvarex.girgir.personal.adapter.PersonalCommonSettingAdapter
import com.dorvarex.girgir.personal.bean.MatchmakerTextBean
import com.dorvarex.girgir.personal.bean.SwitchBizType
import com.dorvarex.girgir.personal.viewmodel.PersonalCommonSettingViewModel
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.repository.SettingRepository
import gender.GenderHelper
import log.Logger
import service.ServiceLocator

/**
 * Each row's state lives on its PersonalCommonSettingBean, so the activity edits beans in place
 * and then asks the adapter to redraw.
 */
class PersonalCommonSettingActivity : BaseActivity() {
    //局部刷新开关状态时使用的payload
    private val changePayload = 1

    /**
     * Stays null until onCreate, so every use goes through a safe call.
     */
    private var viewModel: PersonalCommonSettingViewModel? = null
    private val TAG = "PersonalCommonSettingActivity"

    private val adapter = PersonalCommonSettingAdapter(ArrayList())

    /**
     * Owns the row list; refreshItem finds a row's position by indexOf on this list, so it must
     * hold the same objects the adapter shows.
     */
    private val settingBeans = arrayListOf<PersonalCommonSettingBean>()

    companion object {
        // The from value is read back in onCreate and sent with the page-open analytics event.
        fun start(context: Context, from: Int) {
            val intent = Intent(context, PersonalCommonSettingActivity::class.java)
            intent.putExtra("from", from)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.personal_activity_common_setting)

        viewModel = ViewModelProvider(this).get(PersonalCommonSettingViewModel::class.java)
        viewModel?.switchResultLiveData()?.observe(this) {
            onSwitchResult(it)
        }
        viewModel?.successLiveData()?.observe(this) {
            onSwitchSuccess(it)
        }
        viewModel?.settingsRefreshLiveData()?.observe(this) {
            onSettingsRefresh(it)
        }

        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(::onBackClick)

        val rvCommonSetting = findViewById<RecyclerView>(R.id.rv_common_setting)
        rvCommonSetting.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvCommonSetting.adapter = adapter

        adapter.setOnItemChildClickListener(::onItemChildClick)
        adapter.setOnSwitchChangeListener(::onSwitchChanged)

        // The list is still empty here, so the empty view shows until the ViewModel's refresh
        // triggers loadSettingItems.
        adapter.setNewData(settingBeans)

        val textView = TextView(this)
        textView.text = "暂无内容"
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18f)
        textView.gravity = Gravity.CENTER
        adapter.emptyView = textView
        // A missing extra or a null intent both fall back to 0.
        val from = intent?.getIntExtra("from",0)?:0
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("57006","0001",from.toString())

        // Rows appear only after settingsRefreshLiveData emits, not directly from this call.
        viewModel?.loadSettings()
    }


    /**
     * The bean comes from the switch's tag, which the adapter is expected to set per row.
     */
    private fun onSwitchChanged(switchBtn: CompoundButton, isChecked: Boolean) {
        val bean = switchBtn.tag as PersonalCommonSettingBean
        // While a request for this bean is still pending, further changes are ignored, which
        // avoids sending overlapping updates.
        if(viewModel?.isSwitchLoading(bean).isTrue()){
            return
        }
        // When isOpen is true the update is sent at once; when it is false and needConfirm is set,
        // the user must go through the dialog first.
        if (bean.isOpen) {
            viewModel?.updateSwitch(bean)
        } else {
            if (bean.needConfirm) {
                showConfirmDialog(bean,
                    {
                        confirmSwitch(true, bean, it)
                    }, {
                        confirmSwitch(false, bean, it)
                    }) {
                    // Dismissing passes the opposite of serverOpen, so it takes the same path as
                    // the cancel button and restores the row.
                    confirmSwitch(!bean.serverOpen, bean, it)
                }
            } else {
                viewModel?.updateSwitch(bean)
            }
        }
    }

    private fun onItemChildClick(
        quickAdapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int,
    ) {
        // Tapping a row child flips the bean and the Switch view together, so the two stay in
        // step.
        val item = adapter.getItem(position)
        if (item != null && item is PersonalCommonSettingBean) {
            item.isOpen = !item.isOpen
            view.findViewById<Switch>(R.id.setting_switch).isChecked = item.isOpen
        }
    }

    private fun onSwitchResult(bean: PersonalCommonSettingBean) {
        Logger.i(TAG, "result: switchBizType: ${bean.bizType} open:${bean.isOpen}")
        refreshItem(bean)
    }

    private fun onSwitchSuccess(bean: PersonalCommonSettingBean) {
        Logger.i(TAG, "personalCommonSucLiveData switchOpen ${bean.isOpen}")
        // Only a successful turn-off matters here: it forces both matchmaker send and receive rows
        // off locally, whichever row was switched.
        if(!bean.isOpen){
            adapter.data.forEach {
                // Items that are not PersonalCommonSettingBean give a null bizType and are
                // skipped, which makes the cast below safe.
                val switchBizType = (it as? PersonalCommonSettingBean)?.bizType
                if(switchBizType == SwitchBizType.MATCHMAKER_SEND ||
                    switchBizType == SwitchBizType.MATCHMAKER_RECEIVE){
                    (it as PersonalCommonSettingBean).isOpen = false
                    refreshItem(it)
                }
            }
        }
    }

    /**
     * The emitted value is ignored; any emission rebuilds all rows.
     */
    private fun onSettingsRefresh(@Suppress("UNUSED_PARAMETER") refresh: Boolean?) {
        loadSettingItems()
    }

    private fun loadSettingItems() {
        settingBeans.apply {
            // Clearing first makes repeated refreshes replace the rows rather than append
            // duplicates.
            clear()
            add(
                PersonalCommonSettingBean().apply {
                    isOpen = SettingRepository.isPersonalityRecommendOpen()
                    bizType = SwitchBizType.PERSONALITY_RECOMMEND
                    content = getString(R.string.personality_recommend_maker_content)
                    title = getString(R.string.personality_recommend_maker_title)
                    warnTitle = getString(R.string.personality_recommend_maker_warn_title)
                    warnContent = getString(R.string.personality_recommend_maker_warn_content)
                    warnConfirm = getString(R.string.personality_recommend_maker_warn_confirm)
                    needConfirm = true
                }
            )
            add(
                PersonalCommonSettingBean().apply {
                    isOpen = SettingRepository.isMatchmakerSendOpen()
                    bizType = SwitchBizType.MATCHMAKER_SEND
                    content = getString(R.string.personal_match_maker_send_content)
                    title = getString(R.string.personal_match_maker_send_title)
                    warnTitle = getString(R.string.personal_match_maker_send_warn_title)
                    warnContent = getString(R.string.personal_match_maker_send_warn_content)
                    warnConfirm = getString(R.string.personal_match_maker_send_warn_confirm)
                    needConfirm = true
                }
            )
            add(
                PersonalCommonSettingBean().apply {
                    isOpen = SettingRepository.isMatchmakerReceiveOpen()
                    bizType = SwitchBizType.MATCHMAKER_RECEIVE
                    content = getString(R.string.personal_match_maker_receive_content)
                    title = getString(R.string.personal_match_maker_receive_title)
                    warnTitle = getString(R.string.personal_match_maker_receive_warn_title)
                    warnContent = getString(R.string.personal_match_maker_receive_warn_content)
                    warnConfirm = getString(R.string.personal_match_maker_receive_warn_confirm)
                    needConfirm = true
                }
            )
            //仅userType为4或1的用户显示蒙面约会
            val userService = ServiceLocator.getService(IUserService::class.java)
            if(userService != null){
                val userInfo = userService.getCurrentUserInfo()
                // With no user service or no current user, the face mask dating row is left out.
                if(userInfo != null && arrayOf(4, 1).contains(userInfo.userType)) {
                    add(
                        PersonalCommonSettingBean().apply {
                            isOpen = SettingRepository.isFaceMaskDatingOpen()
                            val bizTypeFaceDating = SwitchBizType.FACE_MASK_DATING
                            bizType = bizTypeFaceDating
                            // This row shows only a title and description, with its switch hidden.
                            switchVisible = false
                            title = getString(R.string.personal_face_mask_date_title)
                            bizType = bizTypeFaceDating
                            content = getString(R.string.personal_face_mask_date_description)
                        }
                    )
                }
            }
            //增加文案
            val bean = AppConfigV2.getValue(AppConfigKey.COMMON_SETTING_MATCHMAKER_TEXT,MatchmakerTextBean::class.java)
            // If the remote config has no value, no text row is added; otherwise the male or
            // female text is chosen by the current gender.
            if(bean != null){
                add(
                    PersonalCommonSettingBean().apply {
                        bizType = SwitchBizType.MATCHMAKER_TEXT
                        content = if(GenderHelper.isMale()){
                            bean.male_matchmaker_text
                        }else{
                            bean.female_matchmaker_text
                        }
                    }
                )
            }
        }

        adapter.setNewData(settingBeans)
    }

    private fun refreshItem(bean: PersonalCommonSettingBean) {
        // A bean that is no longer in settingBeans, for example after a rebuild replaced the
        // objects, gets index -1 and falls back to a full refresh.
        val index = settingBeans.indexOf(bean)
        // Checking itemCount too keeps notifyItemChanged inside the adapter's range; the payload
        // lets the adapter update just the switch instead of rebinding the whole row.
        if (index >= 0 && adapter.itemCount > index) {
            adapter.notifyItemChanged(index, changePayload)
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    private fun confirmSwitch(open: Boolean, bean: PersonalCommonSettingBean, dialog: CommonDoubleRoundDialog) {
        // Worked case with serverOpen true: confirm passes open=true, which matches, so the change
        // is sent with event value 2. Cancel or dismiss passes false, which does not match, so
        // isOpen is flipped back and only the row is redrawn, with event value 1 and no request.
        if (open == bean.serverOpen) {
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("57007","0002","2")
            viewModel?.updateSwitch(bean)
        } else {
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("57007","0002","1")
            // The row is reverted locally without a server call, because the server state was
            // never changed.
            bean.isOpen = !bean.isOpen
            refreshItem(bean)
        }
    }

    private fun showConfirmDialog(
        bean: PersonalCommonSettingBean,
        leftBtnClick: (dialog: CommonDoubleRoundDialog) -> Unit,
        rightBtnClick: (dialog: CommonDoubleRoundDialog) -> Unit,
        onDismiss: (dialog: CommonDoubleRoundDialog) -> Unit,
    ) {
        CommonDoubleRoundDialog.newInstance(
            title = bean.warnTitle,
            content = bean.warnContent,
            confirmText = bean.warnConfirm
        ).apply {
            // The confirm button maps to the left-button callback and cancel to the right one, so
            // showConfirmDialog's parameter order matters to callers.
            setOnConfirmListener(leftBtnClick)
            setOnCancelListener(rightBtnClick)
            setOnDismissListener(onDismiss)
        }.show(this@PersonalCommonSettingActivity)
        // The dialog-shown event is sent after show, once per dialog opened.
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("57007","0001")
    }

    private fun onBackClick(view: View) {
        finish()
    }
}
