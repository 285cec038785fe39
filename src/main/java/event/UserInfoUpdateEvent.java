package event;

/** The profile of [uid] changed on the server; its pages load it again. */
public class UserInfoUpdateEvent {
    private final long uid;

    public UserInfoUpdateEvent(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }
}
