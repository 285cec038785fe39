/*
 * Keeps one conversation's state keyed by the other user's uid: unread count, message counts,
 * timestamps, intimacy score and several flags. sessionUid is fixed by the constructor and has no
 * setter, and getRecieveUid returns the same value. Several flags are ints rather than booleans,
 * read through is-prefixed getters, so callers compare numbers instead of testing truth.
 */
package com.dorvarex.girgir.im.data.entity;

/**
 * 与一个用户的会话：对方 uid、未读数、是否官方会话（1 是）、亲密聊是否开着、特殊缘分标记。
 * 调用方把官方标记既当字段（isOfficial）也当方法（isOfficial()）读。
 */
public class Session {
    private long sessionUid;
    private int unreadCount;
    /**
     * Public and without a setter, so writers assign it directly; isOfficial() returns this same
     * int.
     */
    public int isOfficial;
    private boolean flipped;
    private int specialFate;
    private long specialFateLast;
    private boolean top;
    private int sendMsgNum;
    private int recieveMsgNum;
    private long updateTime;
    private long lastReadMessageTime;
    private long intimateScore;
    private boolean guard;

    public Session(long sessionUid) {
        this.sessionUid = sessionUid;
    }

    public long getSessionUid() { return sessionUid; }
    /** 发给的一方，即会话的对方 */
    public long getRecieveUid() { return sessionUid; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    /**
     * Returns the int as stored, so a check reads isOfficial() == 1 rather than a boolean test.
     */
    public int isOfficial() { return isOfficial; }
    public boolean isFlipped() { return flipped; }
    public void setFlipped(boolean flipped) { this.flipped = flipped; }
    /**
     * Returns an int flag, 0 until set.
     */
    public int isSpecialFate() { return specialFate; }
    public void setSpecialFate(int specialFate) { this.specialFate = specialFate; }
    /**
     * Despite the is prefix, this returns the stored long unchanged.
     */
    public long isSpecialFateLast() { return specialFateLast; }
    public void setSpecialFateLast(long specialFateLast) { this.specialFateLast = specialFateLast; }

    public boolean isTop() { return top; }
    public void setTop(boolean top) { this.top = top; }

    public int getSendMsgNum() { return sendMsgNum; }
    public void setSendMsgNum(int sendMsgNum) { this.sendMsgNum = sendMsgNum; }
    public int getRecieveMsgNum() { return recieveMsgNum; }
    public void setRecieveMsgNum(int recieveMsgNum) { this.recieveMsgNum = recieveMsgNum; }

    /** 最后一条消息的时间（毫秒） */
    public long getUpdateTime() { return updateTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public long getLastReadMessageTime() { return lastReadMessageTime; }
    public void setLastReadMessageTime(long lastReadMessageTime) { this.lastReadMessageTime = lastReadMessageTime; }
    public long getIntimateScore() { return intimateScore; }
    public void setIntimateScore(long intimateScore) { this.intimateScore = intimateScore; }
    /** 与对方有守护关系 */
    public boolean isGuard() { return guard; }
    public void setGuard(boolean guard) { this.guard = guard; }

    @Override
    public String toString() {
        // Logs the official flag as its raw int.
        return "Session(" + sessionUid + ", unread " + unreadCount + ", official " + isOfficial + ")";
    }
}
