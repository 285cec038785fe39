package com.duowan.appupdatelib.bean;

import com.duowan.appupdatelib.listener.INetWorkService;

/**
 * A new version as the update server describes it: the full APK (url, md5) and, when the
 * installed version's APK can be patched, the diff patch from sourceVer (diffUrl, diffPatchMd5).
 * Each file is kept in the download folder under a name made from its versions.
 */
public class UpdateEntity {
    public String ver = "";
    public String md5 = "";
    public String url = "";
    public String content = "";
    public long ruleId;
    public boolean isForce;
    public boolean isSilentDownload;
    public String sourceVer = "";
    public String sourceVerMd5 = "";
    public String diffUrl = "";
    public String diffPatchMd5 = "";
    /** 0 for a full download, 1 for a differential one. */
    private int upgradetype;
    private INetWorkService networkService;

    public int getUpgradetype() {
        return upgradetype;
    }

    public void setUpgradetype(int upgradetype) {
        this.upgradetype = upgradetype;
    }

    public INetWorkService getNetworkService() {
        return networkService;
    }

    public void setNetworkService(INetWorkService networkService) {
        this.networkService = networkService;
    }

    public String getSourceApkFileName() {
        return sourceVer + ".apk";
    }

    public String getTargetApkFileName() {
        return ver + ".apk";
    }

    public String getDiffPatchFileName() {
        return sourceVer + "-" + ver + ".patch";
    }

    @Override
    public String toString() {
        return "UpdateEntity{ver=" + ver + ", md5=" + md5 + ", force=" + isForce + ", silent=" + isSilentDownload
                + ", sourceVer=" + sourceVer + ", upgradetype=" + upgradetype + "}";
    }
}
