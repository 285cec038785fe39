/*
 * Models one private-chat message: routing uids, send status, insert time and one nullable content
 * object per kind. Its type comes from getMsgType, which returns an explicit msgType if set and
 * otherwise picks the first non-null content field in a fixed order, falling back to TEXT.
 * toString reads that derived type, so setting a content field or msgType changes how the message
 * logs. Only targetUid is required at construction; every other field keeps its default until a
 * setter runs.
 */
package com.dorvarex.girgir.im.data.entity;

/**
 * 一条私聊消息：对方 uid（targetUid）、收发双方、状态、类型和各类型的内容（文字、系统提示）。
 * 类型由内容决定（系统提示、语音、图片、视频、动图、小游戏、家族邀请、亲密聊邀请，否则是 TEXT），除非设了 [msgType]（如列表头）。
 */
public class Msg {
    private long msgId;
    /**
     * Starts as an empty string rather than null.
     */
    private String uuid = "";
    /**
     * The other side of the chat, kept apart from senderUid and recieveUid, which both stay 0
     * until set.
     */
    private long targetUid;
    private long senderUid;
    private long recieveUid;
    private long insertTime;
    /**
     * Every new message starts at INIT until a setter moves it along.
     */
    private MsgStatus status = MsgStatus.INIT;
    private TextInfo textInfo;
    private SystemMsgInfo systemMsgInfo;
    private int imBizType;
    private boolean specialFateSend;
    private AudioInfo audioInfo;
    private ImageInfo imageInfo;
    private VideoInfo videoInfo;
    private DynamicImgInfo dynamicImgInfo;
    private boolean fromTopic;
    private boolean officialSend;
    /**
     * Null means the type is derived from content; any non-null value overrides that derivation.
     */
    private MsgType msgType;
    private com.dorvarex.girgir.im.data.entity.info.GuardInviteInfo guardInviteInfo;
    private FlippedInviteInfo flippedInviteInfo;
    private PaidVideoRecordData paidVideoRecordData;
    private com.dorvarex.girgir.im.data.entity.info.IMGameData imGameData;
    private com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfo imUserCallbackInfo;
    private boolean notPopUpForNoChatCard;
    private com.dorvarex.girgir.im.data.entity.info.GroupChatMsgInfo groupChatMsgInfo;

    /**
     * targetUid is the only value fixed at construction; msgId stays 0 until set.
     */
    public Msg(long targetUid) {
        this.targetUid = targetUid;
    }

    public MsgType getMsgType() {
        // An explicit type wins over content, so a message with imageInfo set and msgType
        // EMPTYHEADER reports EMPTYHEADER.
        if (msgType != null) return msgType;
        // Order matters because the first non-null field decides: a message with both audioInfo
        // and imageInfo reports AUDIO, and systemMsgInfo outranks every other content kind.
        if (systemMsgInfo != null) return MsgType.SYSTEM_MSG;
        if (audioInfo != null) return MsgType.AUDIO;
        if (imageInfo != null) return MsgType.IMAGE;
        if (videoInfo != null) return MsgType.VIDEO;
        if (dynamicImgInfo != null) return MsgType.DYNAMIC_IMG;
        if (imGameData != null) return MsgType.GAME;
        if (groupChatMsgInfo != null) return MsgType.FAMILY_INVITE;
        if (flippedInviteInfo != null) return MsgType.FLIPPED_INVITE;
        // textInfo, guardInviteInfo, paidVideoRecordData and imUserCallbackInfo are not checked,
        // so a message holding only those, or nothing at all, reports TEXT.
        return MsgType.TEXT;
    }

    /**
     * Passing null returns getMsgType to deriving the type from content.
     */
    public void setMsgType(MsgType msgType) { this.msgType = msgType; }

    public long getMsgId() { return msgId; }
    public void setMsgId(long msgId) { this.msgId = msgId; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public long getTargetUid() { return targetUid; }
    public void setTargetUid(long targetUid) { this.targetUid = targetUid; }
    public long getSenderUid() { return senderUid; }
    public void setSenderUid(long senderUid) { this.senderUid = senderUid; }
    public long getRecieveUid() { return recieveUid; }
    public void setRecieveUid(long recieveUid) { this.recieveUid = recieveUid; }
    public long getInsertTime() { return insertTime; }
    public void setInsertTime(long insertTime) { this.insertTime = insertTime; }
    public MsgStatus getStatus() { return status; }
    public void setStatus(MsgStatus status) { this.status = status; }
    public TextInfo getTextInfo() { return textInfo; }
    public void setTextInfo(TextInfo textInfo) { this.textInfo = textInfo; }
    public SystemMsgInfo getSystemMsgInfo() { return systemMsgInfo; }
    public void setSystemMsgInfo(SystemMsgInfo systemMsgInfo) { this.systemMsgInfo = systemMsgInfo; }
    public int getImBizType() { return imBizType; }
    public void setImBizType(int imBizType) { this.imBizType = imBizType; }
    public boolean getSpecialFateSend() { return specialFateSend; }
    public void setSpecialFateSend(boolean specialFateSend) { this.specialFateSend = specialFateSend; }
    public AudioInfo getAudioInfo() { return audioInfo; }
    public void setAudioInfo(AudioInfo audioInfo) { this.audioInfo = audioInfo; }
    public ImageInfo getImageInfo() { return imageInfo; }
    public void setImageInfo(ImageInfo imageInfo) { this.imageInfo = imageInfo; }
    public VideoInfo getVideoInfo() { return videoInfo; }
    public void setVideoInfo(VideoInfo videoInfo) { this.videoInfo = videoInfo; }
    public DynamicImgInfo getDynamicImgInfo() { return dynamicImgInfo; }
    public void setDynamicImgInfo(DynamicImgInfo dynamicImgInfo) { this.dynamicImgInfo = dynamicImgInfo; }
    public boolean getFromTopic() { return fromTopic; }
    /**
     * Reads the same field as getFromTopic.
     */
    public boolean isFromTopic() { return fromTopic; }
    public void setFromTopic(boolean fromTopic) { this.fromTopic = fromTopic; }
    public boolean getOfficialSend() { return officialSend; }
    public void setOfficialSend(boolean officialSend) { this.officialSend = officialSend; }

    public com.dorvarex.girgir.im.data.entity.info.GuardInviteInfo getGuardInviteInfo() { return guardInviteInfo; }
    public void setGuardInviteInfo(com.dorvarex.girgir.im.data.entity.info.GuardInviteInfo guardInviteInfo) { this.guardInviteInfo = guardInviteInfo; }
    public FlippedInviteInfo getFlippedInviteInfo() { return flippedInviteInfo; }
    public void setFlippedInviteInfo(FlippedInviteInfo flippedInviteInfo) { this.flippedInviteInfo = flippedInviteInfo; }
    public PaidVideoRecordData getPaidVideoRecordData() { return paidVideoRecordData; }
    public void setPaidVideoRecordData(PaidVideoRecordData paidVideoRecordData) { this.paidVideoRecordData = paidVideoRecordData; }

    public com.dorvarex.girgir.im.data.entity.info.IMGameData getImGameData() { return imGameData; }
    public void setImGameData(com.dorvarex.girgir.im.data.entity.info.IMGameData imGameData) { this.imGameData = imGameData; }
    public com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfo getImUserCallbackInfo() { return imUserCallbackInfo; }
    public void setImUserCallbackInfo(com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfo imUserCallbackInfo) { this.imUserCallbackInfo = imUserCallbackInfo; }
    public boolean getNotPopUpForNoChatCard() { return notPopUpForNoChatCard; }
    public void setNotPopUpForNoChatCard(boolean notPopUpForNoChatCard) { this.notPopUpForNoChatCard = notPopUpForNoChatCard; }

    public com.dorvarex.girgir.im.data.entity.info.GroupChatMsgInfo getGroupChatMsgInfo() { return groupChatMsgInfo; }
    public void setGroupChatMsgInfo(com.dorvarex.girgir.im.data.entity.info.GroupChatMsgInfo groupChatMsgInfo) { this.groupChatMsgInfo = groupChatMsgInfo; }

    @Override
    public String toString() {
        // Uses the derived type and the raw sender and receiver uids, not targetUid.
        return "Msg(" + msgId + ", " + getMsgType() + ", " + senderUid + "->" + recieveUid + ", " + status + ")";
    }
}
