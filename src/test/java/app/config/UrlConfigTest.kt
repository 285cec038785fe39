package app.config

import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.framework.setting.Env
import com.dorvarex.girgir.profile.api.UserVipLevel
import com.girgir.proto.nano.GirgirVip
import env.EnvManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlConfigTest {

    @Test
    fun pageUrlsFollowTheEnvChosenAtStart() {
        StartTest.launch()
        assertEquals(Env.TEST, EnvManager.env)
        assertEquals("https://m-test.sampleapps.example/mobile/v1/pay-level", UrlConfig.getPayLevelUrl())
        assertEquals("https://m-test.sampleapps.example/invite-friends", UrlConfig.getInviteFriendsUrl())
        assertEquals(
            "https://voicebiz-api-test.sampleapps.example/privacy/app/privacy/getLatestPrivacyWithStyle?app=sampleapp&os=Android&currentPrivacyReleaseTime=42",
            UrlConfig.getLatestPrivacyStyleUrl(42)
        )
    }

    @Test
    fun eachHostHasItsOwnRuleForDevAndProduct() {
        StartTest.launch()
        EnvManager.env = Env.DEV
        assertEquals("m-test.sampleapps.example", UrlConfig.getmHost())
        assertEquals("voicebiz-api.sampleapps.example", UrlConfig.getVoiceBizHost())
        assertEquals("os-lgn.sampleapps.example", UrlConfig.getOsLgnHost())
        assertEquals("turnover-cn-test.sampleapps.example", UrlConfig.getTurnoverHost())
        assertEquals(UrlConfig.TOPIC_USER_URL.format("7") + "&env=test", UrlConfig.buildTopicUrl(7))
        EnvManager.env = Env.PRODUCT
        assertEquals("https://m.sampleapps.example/common/charge-setting", UrlConfig.getChargeSettingUrl())
        assertEquals(UrlConfig.TOPIC_SEARCH_URL.format("7"), UrlConfig.buildSearchTopicUrl(7))
        assertEquals("https://unseal-h5.appeal.example/?productAppId=a&userId=9&banTime=1", UrlConfig.buildBanUrl("a", "9", "1", 1))
        assertEquals("https://unseal-h5.appeal.example/?productAppId=a&userId=9&banTime=1&appealType=3", UrlConfig.buildBanUrl("a", "9", "1", 1001))
    }

    @Test
    fun vipIconIsFixedForNormalAndSeniorAndTheMedalOtherwise() {
        val info = GirgirVip.VipLevelInfo().apply { vipMedal = "medal.png" }
        assertEquals("", UrlConfig.getVipIconUrl(null))
        info.vipLevel = UserVipLevel.NORMAL.level
        assertEquals("http://media-oss.bizcloud.example/common/admin/file/1653635357447icon_vip.png", UrlConfig.getVipIconUrl(info))
        info.vipLevel = UserVipLevel.SENIOR.level
        assertEquals("http://media-oss.bizcloud.example/common/admin/file/1653635369878icon_svip.webp", UrlConfig.getVipIconUrl(info))
        info.vipLevel = 9
        assertEquals("medal.png", UrlConfig.getVipIconUrl(info))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun chooseTestEnv() {
            System.setProperty(EnvManager.ENV_PROPERTY, "test")
        }

        @AfterClass
        @JvmStatic
        fun clearEnv() {
            System.clearProperty(EnvManager.ENV_PROPERTY)
        }
    }
}
