/*
 * Holds one user's profile as shown in chat: uid, nickname, avatar, gender, type, status,
 * privilege decorations and VIP level. String fields start empty rather than null and numeric
 * fields start at 0, so a freshly built User renders blank until filled. vipLevelInfo is the only
 * field left null by default.
 */
package com.dorvarex.girgir.im.data.entity;

/**
 * 私聊里的一个用户（对方或自己）：资料取自用户服务，CP 头像框和气泡随特权更新。
 * userType 2 是官方/系统用户。
 */
public class User {
    private long uid;
    private String nickname = "";
    private String avatarUrl = "";
    private int gender;
    private int userType;
    private int userStatus;
    private String privilegeAvatar = "";
    private String privilegeBubble = "";
    /**
     * Null until setVipLevelInfo runs, so readers must handle its absence.
     */
    private com.girgir.proto.nano.GirgirVip.VipLevelInfo vipLevelInfo;

    /**
     * uid comes from the constructor, but setUid can still change it later.
     */
    public User(long uid) {
        this.uid = uid;
    }

    public long getUid() { return uid; }
    public void setUid(long uid) { this.uid = uid; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public int getUserType() { return userType; }
    public void setUserType(int userType) { this.userType = userType; }
    public int getUserStatus() { return userStatus; }
    public void setUserStatus(int userStatus) { this.userStatus = userStatus; }
    public String getPrivilegeAvatar() { return privilegeAvatar; }
    public void setPrivilegeAvatar(String privilegeAvatar) { this.privilegeAvatar = privilegeAvatar; }
    public String getPrivilegeBubble() { return privilegeBubble; }
    public void setPrivilegeBubble(String privilegeBubble) { this.privilegeBubble = privilegeBubble; }

    public com.girgir.proto.nano.GirgirVip.VipLevelInfo getVipLevelInfo() { return vipLevelInfo; }
    public void setVipLevelInfo(com.girgir.proto.nano.GirgirVip.VipLevelInfo vipLevelInfo) { this.vipLevelInfo = vipLevelInfo; }

    @Override
    public String toString() {
        // Logs only uid, nickname and userType.
        return "User(" + uid + ", " + nickname + ", type " + userType + ")";
    }
}
