package com.dorvarex.girgir.personal.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import bean.PersonalCommonSettingBean
import com.dorvarex.girgir.repository.SettingRepository

/** The common settings page's requests: loads the switches, and sends one switch at a time per row. */
class PersonalCommonSettingViewModel : ViewModel() {
    private val switchResult = MutableLiveData<PersonalCommonSettingBean>()
    private val success = MutableLiveData<PersonalCommonSettingBean>()
    private val settingsRefresh = MutableLiveData<Boolean>()
    private val loading = HashSet<PersonalCommonSettingBean>()

    /** Each row whose request ended: stored, or turned back to the server's state. */
    fun switchResultLiveData(): LiveData<PersonalCommonSettingBean> = switchResult

    /** Each row the server stored. */
    fun successLiveData(): LiveData<PersonalCommonSettingBean> = success

    /** Fires when the switches were (re)loaded. */
    fun settingsRefreshLiveData(): LiveData<Boolean> = settingsRefresh

    fun loadSettings() = SettingRepository.loadSwitches { settingsRefresh.value = it }

    fun isSwitchLoading(bean: PersonalCommonSettingBean) = bean in loading

    fun updateSwitch(bean: PersonalCommonSettingBean) {
        if (!loading.add(bean)) return
        SettingRepository.setSwitch(bean.bizType, bean.isOpen) { code ->
            loading.remove(bean)
            if (code == 0) success.value = bean else bean.isOpen = bean.serverOpen
            switchResult.value = bean
        }
    }
}
