package com.dorvarex.girgir.framework.appconfig.bean

/** The anti-fraud tip (config ANIT_FRAUD_TIP): shown once a user's total recharge reaches [rechargeAmount]. */
class AnitFraudTip {
    var rechargeAmount = 0L
    var title = ""
    var content = ""
}
