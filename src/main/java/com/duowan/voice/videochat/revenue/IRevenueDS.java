package com.duowan.voice.videochat.revenue;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.girgir.proto.nano.GirgirLiveplay;
import cost.CostTypeData;

/**
 * The money side of a call: its cost type, live time, free time, the balance shown and the face-mask
 * unlock gift (in Java, as its callers read it both as properties and as getters).
 */
public interface IRevenueDS {
    @Nullable
    Integer getCurCostType();

    LiveData<Long> getStartLiveTimeData();

    long getFreeTime();

    int getExpireTime();

    LiveData<String> getMoneyData();

    LiveData<CostTypeData> getCostType();

    MutableLiveData<GirgirLiveplay.MaskedUnlockGift> getFaceMaskGiftData();
}
