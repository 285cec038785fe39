package com.dorvarex.girgir.im.data.entity;

/**
 * 一条私聊消息：对方 uid（targetUid）、收发双方、状态、类型和各类型的内容（文字、系统提示）。
 * 类型由内容决定：有系统提示的是 SYSTEM_MSG，否则是 TEXT。
 */
public class Msg {
    private long msgId;
    private String uuid = "";
    private long targetUid;
    private long senderUid;
    private long recieveUid;
    private long insertTime;
    private MsgStatus status = MsgStatus.INIT;
    private TextInfo textInfo;
    private SystemMsgInfo systemMsgInfo;
    private int imBizType;
    private boolean specialFateSend;

    public Msg(long targetUid) {
        this.targetUid = targetUid;
    }

    public MsgType getMsgType() {
        return systemMsgInfo != null ? MsgType.SYSTEM_MSG : MsgType.TEXT;
    }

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

    @Override
    public String toString() {
        return "Msg(" + msgId + ", " + getMsgType() + ", " + senderUid + "->" + recieveUid + ", " + status + ")";
    }
}
