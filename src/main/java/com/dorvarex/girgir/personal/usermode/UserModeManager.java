/*
 * Keeps the current account's youth-mode state and decides whether the youth-mode entry dialog
 * should be offered. Changes to the mode go to the server through UserRepository.saveYouthMode.
 * The in-memory YouthMode and its LiveData are replaced only after the server reports success.
 * Dialog preferences (UserMode) are stored as JSON in CacheManager under a per-uid key and are
 * reloaded lazily by getTeenagerConfig, together with the remote TeenagerConfig. A logout resets
 * everything to a closed mode.
 */
package com.dorvarex.girgir.personal.usermode;

import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.duowan.voice.videochat.api.IVideoChatService;
import com.girgir.proto.nano.GirgirUser;
import com.dorvarex.girgir.commonresource.callback.IDataCallback;
import com.dorvarex.girgir.framework.appconfig.AppConfigKey;
import com.dorvarex.girgir.framework.appconfig.AppConfigV2;
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData;
import com.dorvarex.girgir.personal.api.IPersonalService;
import com.dorvarex.girgir.profile.api.IUserService;
import com.dorvarex.girgir.repository.UserRepository;
import com.google.gson.Gson;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tv.athena.annotation.MessageBinding;
import tv.athena.core.sly.Sly;
import tv.athena.util.FP;
import tv.athena.util.encode.ufdc5_2;

import service.ServiceLocator;

import cache.CacheManager;
import account.AccountManager;
import teenager.TeenagerModeState;
import event.LogoutEvent;

import log.Logger;

/**
 * 青少年模式管理类
 */
public final class UserModeManager {
    public static final String TAG = "UserModeManager";
    /**
     * volatile is needed so the double-checked locking in getInstance never publishes a partly
     * constructed instance.
     */
    public volatile static UserModeManager instance;

    public static int closedStatus;
    public static int openStatus = 1;
    public GirgirUser.YouthMode teenagerMode = new GirgirUser.YouthMode();
    /**
     * The LiveData starts with the same object as teenagerMode. Afterwards updateTeenagerMode
     * keeps the two in step.
     */
    public SafeLiveData<GirgirUser.YouthMode> teenagerModeLiveData = new SafeLiveData<>(teenagerMode);
    public UserMode userMode = new UserMode();
    public Gson gson = new Gson();

    public SafeLiveData<TeenagerModeState> modeDialogLiveData = new SafeLiveData<>();
    public TeenagerConfig teenagerConfig = null;
    /**
     * Holds the cache key of the last userMode load, so getTeenagerConfig can tell that the uid
     * has changed.
     */
    private String userModeKey = null;

    public UserModeManager() {
        // Hands this instance to Sly at construction, so every instance takes part in Sly
        // messaging from the start.
        Sly.滑.卵(this);
    }

    public static UserModeManager getInstance() {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, and the
        // second check inside the lock stops two threads from each creating an instance.
        if (instance == null) {
            synchronized (UserModeManager.class) {
                if (instance == null) {
                    instance = new UserModeManager();
                }
            }
        }
        return instance;
    }

    @MessageBinding
    public void onLogoutSuccess(LogoutEvent logoutEvent) {
        Logger.info(TAG, "onLogoutSuccess");
        resetUserMode();
    }

    public boolean isTeenagerMode(@Nullable GirgirUser.YouthMode mode) {
        // A null mode, or any status other than openStatus, counts as off.
        return mode != null && mode.status == openStatus;
    }

    public boolean hasPassword() {
        return !FP.滑(teenagerMode.password);
    }

    public boolean isTeenagerModeOn() {
        return isTeenagerMode(teenagerMode);
    }

    public LiveData<GirgirUser.YouthMode> getTeenagerModeLiveData() {
        return teenagerModeLiveData;
    }

    public boolean checkPassword(String password) {
        // The stored password is already the ufdc5_2.ﴦ form of what the user typed, as written by
        // openTeenagerMode, so the candidate goes through the same function before the comparison.
        return teenagerMode.password.equals(ufdc5_2.ﴦ(password));
    }

    public boolean isTeenagerConfigNeverShow() {
        // May reload userMode from the cache as a side effect, through getTeenagerConfig.
        return getTeenagerConfig().neverShowCheck;
    }

    public void observeTeenagerMode(LifecycleOwner owner, Observer<TeenagerModeState> observer) {
        Logger.info(TAG, "observerTeenagerMode");
        // Removing this owner's observers first means that repeated calls leave only the latest
        // observer for that owner.
        modeDialogLiveData.removeObservers(owner);
        modeDialogLiveData.observe(owner, observer);
    }

    public void removeTeenagerModeObserver(LifecycleOwner owner) {
        modeDialogLiveData.removeObservers(owner);
    }

    /**
     * The password is transformed before it leaves the device. Local state changes only in
     * onDataLoaded, so a failed save leaves the current mode untouched. result may be null.
     */
    public void openTeenagerMode(final String originPassword, final IDataCallback<Boolean> result) {
        final GirgirUser.YouthMode mode = new GirgirUser.YouthMode();
        mode.status = openStatus;
        mode.password = ufdc5_2.ﴦ(originPassword);
        UserRepository.INSTANCE.saveYouthMode(mode, new IDataCallback<GirgirUser.SaveYouthModeResp>() {
            @Override
            public void onDataLoaded(@Nullable GirgirUser.SaveYouthModeResp data) {
                Logger.info(TAG,"saveTeenagerInfoToServer success");
                updateTeenagerMode(mode);
                if(result != null){
                    result.onDataLoaded(true);
                }
            }

            @Override
            public void onDataNotAvailable(int errorCode, @NotNull String desc) {
                Logger.info(TAG,"saveTeenagerInfoToServer fail,errorCode:" + errorCode +",desc:" + desc);
                if(result != null){
                    result.onDataNotAvailable(errorCode,desc);
                }
            }
        });
    }

    public void closeTeenagerMode(final IDataCallback<Boolean> result){
        final GirgirUser.YouthMode mode = createClosedMode();
        UserRepository.INSTANCE.saveYouthMode(mode, new IDataCallback<GirgirUser.SaveYouthModeResp>() {
            @Override
            public void onDataLoaded(@Nullable GirgirUser.SaveYouthModeResp data) {
                Logger.info(TAG,"saveTeenagerInfoToServer success");
                // A fresh closed mode is passed here, so local state holds its own object rather
                // than the one that was sent to the server.
                updateTeenagerMode(createClosedMode());
                if(result != null){
                    result.onDataLoaded(true);
                }
            }

            @Override
            public void onDataNotAvailable(int errorCode, @NotNull String desc) {
                Logger.info(TAG,"saveTeenagerInfoToServer fail,errorCode:" + errorCode +",desc:" + desc);
                if(result != null){
                    result.onDataNotAvailable(errorCode,desc);
                }
            }
        });
    }

    public void saveTeenagerInfo(final IDataCallback<Boolean> result) {
        final GirgirUser.YouthMode mode = new GirgirUser.YouthMode();
        mode.status = openStatus;
        // Reuses the stored password, which is already transformed, so it is not passed through
        // ufdc5_2.ﴦ a second time.
        mode.password = this.teenagerMode.password;
        UserRepository.INSTANCE.saveYouthMode(mode, new IDataCallback<GirgirUser.SaveYouthModeResp>() {
            @Override
            public void onDataLoaded(@Nullable GirgirUser.SaveYouthModeResp data) {
                Logger.info(TAG,"saveTeenagerInfoToServer success");
                updateTeenagerMode(mode);
                if(result != null){
                    result.onDataLoaded(true);
                }
            }

            @Override
            public void onDataNotAvailable(int errorCode, @NotNull String desc) {
                Logger.info(TAG,"saveTeenagerInfoToServer fail,errorCode:" + errorCode +",desc:" + desc);
                if(result != null){
                    result.onDataNotAvailable(errorCode,desc);
                }
            }
        });
    }

    public void restoreTeenagerModeInfo(GirgirUser.YouthMode mode) {
        // Mutates the caller's object: a closed mode loses its password before it is stored.
        if (mode.status == closedStatus) {
            mode.password = "";
        }
        updateTeenagerMode(mode);
        Logger.info(TAG, "restoreTeenagerModeInfo,mode:" + teenagerMode.status);
        // needShowEntryDialog runs after the update, so its status check sees the restored mode.
        // An open mode therefore always reports that no dialog is needed.
        modeDialogLiveData.setValue(new TeenagerModeState(this.teenagerMode.status == openStatus,needShowEntryDialog()));
    }

    public final void resetUserMode(){
        // The dialog preferences are reset in memory only. saveUserMode is not called, so the
        // cache entry for the uid is left as it was.
        modeDialogLiveData.setValue(null);
        userMode.needShowEntryDialog = true;
        userMode.lastShowEntryDialogTime = 0L;
        updateTeenagerMode(createClosedMode());
    }

    public void setNeedShowEntryDialog(boolean needShowEntryDialog) {
        // Each setter writes the whole userMode to the cache immediately.
        userMode.needShowEntryDialog = needShowEntryDialog;
        saveUserMode();
    }

    public void setLastShowEntryDialogTime(long lastShowEntryDialogTime) {
        userMode.lastShowEntryDialogTime = lastShowEntryDialogTime;
        saveUserMode();
    }

    public final void saveUserMode(){
        String userModeJson = gson.toJson(userMode);
        // For example, uid 42 gives the key "prefix_user_mode_42". This is the same key format
        // that getTeenagerConfig reads.
        CacheManager.getInstance().putString("prefix_user_mode_" + AccountManager.getUid(), userModeJson);
    }

    public final TeenagerConfig getTeenagerConfig(){
        // userMode is reloaded from the cache while teenagerConfig is still null or the account
        // has changed. An empty cache entry keeps the current userMode.
        String key = "prefix_user_mode_" + AccountManager.getUid();
        if(teenagerConfig == null || !key.equals(userModeKey)){
            userModeKey = key;
            String userModeJson = CacheManager.getInstance().getString(key,"");
            if(!TextUtils.isEmpty(userModeJson)){
                userMode = gson.fromJson(userModeJson,UserMode.class);
            }
            // The remote config is fetched only when a reload happens. Later calls for the same
            // uid return the object already held, even if the app config has changed since.
            teenagerConfig = AppConfigV2.Companion.getConfig(AppConfigKey.TEENAGER_CONFIG,TeenagerConfig.class);
        }
        return teenagerConfig;
    }

    public final boolean needShowEntryDialog(){
        // Building this log line already calls getTeenagerConfig, hasShowEntryDialogToday and
        // enableForNewUserFirstDay, so each of them runs every time, whatever the result.
        Logger.info(TAG,"needShowEntryDialog mTeenagerModeInfo" + teenagerMode.toString()
                +" mTeenagerConfig" + getTeenagerConfig().toString() + " userMode" + userMode.toString()
                + " hasShowEntryDialogToday" + hasShowEntryDialogToday() + " enableForNewUserFirstDay"
                + enableForNewUserFirstDay());
        // All five conditions must hold. For example, status closed, tip dialog enabled,
        // needShowEntryDialog true, last shown yesterday and a user who is not new gives true.
        // Showing it once today, or the user turning it off, gives false.
        return teenagerMode.status == closedStatus && getTeenagerConfig().enableTeenagerTipDialog
                && userMode.needShowEntryDialog && !hasShowEntryDialogToday() && enableForNewUserFirstDay();
    }

    public final boolean hasShowEntryDialogToday(){
        // Compares calendar year, month and day in the default time zone. The initial value 0
        // falls in 1970, so it never counts as today.
        Calendar today = Calendar.getInstance();
        Calendar showTime = Calendar.getInstance();
        showTime.setTimeInMillis(userMode.lastShowEntryDialogTime);
        return today.get(Calendar.YEAR) == showTime.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == showTime.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == showTime.get(Calendar.DAY_OF_MONTH);
    }

    public final boolean enableForNewUserFirstDay(){
        // Returns false only when the user is new and the config disallows the dialog on the first
        // day. A missing service or missing current user info counts as not new.
        boolean newUserShowFirstDay = getTeenagerConfig().newUserShowFirstDay;
        ServiceLocator.ServiceFinder serviceFinder = ServiceLocator.finder;
        IPersonalService iPersonalService = serviceFinder.getService(IPersonalService.class);
        IUserService iUserService = serviceFinder.getService(IUserService.class);
        boolean isNewUser = false;
        if(iPersonalService != null && iUserService != null && iUserService.getCurrentUserInfo() != null){
            isNewUser = iPersonalService.isNewUser(iUserService.getCurrentUserInfo());
        }
        if(isNewUser && (newUserShowFirstDay == false)){
            Logger.info(TAG,"first day no show");
            return false;
        }
        return true;
    }

    public final GirgirUser.YouthMode createClosedMode(){
        // A new object on each call, so callers never share or alias one closed-mode instance.
        GirgirUser.YouthMode emptyMode = new GirgirUser.YouthMode();
        emptyMode.status = closedStatus;
        emptyMode.password = "";
        return emptyMode;
    }

    public final void updateTeenagerMode(GirgirUser.YouthMode mode) {
        Logger.info(TAG, "update teenager mode: " + mode.status);
        // teenagerMode changes at once, but postValue delivers to LiveData observers later, so
        // observers can briefly lag behind isTeenagerModeOn.
        teenagerMode = mode;
        teenagerModeLiveData.postValue(mode);
        if (mode.status == openStatus) {
            // Switching the mode on makes the user leave any current video-chat room.
            ServiceLocator.finder.getService(IVideoChatService.class).leaveCurrentRoom();
        }
    }

    /**
     * Persisted with Gson under the per-uid cache key. Field names are the JSON keys, so renaming
     * a field stops existing cached values from being read back.
     */
    public static class UserMode{
        public long lastShowEntryDialogTime;
        /**
         * Defaults to true. Because UserMode has a no-arg constructor, Gson keeps this default
         * when the cached JSON lacks the field.
         */
        public boolean needShowEntryDialog = true;

        @Override
        public String toString() {
            return "UserMode{" +
                    "lastShowEntryDialogTime=" + lastShowEntryDialogTime +
                    ", isNeedShowEntryDialog=" + needShowEntryDialog +
                    '}';
        }
    }

    /**
     * enableTeenagerTipDialog and newUserShowFirstDay gate needShowEntryDialog, while
     * neverShowCheck is only returned by isTeenagerConfigNeverShow.
     */
    public static class TeenagerConfig{
        public boolean enableTeenagerTipDialog = true;
        public boolean neverShowCheck = true;
        public boolean newUserShowFirstDay = false;

        @Override
        public String toString() {
            return "TeenagerConfig{" +
                    "enableTeenagerTipDialog=" + enableTeenagerTipDialog +
                    ", neverShowCheck=" + neverShowCheck +
                    ", newUserShowFirstDay=" + newUserShowFirstDay +
                    '}';
        }
    }

}
