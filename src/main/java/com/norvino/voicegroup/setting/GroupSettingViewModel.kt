/*
 * Loads and saves a group's join mode and join conditions through VoiceGroupService, each call a
 * coroutine in viewModelScope that ends with the ViewModel. The load methods put the server's
 * answer into two LiveData the page observes, and a failed call (null first) leaves them as they
 * were. Saving conditions updates the LiveData only after the server answers code 0. Setting the
 * join mode reports its outcome to a callback instead.
 */
package com.norvino.voicegroup.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.duowan.voice.family.protocol.service.FamilySvcPrivilegeThreshold.*
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.service.VoiceGroupService
import kotlinx.coroutines.launch

/** A group's settings page: its join mode and join conditions, as the server keeps them. */
class GroupSettingViewModel : ViewModel() {
    private val applySetting = MutableLiveData<ApplyConditionSetting>()
    private val conditionItems = MutableLiveData<List<ThresholdSetting>>()

    fun applySetting() = applySetting

    fun conditionItems(): LiveData<List<ThresholdSetting>> = conditionItems

    fun loadApplySetting(groupId: String) = viewModelScope.launch {
        val req = GetApplySettingReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(groupId)).build()
        VoiceGroupService.request("getApplySetting", req, GetApplySettingResp.parser()).first?.let {
            // The server's number is the enum's position: 0 is the first constant and 1 the
            // second, the same mapping that submitApplyRequest sends back with ordinal.
            applySetting.value = ApplyConditionSetting.values()[it.applySetting]
        }
    }

    fun loadConditionItems(groupId: String) = viewModelScope.launch {
        val req = GetThresholdSettingsReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(groupId)).build()
        VoiceGroupService.request("getThresholdSettings", req, GetThresholdSettingsResp.parser()).first?.let {
            conditionItems.value = it.settingsList
        }
    }

    /** Sets the join mode; [callback] is told whether the server took it. */
    fun submitApplyRequest(groupId: String, setting: ApplyConditionSetting, callback: (Boolean) -> Unit) = viewModelScope.launch {
        val req = SetApplySettingReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(groupId))
            .setApplySetting(setting.ordinal).build()
        callback(VoiceGroupService.request("setApplySetting", req, SetApplySettingResp.parser()).first?.baseResp?.code == 0)
    }

    fun saveConditionItems(groupId: String, items: List<ThresholdSetting>) = viewModelScope.launch {
        val req = SaveThresholdSettingsReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(groupId))
            .addAllSettings(items).build()
        // Code 0 is success; on any other code, or a failed call, the page keeps the conditions it
        // had.
        if (VoiceGroupService.request("saveThresholdSettings", req, SaveThresholdSettingsResp.parser()).first?.baseResp?.code == 0) {
            conditionItems.value = items
        }
    }
}
