/*
 * Keeps the in-memory AR sticker list for the current account. It loads the list through dataImpl,
 * checks each sticker's local zip and unpacked pack inside a CoroutinesTask, and publishes the
 * sorted list to stickersLiveData. A bound SelectorListener hears about the chosen sticker through
 * onSelected, and the chosen name is saved in CacheManager under a key prefixed with the account
 * uid, so recoverLastSticker can restore it. Download progress is stored on each
 * BeautyFileWrapper's fileState and pushed through selectedLiveData. When the uid differs from
 * lastUid, prepareData, which bindSelector runs first, wipes all lists before deciding whether to
 * load.
 */
package com.dorvarex.girgir.videobeauty.repository;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorvarex.girgir.framework.viewmodel.SafeLiveData;
import com.dorvarex.girgir.videobeauty.bean.BeautyFileWrapper;
import com.dorvarex.girgir.videobeauty.utils.LogUtil;
import com.dorvarex.girgir.videobeauty.utils.StickerConverter;
import com.dorvarex.girgir.videobeauty.utils.StickerPackChecker;
import com.dorvarex.girgir.videobeauty.utils.StickerPathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import log.Logger;
import tv.athena.live.component.videoeffect.render.EffectRender;
import tv.athena.util.encode.ufdc5_2;
import tv.athena.util.taskexecutor.CoroutinesTask;

import account.AccountManager;
import cache.CacheManager;
import comparator.StickerComparator;
import sticker.ArSticker;
import sticker.SelectorListener;

/**
 * AR贴图数据处理类
 */
public class ArStickerDataManager extends BeautyDataManager {
    /**
     * Static and shared by every instance, but rebuilt each time the constructor runs;
     * initStickerData puts it at index 0 of stickers before any server data arrives.
     */
    public static BeautyFileWrapper defaultSticker;
    /**
     * Uid of the account the current lists belong to; set when loading starts and on each
     * updateArStickerUse, and compared in prepareData to drop another account's data.
     */
    public long lastUid;
    public static ArStickerDataManager instance;
    /**
     * Starts each load with defaultSticker, then gains verified server results and extra stickers,
     * and is re-sorted by StickerComparator after each merge.
     */
    public final ArrayList<BeautyFileWrapper> stickers = new ArrayList<>();
    /**
     * Set by initStickerData and cleared only when the load callback ends: on an empty result, on
     * an error, or at the end of mergeLoadedStickers.
     */
    public boolean dataLoading;//数据正在加载
    /**
     * Filled by publishStickers; prepareData treats a null or empty value as not loaded yet.
     */
    public final MediatorLiveData<ArrayList<BeautyFileWrapper>> stickersLiveData = new MediatorLiveData<>();
    /**
     * Carries the sticker whose download state just changed, or null after clearStickers.
     */
    public final SafeLiveData<BeautyFileWrapper> selectedLiveData = new SafeLiveData<>();
    /**
     * Stickers given through addExtraSticker; publishStickers merges them into stickers and
     * removeExtraStickers takes them out again.
     */
    public final List<BeautyFileWrapper> extraStickers = new ArrayList<>();
    public final VideoEffectDataImpl dataImpl = new VideoEffectDataImpl();
    public EffectRender effectRender = null;//特效渲染器
    /**
     * Set by bindSelector; while it or its callback is null, no onSelected calls happen and
     * updateArStickerUse saves no chosen name.
     */
    public LifecycleCallbackWrapper<SelectorListener> selectorCallback;
    public BeautyFileWrapper chosenSticker;

    /**
     * Each new instance resets the static defaultSticker.
     */
    public ArStickerDataManager() {
        initDefaultSticker();
    }

    /**
     * Marked DONE locally, so it is never downloaded; its path is the pack path for its own name.
     */
    public static void initDefaultSticker() {
        //[默认贴纸articker]加入本地数据, 不需要从服务器加载
        defaultSticker = new BeautyFileWrapper();
        defaultSticker.id = -1000;
        defaultSticker.name = "default_sticker";
        defaultSticker.fileState = BeautyFileWrapper.FileState.DONE;
        defaultSticker.beautyFilePath = StickerPathUtil.getPackPath(defaultSticker.name);
    }

    /**
     * The second null test inside the class lock stops a thread that waited on the lock from
     * creating a second instance.
     */
    public static ArStickerDataManager getInstance() {
        if (instance == null) {
            synchronized (ArStickerDataManager.class) {
                if (instance == null) {
                    instance = new ArStickerDataManager();
                }
            }
        }
        return instance;
    }

    public String getLolitaFilterPath() {
        // For example, a pack path of "/x/default_sticker" gives
        // "/x/default_sticker/lolita.filter".
        return getDefaultSticker().beautyFilePath + "/lolita.filter";
    }

    public BeautyFileWrapper getChosenSticker() {
        return chosenSticker;
    }

    public void setChosenSticker(BeautyFileWrapper chosenSticker) {
        this.chosenSticker = chosenSticker;
    }

    public boolean isValidSticker(BeautyFileWrapper sticker) {
        // Only the name is checked, because the name keys the zip and pack paths and the saved
        // selection.
        return sticker != null && !TextUtils.isEmpty(sticker.name);
    }

    public MutableLiveData<ArrayList<BeautyFileWrapper>> getStickersLiveData() {
        return stickersLiveData;
    }

    public SafeLiveData<BeautyFileWrapper> getSelectedLiveData() {
        return selectedLiveData;
    }

    public BeautyFileWrapper getDefaultSticker() {
        return defaultSticker;
    }

    public void unbindSelector() {
        LogUtil.info("StickerDataManager", "unBindBeautySelector");
        selectorCallback = null;
    }

    /**
     * Picks the first sticker with this name; an empty name or no match leaves chosenSticker as it
     * was, and a null name throws at isEmpty.
     */
    public final void selectStickerByName(String name) {
        if (name.isEmpty()) {
            return;
        }
        for (int i = 0; i < stickers.size(); i += 1) {
            if (name.equals(stickers.get(i).name)) {
                chosenSticker = stickers.get(i);
                break;
            }
        }
    }

    public void bindSelector(LifecycleCallbackWrapper<SelectorListener> wrapper) {
        LogUtil.info("StickerDataManager", "bindBeautySelector");
        // Runs first so another account's data is cleared, and a load is started, before the
        // listener is stored.
        prepareData();
        selectorCallback = wrapper;
        if (selectorCallback != null && selectorCallback.getCallback() != null) {
            // If the name has no match, any earlier chosenSticker is still the one reported below.
            selectStickerByName(selectorCallback.getCallback().getLastShowStickerName());
            if (isValidSticker(chosenSticker)) {
                LogUtil.info("StickerDataManager", "Notify.onSelected: " + chosenSticker.name);
                selectorCallback.getCallback().onSelected(StickerConverter.converter.toArSticker(chosenSticker));
            }
        }
    }

    //准备数据和显示
    public void prepareData() {
        // A different uid wipes lists, selection and extra stickers before the load check below.
        if (AccountManager.getUid() != lastUid) {
            clearStickers();//移除以前登陆用户的数据
        }
        // Loads only when nothing is published and no load is running, so repeated calls during a
        // load start just one.
        if (stickersLiveData.getValue() == null || stickersLiveData.getValue().size() == 0) {
            if (!dataLoading)
                initStickerData();
        }
    }

    public final BeautyFileWrapper getLastSticker() {
        // The key is the uid followed by "pref_last_sticker"; uid 42 gives "42pref_last_sticker".
        String name = CacheManager.getInstance().getString(AccountManager.getUid() + "pref_last_sticker", "");
        if (!TextUtils.isEmpty(name)) {
            for (BeautyFileWrapper sticker : stickers) {
                if (name.equals(sticker.name)) {
                    // The first name match decides: if it is not DONE, null is returned without
                    // searching further.
                    if (sticker.fileState == BeautyFileWrapper.FileState.DONE) {
                        return sticker;
                    }
                    break;
                }
            }
        }
        return null;
    }

    //下载贴图
    public void downloadArSticker(BeautyFileWrapper sticker) {
        // A null sticker or empty url is still posted, so observers see the attempt end.
        if (sticker == null || TextUtils.isEmpty(sticker.url)) {
            LogUtil.info("StickerDataManager", "downloadArSticker, but null params");
            selectedLiveData.setValue(sticker);
            return;
        }
        sticker.fileState = BeautyFileWrapper.FileState.DOWNLAODING;
        selectedLiveData.setValue(sticker);
        // Set before the download so the success handler in downloadStickerFile applies the file
        // only if no other sticker has been chosen meanwhile.
        chosenSticker = sticker;
        downloadStickerFile(sticker);
    }

    //初始化贴纸数据
    public final void initStickerData() {
        LogUtil.info("StickerDataManager", "initStickerData");
        // Records the uid that the data loaded below belongs to.
        lastUid = AccountManager.getUid();

        dataLoading = true;
        // Both lists are emptied and the default sticker is placed first, so a usable list exists
        // even if the server load fails.
        extraStickers.clear();
        stickers.clear();
        stickers.add(0, defaultSticker);
        //默认贴纸永远在首位
        updateArStickerUse(defaultSticker, false);

        // An empty or failed result publishes only the default sticker plus any extras; a
        // non-empty one goes to verification, and dataLoading stays true until the merge ends.
        dataImpl.getData(new IDataCallback<List<BeautyFileWrapper>>() {
            @Override
            public void onDataLoaded(List<BeautyFileWrapper> result) {
                if (result == null || result.size() == 0) {
                    dataLoading = false;
                    LogUtil.info("StickerDataManager", "onDataLoaded is empty");
                    publishStickers();
                } else {
                    startVerifyStickers(result);
                }
            }

            @Override
            public void onDataNotAvailable(int errorCode, @NotNull String desc) {
                LogUtil.info("StickerDataManager", "onDataLoaded is error=" + desc);
                dataLoading = false;
                publishStickers();
            }
        });
    }

    /**
     * Runs the same download as downloadStickerFile but only updates fileState; selectedLiveData
     * and chosenSticker are not touched.
     */
    public void downloadStickerSilently(BeautyFileWrapper sticker) {
        downloadFile(sticker, StickerPathUtil.getZipPath(sticker.name),
                StickerPathUtil.getPackPath(sticker.name),
                1,
                StickerPathUtil.getStickerDir(),
                StickerPathUtil.getDownloadPath(sticker.name),
                new BeautyDataManager.Companion.Callback() {
                    @Override
                    public void onSuccess(@NonNull BeautyFileWrapper result) {
                        sticker.fileState = BeautyFileWrapper.FileState.DONE;
                    }

                    @Override
                    public void onError() {
                        sticker.fileState = BeautyFileWrapper.FileState.NONE;
                    }
                });
    }

    public void addExtraSticker(BeautyFileWrapper sticker, boolean testItem) {
        if (sticker == null) {
            Logger.warn("StickerDataManager", "addExtraStickers with null sticker, ignored.");
            return;
        }
        // Stored before verification so that publishStickers, run after verification, merges it
        // into stickers.
        extraStickers.add(sticker);

        startVerifyStickerFile(sticker);
    }

    /**
     * Linear scan that returns the first sticker with this id, or null.
     */
    public final BeautyFileWrapper findStickerById(int id) {
        for (BeautyFileWrapper sticker : stickers) {
            if (sticker.id == id) {
                return sticker;
            }
        }
        return null;
    }

    //回显已经选择的贴纸
    public final void recoverLastSticker() {
        // Acts only when a listener is bound and its recoverLastEnable allows recovery.
        if (selectorCallback == null || selectorCallback.getCallback() == null) {
            return;
        }
        boolean recoverLastSticker = selectorCallback.getCallback().recoverLastEnable();
        if (!recoverLastSticker) {
            return;
        }
        BeautyFileWrapper prevSticker = null;
        if (recoverLastSticker) {
            prevSticker = getLastSticker();
        }
        LogUtil.info("StickerDataManager", "recoverLastSticker: " + prevSticker);
        // Reached when the saved name is empty, unknown or not DONE; the listener then picks from
        // the converted list and its pick is mapped back by id.
        if (!isValidSticker(prevSticker)) {
            List<ArSticker> convert = StickerConverter.converter.toArStickerList(stickers);
            ArSticker retSticker = selectorCallback.getCallback().findDefault(convert);
            if (retSticker != null) {
                prevSticker = findStickerById(retSticker.getId());
            }
            LogUtil.info("StickerDataManager", "findDefaultSticker: " + prevSticker);
        }
        // A sticker that is already downloaded is applied and saved now; otherwise its download
        // starts, and downloadStickerFile applies it on success.
        if (isValidSticker(prevSticker)) {
            if (prevSticker.isValid()) {//已经下载完成
                LogUtil.info("StickerDataManager", "Preload sticker has exist-> " + prevSticker.name);
                updateArStickerUse(prevSticker, true);
            } else {//下载贴纸
                LogUtil.info("StickerDataManager", "Preload sticker start download-> " + prevSticker.name);
                downloadArSticker(prevSticker);
            }
        } else {
            LogUtil.info("StickerDataManager", "Not found preload sticker!!!");
        }
    }

    public void resetChosenSticker() {
        // The log shows "null" for both fields when nothing was chosen.
        String id = (chosenSticker == null) ? "null" : String.valueOf(chosenSticker.id);
        String name = (chosenSticker == null) ? "null" : String.valueOf(chosenSticker.name);
        Logger.warn("StickerDataManager", String.format("empty chosen mChosenSticker: id=%s, name=%s", id, name));
        // With restore true, the saved name for this uid is updated or cleared depending on
        // whether defaultSticker is valid.
        updateArStickerUse(defaultSticker, true);
    }

    public void removeExtraStickers() {
        // removeAll matches with equals; clearing extraStickers afterwards stops publishStickers
        // from adding them back.
        stickers.removeAll(extraStickers);
        extraStickers.clear();
    }

    public final void publishStickers() {
        //把附加item添加到UI中, 并重新排序
        for (BeautyFileWrapper sticker : extraStickers) {
            // The contains check keeps an extra sticker from being added twice when publish runs
            // again; each addition triggers a re-sort.
            if (!stickers.contains(sticker)) {
                stickers.add(sticker);
                Collections.sort(stickers, new StickerComparator());
            }
        }
        SafeLiveData.safeSetValue(stickersLiveData, stickers);
    }

    public final void startVerifyStickers(List<BeautyFileWrapper> result) {
        LogUtil.info("StickerDataManager", "checkLocalArStickerFiles");
        // verifyStickerList does the file checks as the task body, and mergeLoadedStickers
        // receives its Unit result afterwards.
        new CoroutinesTask<>((scope) -> verifyStickerList(result, scope))
                .器(CoroutinesTask.ﵔ)
                .句(unit -> mergeLoadedStickers(result, unit))
                .ﯠ();
    }

    public final void startVerifyStickerFile(BeautyFileWrapper sticker) {
        LogUtil.info("StickerDataManager", "checkLocalArStickerFiles");
        // Same pattern for one extra sticker, followed by refreshAfterVerify.
        new CoroutinesTask<>((scope) -> verifyStickerFile(sticker, scope))
                .器(CoroutinesTask.ﵔ)
                .句(unit -> refreshAfterVerify(unit))
                .ﯠ();
    }

    @Nullable
    private Unit mergeLoadedStickers(List<BeautyFileWrapper> result, Unit unit) {
        // Verified results are appended after the default sticker, sorted, and published before
        // recovery; dataLoading is cleared last, so prepareData starts no second load during the
        // merge.
        stickers.addAll(result);
        Collections.sort(stickers, new StickerComparator());
        publishStickers();
        recoverLastSticker();
        dataLoading = false;
        return null;
    }

    @Nullable
    private Unit refreshAfterVerify(Unit unit) {
        // Republishes so the newly verified extra sticker shows, then retries restoring the saved
        // selection.
        publishStickers();
        recoverLastSticker();
        return null;
    }

    @Nullable
    private Unit verifyStickerList(List<BeautyFileWrapper> result, CoroutineScope scope) {
        // Unnamed stickers are skipped and keep their old state.
        for (BeautyFileWrapper sticker : result) {
            if (!isValidSticker(sticker)) {
                continue;
            }
            try {
                String packPath = StickerPathUtil.getPackPath(sticker.name);
                String zipPath = StickerPathUtil.getZipPath(sticker.name);
                File zipFile = new File(zipPath);
                // DONE requires the zip to exist, the value computed from it by ufdc5_2 to equal
                // sticker.md5 ignoring case, and the pack to pass StickerPackChecker; anything
                // else gives NONE.
                if (zipFile.exists() && ufdc5_2.卵(zipFile).equalsIgnoreCase(sticker.md5)) {
                    if (StickerPackChecker.isValidPack(packPath)) {
                        sticker.fileState = BeautyFileWrapper.FileState.DONE;
                        sticker.beautyFilePath = packPath;
                        LogUtil.info("StickerDataManager", "** exist pack-> " + packPath);
                    } else {
                        sticker.fileState = BeautyFileWrapper.FileState.NONE;
                        LogUtil.info("StickerDataManager", "** Invalid pack-> " + sticker.name);
                    }
                } else {
                    sticker.fileState = BeautyFileWrapper.FileState.NONE;
                    LogUtil.info("StickerDataManager", "** Invalid zip-> " + sticker.name);
                }
            } catch (Exception e) {
                sticker.fileState = BeautyFileWrapper.FileState.NONE;
            }
        }
        return null;
    }

    @Nullable
    private Unit verifyStickerFile(BeautyFileWrapper file, CoroutineScope scope) {
        // Unlike verifyStickerList, there is no md5 comparison here; an existing zip and a valid
        // pack are enough for DONE.
        if (!isValidSticker(file)) {
            return null;
        }
        try {
            String packPath = StickerPathUtil.getPackPath(file.name);
            String zipPath = StickerPathUtil.getZipPath(file.name);
            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                if (StickerPackChecker.isValidPack(packPath)) {
                    file.fileState = BeautyFileWrapper.FileState.DONE;
                    file.beautyFilePath = packPath;
                    LogUtil.info("StickerDataManager", "** exist pack-> " + packPath);
                } else {
                    file.fileState = BeautyFileWrapper.FileState.NONE;
                    LogUtil.info("StickerDataManager", "** Invalid pack-> " + file.name);
                }
            } else {
                file.fileState = BeautyFileWrapper.FileState.NONE;
                LogUtil.info("StickerDataManager", "** Invalid zip-> " + file.name);
            }
        } catch (Exception e) {
            file.fileState = BeautyFileWrapper.FileState.NONE;
        }
        return null;
    }

    /**
     * Uses the same paths as downloadStickerSilently, but reports progress to observers and may
     * apply the result.
     */
    public void downloadStickerFile(BeautyFileWrapper sticker) {
        downloadFile(sticker, StickerPathUtil.getZipPath(sticker.name),
                StickerPathUtil.getPackPath(sticker.name),
                1,
                StickerPathUtil.getStickerDir(),
                StickerPathUtil.getDownloadPath(sticker.name),
                new BeautyDataManager.Companion.Callback() {
                    @Override
                    public void onSuccess(@NonNull BeautyFileWrapper result) {
                        // The file is applied only if it is valid and still the chosen sticker, so
                        // a late download does not replace a newer choice.
                        selectedLiveData.setValue(result);
                        if (result != null && result.isValid() && result == chosenSticker) {
                            updateArStickerUse(result, true);
                        }
                    }

                    @Override
                    public void onError() {
                        // Resets the state so a later tap can retry; the failure is delivered with
                        // postValue instead of setValue.
                        sticker.fileState = BeautyFileWrapper.FileState.NONE;
                        selectedLiveData.postValue(sticker);
                    }
                });
    }

    /**
     * Downloads the first sticker with this name; an unknown name does nothing.
     */
    public void downloadStickerByName(String name) {
        BeautyFileWrapper selectSticker = null;
        for (int i = 0; i < stickers.size(); i += 1) {
            if (name.equals(stickers.get(i).name)) {
                selectSticker = stickers.get(i);
                break;
            }
        }
        if (selectSticker != null) {
            downloadArSticker(selectSticker);
        }
    }

    /**
     * Sets the choice and notifies the listener, then saves the selection only when restore is
     * true. For example, uid 42 with a valid "cat" stores "42pref_last_sticker" = "cat" if a
     * listener is bound, while an invalid sticker stores an empty name, which makes getLastSticker
     * return null.
     */
    public void updateArStickerUse(BeautyFileWrapper sticker, boolean restore) {
        LogUtil.info("StickerDataManager", "updateArStickerUse->" + sticker +
                " withUid=" + AccountManager.getUid() +
                " save2Local=" + restore);
        chosenSticker = sticker;
        ArSticker refObj = StickerConverter.converter.toArSticker(sticker);
        if (selectorCallback != null &&  selectorCallback.getCallback() != null) {
            LogUtil.info("StickerDataManager", "Notify.onSelected: " + refObj);
            selectorCallback.getCallback().onSelected(refObj);
        }
        // Refreshed here so the saved key and later prepareData checks use the account active now.
        lastUid = AccountManager.getUid();
        if (restore) {
            if (sticker.isValid()) {
                if (selectorCallback != null &&  selectorCallback.getCallback() != null && restore) {
                    CacheManager.getInstance().putString(lastUid + "pref_last_sticker", sticker.name);
                }
            } else {
                CacheManager.getInstance().putString(lastUid + "pref_last_sticker", "");
            }
        }
    }

    public void clearStickers() {
        // The published value is cleared as well, so prepareData sees an empty list and reloads;
        // lastUid stays until initStickerData sets it.
        if (stickersLiveData.getValue() != null) {
            stickersLiveData.getValue().clear();
        }
        extraStickers.clear();
        stickers.clear();
        selectedLiveData.setValue(null);
        chosenSticker = null;
    }
}
