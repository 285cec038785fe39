/*
 * Builds web page and API URLs for the app, choosing test or production hosts from the current
 * EnvManager environment. Most builders fill the %s slots of the template constants with a host
 * from one of the host getters, such as getmHost, getVoiceBizHost, getTurnoverHost or
 * getOsLgnHost, so changing a host getter moves every URL built on it. Hosts are read again on
 * each call, except for PRIVACY_POLICY_URL, which is fixed when the object is first initialized.
 * Local agreement paths come from FileStore, resolved against the app context.
 */
package app.config

import app.env.EnvManager
import app.file.FileStore
import com.girgir.proto.nano.GirgirVip
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.setting.Env
import com.dorvarex.girgir.profile.api.UserVipLevel
import tv.athena.util.AppRuntime

object UrlConfig {
    val GIFT_UI_SERVICE = "GiftUIService"
    /**
     * 主播收益地址
     */
    val ANCHOR_REVENUE_URL = "https://%s/anchorRevenue"

    /**
     * 任务中心地址
     */
    val TASK_CENTER_URL = "https://%s/task/center?from=%s"

    /**
     * 支付等级地址
     */
    val PAY_LEVEL_URL = "https://%s/v1/pay-level"

    /**
     * 支付匹配地址
     */
    val PAY_CHAT_MATCHING_URL = "https://%s/v1/pay-chat-matching?t=&d="

    /**
     * 开黑界面地址
     */
    val VOICE_ORDER_PLAY_URL = "https://%s/v1/voice-order-play?d=&t="

    /**
     * 话题页面地址
     */
    val TOPIC_URL = "https://topic.sampleapps.example/et/topic?pageId=5f0ea4986ca3971ce15d3cfa&locale=zh&d=&t="

    /**
     * 按搜索查看话题
     */
    val TOPIC_SEARCH_URL = "https://topic.sampleapps.example/et/topic?pageId=5eb25ceabdd0e9b4cf5db28a&searchUserId=%s&d=&t="

    /**
     * 显示指定用户话题
     */
    val TOPIC_USER_URL = "https://topic.sampleapps.example/et/topic?pageId=5ee9cd8046a29a188a3d8244&searchUserId=%s&d=&t="

    /**
     * 按标题和位置查看话题
     */
    val TOPIC_POSITION_URL = "https://topic.topicsite.example/et/topic?pageId=5fc4a5b539d83a5d34706ba8&title=%s&position=%d&t=&d=&os=1"

    /**
     * 充值设置地址
     */
    val CHARGE_SETTING_URL = "https://%s/common/charge-setting"

    /**
     * 获取otp地址
     */
    val OTP_URL = "https://%s/lgn/open/otp.do"

    /**
     * 隐私政策准入接口地址
     */
    val PRIVACY_AGREE_URL = "https://%s/privacy/app/privacy/agreeWithUserId"

    /**
     * 隐私政策最新版接口地址
     */
    val LATEST_PRIVACY_URL = "https://%s/privacy/app/privacy/getLatestPrivacy"

    /**
     * 隐私政策最新版接口地址(带样式)
     */
    val LATEST_PRIVACY_STYLE_URL = "https://%s/privacy/app/privacy/getLatestPrivacyWithStyle?app=%s&os=Android&currentPrivacyReleaseTime=%s"

    /**
     * Evaluated once, when UrlConfig is first used, so a later change of environment does not
     * update it; only TEST picks the test page, and DEV gets the production one.
     */
    val PRIVACY_POLICY_URL = when (EnvManager.env) {
        Env.TEST
        -> "https://m-test.sampleapps.example/voiceweb-app-pages/privacyPolicy"
        else -> "https://m.sampleapps.example/voiceweb-app-pages/privacyPolicy"
    }

    /**
     * App名字
     */
    val APP_NAME = "sampleapp"
    /**
     * Takes two %s slots, APP_NAME and then the rom argument, filled in that order by
     * buildBricksSelfBootUrl.
     */
    const val BRICKS_SELF_BOOT_URL = "https://actweb.bizcloud.example/bricks/%s_%s_self_boot"
    const val BRICKS_SELF_BOOT_TEST_URL = "https://actweb.bizcloud.example/bricks/%s_%s_self_boot?env=test"

    

    /**
     * 构建封禁申述URL
     *
     * @param productAppId 产品appId
     * @param userId 被封号用户userId
     * @param banTime 封禁时间
     */
    fun buildBanUrl(productAppId: String, userId: String, banTime: String, banType: Int): String {
        // The test environment, as judged by isTestEnv, uses the test appeal host; every other
        // environment uses the production one.
        var url = if (EnvManager.isTestEnv()) "https://unseal-h5-test.appeal.example" else "https://unseal-h5.appeal.example"
        // The host is joined in before the placeholders, so String.format only fills the three %s
        // slots that follow.
        url = "$url/?productAppId=%s&userId=%s&banTime=%s"
        // Only banType 1001 appends appealType=3; no other ban type adds a parameter.
        if (banType == 1001) {
            url += "&appealType=3"
        }
        // Arguments fill the slots in order: productAppId "12", userId "34" and banTime "56" give
        // ?productAppId=12&userId=34&banTime=56.
        return String.format(url, productAppId, userId, banTime)
    }

    /**
     * 构建话题页面的URL
     */
    fun buildTopicUrl(uid: Long): String {
        // The uid is turned into text for the single %s slot; any environment other than PRODUCT,
        // DEV and TEST included, gets &env=test appended.
        val format = String.format(TOPIC_USER_URL, uid.toString())
        return if (EnvManager.env != Env.PRODUCT) format + "&env=test" else format
    }

    fun buildBricksSelfBootUrl(rom: String): String {
        return when (EnvManager.env) {
            // Only TEST uses the template that ends in ?env=test; for example, rom "x" yields
            // .../bricks/sampleapp_x_self_boot?env=test.
            Env.TEST -> String.format(BRICKS_SELF_BOOT_TEST_URL, APP_NAME, rom)
            else -> String.format(BRICKS_SELF_BOOT_URL, APP_NAME, rom)
        }
    }

    /**
     * 构建话题页面的URL，按搜索查看话题
     */
    fun buildSearchTopicUrl(uid: Long): String {
        // Uses the same PRODUCT check as buildTopicUrl, so DEV also gets the test flag.
        val format = String.format(TOPIC_SEARCH_URL, uid.toString())
        return if (EnvManager.env != Env.PRODUCT) format + "&env=test" else format
    }

    fun getAgreementFilePath(): String {
        // Resolves the agreement directory through FileStore with the flag true; the absolute path
        // it returns is the base for getPrivacyAgreementUrl.
        return FileStore.getFileInDir(AppRuntime.getAppContext(), true, "agreement").absolutePath
    }

    /**
     * 获取vip角标的url
     */
    fun getVipIconUrl(vipLevelInfo: GirgirVip.VipLevelInfo?): String? {
        // NORMAL和SENIOR使用固定图片，其他等级使用接口返回的vipMedal
        if (vipLevelInfo == null) {
            // A null info gives an empty string rather than null, even though the return type
            // allows null.
            return ""
        }
        val vipLevel = vipLevelInfo.vipLevel

        // Matches against the numeric level of the UserVipLevel entries; any level other than
        // NORMAL or SENIOR returns vipMedal exactly as received.
        return if (vipLevel == UserVipLevel.NORMAL.level) {
            "http://media-oss.bizcloud.example/common/admin/file/1653635357447icon_vip.png"
        } else if (vipLevel == UserVipLevel.SENIOR.level) {
            "http://media-oss.bizcloud.example/common/admin/file/1653635369878icon_svip.webp"
        } else vipLevelInfo.vipMedal
    }

    /**
     * 分享列表
     */
    fun getShareListUrl(): String {
        return "https://actweb.sampleapps.example/bricks/sampleapp_sharelist"
    }

    fun getPrivacyAgreementUrl(): String {
        return getAgreementFilePath() + "/privacyAgreement.html"
    }

    fun getMemberCenterUrl(ori: String, autoRenewing: Boolean): String {
        var memberCenterUrl = "https://%s/v2/member-center"
        // Only the host fills the template, so the result changes with the environment through
        // getmHost.
        return java.lang.String.format(memberCenterUrl, getmHost())
    }

    fun getInviteFriendsUrl(): String {
        // The template is read from AppConfigV2 under INVITE_FRIENDS_URL, and its first %s
        // receives getWebHost.
        return String.format(AppConfigV2.getString(AppConfigKey.INVITE_FRIENDS_URL), getWebHost())
    }

    fun getPayLevelUrl(): String {
        // The slot gets the host followed by /mobile, so the path ends in /mobile/v1/pay-level.
        return String.format(PAY_LEVEL_URL, getMobileHostPath())
    }

    /**
     * 充值设置url
     */
    fun getChargeSettingUrl(): String {
        return java.lang.String.format(CHARGE_SETTING_URL, getmHost())
    }

    fun getMobileHostPath(): String {
        return when (EnvManager.env) {
            // TEST and DEV share the test host; any other environment uses production.
            Env.TEST, Env.DEV -> "m-test.sampleapps.example/mobile"
            else -> "m.sampleapps.example/mobile"
        }
    }

    fun getPrivacyAgreeUrl(): String {
        return java.lang.String.format(PRIVACY_AGREE_URL, getVoiceBizHost())
    }

    fun getLatestPrivacyUrl(): String {
        return String.format(LATEST_PRIVACY_URL, getVoiceBizHost())
    }

    fun getMemberCenterPageUrl(ori: String, autoRenewing: Boolean, isSenior: Boolean): String {
        // isSenior decides whether the senior or the common member center page is returned.
        return if (isSenior) {
            java.lang.String.format("https://%s/common/member-center-senior", getmHost())
        } else {
            java.lang.String.format("https://%s/common/member-center-common", getmHost())
        }
    }

    fun getOtpUrl(): String {
        return String.format(OTP_URL, getOsLgnHost())
    }

    fun getWebHost(): String {
        // Delegates to getmHost, so web pages and m pages always share a host.
        return getmHost()
    }

    fun getPrivacyAgreementFileUrl(): String {
        // Puts the file scheme in front of the absolute local path, giving a file URL for the
        // stored privacy agreement.
        return "file://" + getPrivacyAgreementUrl()
    }

    fun getVoiceBizHost(): String {
        // Unlike getmHost, only TEST maps to the test host here and DEV falls through to
        // production; the privacy, privacy style and teenager config URLs all depend on this.
        return when (EnvManager.env) {
            Env.TEST -> "voicebiz-api-test.sampleapps.example"
            else -> "voicebiz-api.sampleapps.example"
        }
    }

    fun getAppName(): String {
        return APP_NAME
    }

    fun getmHost(): String {
        return when (EnvManager.env) {
            Env.TEST, Env.DEV -> "m-test.sampleapps.example"
            else -> "m.sampleapps.example"
        }
    }

    fun getPrivacyPolicyUrl(): String {
        return PRIVACY_POLICY_URL
    }

    fun getAgencyPayUrl(): String {
        var url = "https://%s/agencypay/getAgencyPayUrl"
        // Uses getTurnoverHost, so DEV and TEST both go to the test turnover host.
        return String.format(url, getTurnoverHost())
    }

    fun getLatestPrivacyStyleUrl(releaseTime: Long): String {
        // releaseTime fills a %s slot, so the Long is printed in decimal; for example, 1000 yields
        // currentPrivacyReleaseTime=1000.
        return String.format(LATEST_PRIVACY_STYLE_URL, getVoiceBizHost(), APP_NAME, releaseTime)
    }

    /**
     * 推荐列表
     */
    fun getRecommendUrl(): String {
        // isTestEnv decides whether ?env=test is added; which environments count as test is
        // decided inside EnvManager.
        return if (EnvManager.isTestEnv()) "https://actweb.sampleapps.example/bricks/sampleapp_tuijian?env=test" else "https://actweb.sampleapps.example/bricks/sampleapp_tuijian"
    }

    /**
     * 开发者列表
     */
    fun getDevListUrl(): String {
        return "https://actweb.sampleapps.example/bricks/sampleapp_devlist"
    }

    fun getVipAgreementUrl(): String {
        return if (EnvManager.isTestEnv()) "https://actweb.sampleapps.example/bricks/sampleapp_vip_agreement?env=test" else "https://actweb.sampleapps.example/bricks/sampleapp_vip_agreement"
    }

    /**
     * 流水服务域名
     */
    fun getTurnoverHost(): String {
        // TEST and DEV both map to the test turnover host; all other environments use production.
        return when (EnvManager.env) {
            Env.TEST, Env.DEV -> "turnover-cn-test.sampleapps.example"
            else -> "turnover-cn.sampleapps.example"
        }
    }

    fun getTeenagersConfigUrl(otp: String): String {
        var url = "https://%s/common/app/teenager/getTeenagersConfig?app=%s&otp=%s"
        // Slots are filled in order with the host, APP_NAME and otp, and otp goes in exactly as
        // passed, with no URL encoding.
        return java.lang.String.format(url, getVoiceBizHost(), APP_NAME, otp)
    }

    fun getOsLgnHost(): String {
        // Only TEST uses the test login host, and getOtpUrl is built on this host.
        return when (EnvManager.env) {
            Env.TEST -> "os-lgn-test.sampleapps.example"
            else -> "os-lgn.sampleapps.example"
        }
    }

    fun getPersonCollectUrl(): String {
        return "https://actweb.sampleapps.example/bricks/sampleapp_personcollect"
    }

    fun getPrivacySummaryUrl(): String {
        return "https://actweb.sampleapps.example/bricks/sampleapp_yszhaiyao"
    }
}
