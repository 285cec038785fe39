package com.duowan.voice.videochat.link;

import android.view.ViewGroup;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.duowan.voice.videochat.api.LinkStatus;
import com.thunder.livesdk.IThunderMediaExtraInfoCallback;
import java.nio.ByteBuffer;

/**
 * The current call's link as the call's other data sources see it (the link data sources are registered
 * under this). In Java, as its callers read its getters both as calls and as properties.
 */
public interface ILinkDS {
    LiveData<LinkStatus> getLinkStatusLiveData();

    LiveData<Boolean> getTargetUserCameraOpenData();

    /** The intimacy with the peer. */
    LiveData<Long> getUserIntimacyData();

    boolean isIncome();

    boolean isPayer();

    long getLinkConnectId();

    /** The peer's video goes into [container]. */
    void addRemoteVideoStream(ViewGroup container);

    void refuseInvite();

    void cancelInvite(boolean byUser);

    /** Whether the call was ever connected. */
    boolean hasConnected();

    /** The uid of the side that rang. */
    long currentInviterUid();

    void reportLinkViolation(int type);

    /** Sends [data] along the own media stream to the peer; 0 when sent. */
    int sendMediaExtraInfo(ByteBuffer data, int size);

    void setMediaExtraInfoCallback(IThunderMediaExtraInfoCallback callback);

    /** The face-mask mode's guide text while the call rings (empty: the default). */
    MutableLiveData<String> getFaceMaskPreStartTips();
}
