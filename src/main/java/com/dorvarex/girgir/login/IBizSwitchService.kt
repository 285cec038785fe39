/*
 * Gate for features that need real-name verification or a server scene switch.
 */
package com.dorvarex.girgir.login

/**
 * 业务开关：需要实名认证的功能先经它校验
 */
interface IBizSwitchService {

    /** 一次实名校验 */
    fun createRealIdentifySwitchVerify(): IRealIdentifySwitchVerify

    /** 业务 [bizType] 是否开放（服务端的场景开关未关闭它） */
    fun isBizAvailable(bizType: Int): Boolean

    /** 提示业务暂不可用 */
    fun toastBizUnavailable()
}

interface IRealIdentifySwitchVerify {

    /** 校验结束时回调，是否通过 */
    fun setVerifyCompleteCallback(callback: (Boolean) -> Unit)

    /** 为场景 [scene] 开始校验 */
    fun startVerify(scene: Int)

    /**
     * start forwards to startVerify with the same scene.
     */
    fun start(scene: Int) = startVerify(scene)
}
