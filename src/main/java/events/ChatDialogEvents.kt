/*
 * Declares four marker event classes that carry no data.
 */
package events

/** 私聊页的弹窗请求：亲密度说明、亲密等级、邀请守护、名片 */
class IntimacyDialogEvent

class IntimacyLevelEvent

class InviteGuardEvent

class OpenCardEvent
