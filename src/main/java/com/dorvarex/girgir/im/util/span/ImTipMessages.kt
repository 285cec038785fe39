package com.dorvarex.girgir.im.util.span

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.SystemMsgConfig
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo

import java.net.URLDecoder

/**
 * 拼装 IM 系统提示消息的富文本（XML）。
 * 按钮图标按渠道区分："honeylove" 与其他渠道（当前为 "youai"）各用一套。
 */
object ImTipMessages {

    /**
     * 开通会员，了解对方是否已读信息
     */
    val messageReadReceiptTip: String
        get() {
            // A new string is built on every read, because this property is a getter with no
            // backing field.
            val builder = StringBuilder()
            builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            builder.append("<richtext><content><text size=\"13\" color=\"#999999\">开通会员，了解对方是否已读信息\n</text>")
            // The query separators are written as "&amp;" because a bare "&" inside an attribute
            // makes the XML malformed. The parser hands the link back with plain "&".
            builder.append("<action url=\"girgir://vipDialog?type=1&amp;showIndexName=vip_msg_read&amp;from=9\"><icon url=\"")
            // The channel comparison only picks which of two images the open-VIP button shows; the
            // link, sizes and text are the same either way.
            if ("youai" == "honeylove"){
                builder.append("http://assets-a.example/common/admin/file/1660703616634open_vip.png")
            }else{
                builder.append("http://assets-b.example/common/admin/file/1652432147256openvip.png")
            }
            // The icon is sized 190 by 32. Only levelUpgradeTip and sweetKissCheckUpTip leave
            // width and height out.
            builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
            builder.append("</content></richtext>")

            return builder.toString()
        }

    /**
     * 对方使用了撤回消息特权，开通会员解锁特权
     */
    val messageWithdrawTip: String
        get() {
            val builder = StringBuilder()
            builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            builder.append("<richtext><content><text size=\"13\" color=\"#999999\">对方使用了撤回消息特权，开通会员解锁特权\n</text>")
            // Only the showIndexName and from values differ from the link in
            // messageReadReceiptTip.
            builder.append("<action url=\"girgir://vipDialog?type=1&amp;showIndexName=vip_msg_withdraw&amp;from=11\"><icon url=\"")
            if ("youai" == "honeylove"){
                builder.append("http://assets-a.example/common/admin/file/1660703616634open_vip.png")
            }else{
                builder.append("http://assets-b.example/common/admin/file/1652432147256openvip.png")
            }
            builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
            builder.append("</content></richtext>")
            return builder.toString()
        }

    /**
     * 你的会员特权已过期，图片、免费礼物等特权已失效，请及时续费
     */
    fun vipExpiredTip(type: Int): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        builder.append("<richtext><content><text size=\"13\" color=\"#999999\">你的会员特权已过期，图片、免费礼物等特权已失效，请及时续费\n</text>")
        builder.append("<action url=\"girgir://vipDialog?type=$type&amp;from=13\"><icon url=\"")

        if ("youai" == "honeylove"){
            builder.append("http://assets-a.example/common/admin/file/1660703616634open_vip.png")
        }else{
            builder.append("http://assets-b.example/common/admin/file/1652432147256openvip.png")
        }
        builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
        builder.append("</content></richtext>")
        return builder.toString()
    }

    /**
     * 恭喜你们亲亲等级升级为 [level]
     */
    fun levelUpgradeTip(level: String): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        // The level sits between two newlines, so it shows on its own line. For example, level
        // "L3" yields "…升级为\nL3\n" inside the text node.
        builder.append("<richtext><content><text size=\"13\" color=\"#999999\">恭喜你们亲亲等级升级为\n")
        builder.append(level)
        builder.append("\n")
        builder.append("</text>")
        builder.append("<action url=\"RichEvent://sweetKissCheck/\"><icon url=\"")
        if ("youai" == "honeylove"){
            builder.append("http://assets-b.example/common/admin/file/1639729445818Check_mimiai.png")
        }else{
            builder.append("http://assets-b.example/common/admin/file/1640600952409check_find_you.png")
        }
        // No width or height is given here, unlike most other icons in this object.
        builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\"/></action>")
        builder.append("</content></richtext>")
        return builder.toString()
    }

    /**
     * 恭喜你获得免费视频通话券，可以跟她免费视频
     */
    fun callVideoCouponTip(): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        builder.append("<richtext><content><text size=\"13\" color=\"#999999\">恭喜你获得免费视频通话券，可以跟她免费视频\n</text>")
        builder.append("<action url=\"RichEvent://callVideo/\"><icon url=\"")
        if ("youai" == "honeylove"){
            builder.append("http://assets-b.example/common/admin/file/1639729566394call_video_mimiai.png")
        }else{
            builder.append("http://assets-b.example/common/admin/file/1640600925691call_video_find_you.png")
        }
        builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
        builder.append("</content></richtext>")
        return builder.toString()
    }

    /**
     * 你的会员特权将于 [expireDataString] 过期。为避免对图片、免费礼物等特权影响，请及时续费
     */
    fun vipExpiringTip(expireDataString: String, type: Int): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        // expireDataString is appended exactly as given between the two halves of the sentence,
        // with no spacing or escaping added.
        builder.append("<richtext><content><text size=\"13\" color=\"#999999\">你的会员特权将于").append(expireDataString)
        builder.append("过期。为避免对图片、免费礼物等特权影响，请及时续费\n</text>")
        builder.append("<action url=\"girgir://vipDialog?type=$type&amp;from=12\"><icon url=\"")
        // This builder has no channel branch, so the same renew icon is used in every channel.
        builder.append("http://assets-b.example/common/admin/file/1656421075566extend_vip.png")
        builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
        builder.append("</content></richtext>")
        return builder.toString()
    }

    /**
     * 邀请对方为你开通亲密聊，马上获得[gold]金币，聊天积极还可获得额外奖励[extraGold]金币
     */
    fun inviteFlippedChatTip(gold: Int, extraGold: Int): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        // Both amounts are appended as plain integers. gold=1000 and extraGold=10000 read
        // "马上获得1000金币，聊天积极还可获得额外奖励10000金币".
        builder.append("<richtext><content><text size=\"13\" color=\"#999999\">邀请对方为你开通亲密聊，马上获得")
            .append(gold).append("金币，")
            .append("聊天积极还可获得额外奖励")
            .append(extraGold).append("金币")
            .append("\n").append("</text>")
        builder.append("<action url=\"RichEvent://inviteFlippedChatTip/\"><icon url=\"")
        if ("youai" == "honeylove"){
            builder.append("http://assets-b.example/common/admin/file/1639729809475invite_mimiai.png")
        }else{
            builder.append("http://assets-b.example/common/admin/file/1640601044045invite_find_you.png")
        }
        builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
        builder.append("</content></richtext>")
        return builder.toString()
    }

    /**
     * 与[name]的亲密聊已过期，邀请对方继续开通
     */
    fun flippedChatExpiredInviteTip(name: String): String {
        // The name is shortened before it is escaped, so the 6-character cut counts raw characters
        // and can never split an entity such as "&amp;" in half.
        val succeedFromName: String = escapeXml(abbreviateName(name))
        // The builder starts with the XML declaration rather than appending it afterwards; the
        // output has the same shape as the other builders.
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        // For the name "ABCDEFGH" the text reads "与ABCDEF...的亲密聊已过期，邀请对方继续开通".
        sb.append("<richtext><content><text size=\"13\" color=\"#999999\">与").append(succeedFromName).append("的亲密聊已过期，邀请对方继续开通\n").append("</text>")
        sb.append("<action url=\"RichEvent://inviteFlippedChat/\"><icon url=\"")
        if ("youai" == "honeylove"){
            sb.append("http://assets-b.example/common/admin/file/1639729708700invite_open_mimiai.png")
        }else{
            sb.append("http://assets-b.example/common/admin/file/1640601066102invite_open_find_you.png")
        }
        sb.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
        sb.append("</content></richtext>")
        return sb.toString()
    }

    /**
     * 与[name]的亲密聊已过期
     */
    fun flippedChatExpiredTip(name: String): String {
        // Unlike flippedChatExpiredInviteTip, the full name is kept here and only escaped, so
        // "A&B" becomes "A&amp;B".
        val safeName = escapeXml(name)
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        sb.append("<richtext><content><text size=\"13\" color=\"#999999\">")
            .append(ensureTrailingNewline(if ("youai" == "honeylove") "与${safeName}的亲密聊已过期。" else "与${safeName}的亲密聊已过期"))
            .append("</text>")
        sb.append("<action url=\"RichEvent://flippedChat/\"><icon url=\"")
        if ("youai" == "honeylove"){
            sb.append("http://assets-b.example/common/admin/file/1639729756868continue_open_mimiai.png")
        }else{
            sb.append("http://assets-b.example/common/admin/file/1640600972154continue_open_find_you.png")
        }
        sb.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\" width=\"190\" height=\"32\"/></action>")
        sb.append("</content></richtext>")
        return sb.toString()
    }

    /**
     * 太甜蜜了吧！你们又成功亲亲[time]次，获得了惊喜好礼，快点开“记录”查看
     */
    fun sweetKissCheckUpTip(time: Long): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        // time is written in decimal, so 10 gives "亲亲10次". The sentence never ends in a newline,
        // so one is always added.
        val gemMsgStr = ensureTrailingNewline("太甜蜜了吧！你们又成功亲亲${time}次，获得了惊喜好礼，快点开“记录”查看")
        builder.append("<richtext><content><text size=\"13\" color=\"#999999\">")
            .append(gemMsgStr)
            .append("</text>")
        builder.append("<action url=\"RichEvent://sweetKissCheckUpGrade/\"><icon url=\"")
        // The icon choices match levelUpgradeTip for each channel, but the action here uses a
        // different RichEvent route.
        if ("youai" == "honeylove") {
            builder.append("http://assets-b.example/common/admin/file/1639729445818Check_mimiai.png")
        } else {
            builder.append("http://assets-b.example/common/admin/file/1640600952409check_find_you.png")
        }
        builder.append("\" align=\"center\" paddingtop=\"8dp\" paddingBottom=\"2dp\"/></action>")
        builder.append("</content></richtext>")
        return builder.toString()
    }

    /**
     * 非空文本若不以换行结尾，则补一个换行
     */
    fun ensureTrailingNewline(input: String): String {
        val builder: StringBuilder = StringBuilder(input)
        // Empty input is returned unchanged rather than becoming a lone newline. "abc" becomes
        // "abc\n", and "abc\n" is left as it is.
        if (builder.isNotEmpty() && builder[builder.length - 1] != '\n') {
            builder.append('\n')
        }
        return builder.toString()
    }

    /**
     * 名字长度达到 6 时截取前 6 个字符并加上 "..."
     */
    fun abbreviateName(userName: String): String {
        var fromName = userName
        // The cut applies from length 6 upward, so a name of exactly 6 characters keeps every
        // character but still gains "...". "abcdef" becomes "abcdef...", while "abcde" is returned
        // unchanged.
        if (fromName.length >= 6) {
            // Length counts UTF-16 units. If index 5 is the first half of a surrogate pair,
            // keeping 6 units would leave a lone surrogate, so only 5 are kept. "abcde😀" therefore
            // becomes "abcde...".
            val end = if (Character.isHighSurrogate(fromName[5])) 5 else 6
            fromName = fromName.substring(0, end).plus("...")
        }
        return fromName
    }

    // 转义 XML 特殊字符，避免用户名破坏富文本结构
    private fun escapeXml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // 发送Tip消息
    fun sendTipMessages() {
        // Each message is created with the same Msg id argument, and only its systemMsgInfo rich
        // text is set before it is sent.
        var msg = Msg(3307858091L).apply {
            systemMsgInfo = SystemMsgInfo(
                richText = flippedChatExpiredTip("踩踩")
            )
        }
        // Messages are handed to sendMsg one at a time, in the order they are built here.
        IMDataRepository.sendMsg(msg)

        var msg2 = Msg(3307858091L).apply {
            systemMsgInfo = SystemMsgInfo(
                richText = flippedChatExpiredInviteTip("踩踩")
            )
        }
        IMDataRepository.sendMsg(msg2)

        var msg3 = Msg(3307858091L).apply {
            systemMsgInfo = SystemMsgInfo(
                richText = inviteFlippedChatTip(1000, 10000)
            )
        }
        IMDataRepository.sendMsg(msg3)

        var msg4 = Msg(3307858091L).apply {
            systemMsgInfo = SystemMsgInfo(richText = callVideoCouponTip())
        }
        IMDataRepository.sendMsg(msg4)

        var msg5 = Msg(3307858091L).apply {
            systemMsgInfo = SystemMsgInfo(richText = levelUpgradeTip("【L3盛情亲的】"))
        }
        IMDataRepository.sendMsg(msg5)

        var msg6 = Msg(3307858091L).apply {
            systemMsgInfo = SystemMsgInfo(richText = sweetKissCheckUpTip(10))
        }
        IMDataRepository.sendMsg(msg6)

        // 配置不为空时发送
        AppConfigV2.getConfig<SystemMsgConfig>(AppConfigKey.IM_FIRST_SEND_TIPS, SystemMsgConfig::class.java)?.let {
            // The configured richText is URL-decoded, so "%3C" becomes "<" and "+" becomes a
            // space. The result is sent without the escaping that the builders above apply to
            // names.
            var tempRichText = URLDecoder.decode(it.richText)
            var msg7 = Msg(3307858091L).apply {
                systemMsgInfo = SystemMsgInfo(richText = tempRichText)
            }
            IMDataRepository.sendMsg(msg7)
        }
    }
}
