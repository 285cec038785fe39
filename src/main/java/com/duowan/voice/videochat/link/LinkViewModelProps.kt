/*
 * Extension properties over LinkViewModel: most pass straight to the getter of the same name,
 * while isCall and dataSource read the view model's linkDataSource directly.
 */
package com.duowan.voice.videochat.link

import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.api.VideoChatFrom

// The call screen reads LinkViewModel's getters as properties.
val LinkViewModel.businessType: BusinessType get() = getBusinessType()
val LinkViewModel.targetUid: Long get() = getTargetUid()
val LinkViewModel.sid: Long get() = getSid()
val LinkViewModel.sourceUid: Int get() = getSourceUid()
val LinkViewModel.from: VideoChatFrom get() = getFrom()
val LinkViewModel.linkStatus: LinkStatus? get() = getLinkStatus()
val LinkViewModel.isSourceFlagSet: Boolean get() = isSourceFlagSet()
val LinkViewModel.isLiveFlagSet: Boolean get() = isLiveFlagSet()
val LinkViewModel.isDataFlagSet: Boolean get() = isDataFlagSet()
val LinkViewModel.isRemoteReady: Boolean get() = isRemoteReady()
/**
 * Without a link data source, this reads as the callee's side (false) rather than null.
 */
val LinkViewModel.isCall: Boolean get() = linkDataSource?.isCall ?: false
val LinkViewModel.dataSource: LinkDataSource? get() = linkDataSource
