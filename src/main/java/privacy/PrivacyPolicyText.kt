/*
 * Chooses a privacy-policy change notice as a JSON string. The choice depends first on the
 * environment EnvManager reports, then on comparing the fixed string "youai" with five flavor
 * names. Each non-empty result is a JSON object whose changeContent holds escaped HTML, alongside
 * exitIfDisagree and a numeric releaseTime. Cases that match nothing return an empty string.
 */
package privacy

import com.dorvarex.girgir.framework.setting.Env

import env.EnvManager

object PrivacyPolicyText {
    // App flavor names
    private val FIND_YOU_APP = "findyou"
    private val AI_QIANSHOU_APP = "aiqianshou"
    private val TC_QIANSHOU_APP = "tcqianshou"
    private val HONEY_LOVE_APP = "honeylove"
    private val TC_DUIAI_APP = "tcduiai"


    /**
     *  获取隐私政策内容
     */
    fun getPolicyContent(): String {
        // Env.TEST has its own notice set, and every other environment value falls into the else
        // branch.
        return when (EnvManager.getEnv()) {
            // In test, a match with any of the five names selects one shared notice.
            Env.TEST -> if ("youai" == FIND_YOU_APP ||
                "youai" == AI_QIANSHOU_APP ||
                "youai" == TC_QIANSHOU_APP ||
                "youai" == HONEY_LOVE_APP ||
                "youai" == TC_DUIAI_APP
            ) {
                "{\"changeContent\":\"<p>星河示例集团（以下简称&ldquo;我们&rdquo;）是轻语App（以下简称&ldquo;我们平台&rdquo;）的开发运营者，非常重视用户的隐私和个人信息保护。我们深知个人信息对您的重要性，并会尽全力保护您个人信息的安全。您在使用我们的产品或服务时，我们可能会收集和使用您的相关信息。我们希望通过《轻语隐私权保护政策》（以下简称&ldquo;<a href=\\\"https://m-test.voiceapp.example/voiceweb-app-pages/privacyPolicy\\\">本隐私政策</a>&rdquo;）向您说明我们在您使用我们的产品或服务时如何收集、使用、保护这些信息</p>\",\"exitIfDisagree\":false,\"releaseTime\":1645104713810}"
            } else {
                ""
            }
            else ->
                if ("youai" == FIND_YOU_APP) {
                    "{\"changeContent\":\"<p><strong>版本更新提示：</strong></p>\\n<p>为更好的保障您的权益，我们于近日更新了<a title=\\\"《寻你隐私政策》\\\" href=\\\"https://m.voiceapp.example/voiceweb-app-pages/privacyPolicy\\\">《寻你隐私政策》</a>。</p>\\n<p>本次更新的内容主要包括：</p>\\n<p>1、细化了关于我们如何收集和使用您的个人信息的披露；</p>\\n<p>2、我们的个人信息保护制度、安全提示及安全事件响应；</p>\\n<p>3、《个人信息收集清单》及《共享个人信息清单》；</p>\\n<p>4、查询、修改、删除您的个人信息、获取个人信息副本，撤回同意、注销账号的操作路径；</p>\\n<p>5、我们的联系方式。</p>\\n<p>请您在使用/继续使用寻你的产品与/或服务前仔细阅读、充分理解全文，并在同意全部内容后使用/继续使用。</p>\",\"exitIfDisagree\":false,\"releaseTime\":1646660172965}"
                } else if ("youai" == AI_QIANSHOU_APP ||
                    "youai" == TC_QIANSHOU_APP
                ) {
                    ""
                } else if ("youai" == HONEY_LOVE_APP) {
                    "{\"changeContent\":\"<p>为更好地保障您的权益，我们于近日更新了《追爱隐私政策》。</p>\\n<p>本次更新的内容主要包括：</p>\\n<p><span lang=\\\"EN-US\\\">1. </span>细化了关于我们如何收集、使用、共享您的个人信息的披露；</p>\\n<p><span lang=\\\"EN-US\\\">2. </span>优化了《个人信息收集清单》、《第三方信息共享清单》及《设备权限清单》。</p>\\n<p>请您在使用<span lang=\\\"EN-US\\\">/</span>继续使用追爱的产品与<span lang=\\\"EN-US\\\">/</span>或服务前仔细阅读、充分理解全文，并在同意全部内容后使用<span lang=\\\"EN-US\\\">/</span>继续使用。</p>\\n<p><span lang=\\\"EN-US\\\">3. </span>变更追爱平台的运营主体为晨光示例集团。</p>\",\"exitIfDisagree\":false,\"releaseTime\":1663589142625}"
                } else {
                    if ("youai" == TC_DUIAI_APP) {
                        ""
                    } else {
                        ""
                    }
                }
        }
    }
}
