/*
 * Holds the SDK's login configuration in a named preference store, mirrored by in-memory fields.
 * Setters write both the field and the store, while the string getters read the store first and
 * fall back to the field only when the stored value is empty. ConfigParser fills it from a server
 * response. isUpdateNeeded combines the time written by markConfigUpdated, the expiry in minutes
 * and a force flag to decide whether the config must be fetched again. A separate init counter is
 * built up by incrementInitCount and drained by takeInitCount.
 */
package app.config2;

import android.content.Context;
import android.text.TextUtils;

import cc.quicklogin.common.util.PreferenceStore;

import java.util.concurrent.TimeUnit;

public class QuickLoginConfig extends PreferenceStore {

    /**
     * In-memory copies, used only when the store returns an empty value for the matching key.
     */
    public String uaidSwitch;
    public String operatorInfo;
    public String cmInfo;
    public String ctInfo;
    public String cuInfo;
    public String cm1Info;
    public String cm2Info;
    public String ct1Info;
    public String ct2Info;
    public String ct3Info;
    public String sconfigInfo;
    public String swInfo;
    /**
     * Null until markConfigUpdated runs in this process; while it is null, getConfigLastUpdateTime
     * reads the stored time.
     */
    public Long configLastUpdateTime;
    /**
     * Null until setForceUpdateConfig runs in this process; while it is null, isForceUpdate reads
     * the stored flag.
     */
    public Boolean forceUpdateConfig;
    /**
     * Shared singleton: the store is built with the first Context passed to getInstance, and later
     * contexts are ignored.
     */
    public static QuickLoginConfig instance;

    public QuickLoginConfig(Context context) {
        // Every key used below lives in the store named quick_login_sdk; renaming the store or any
        // key orphans values already saved.
        super(context, "quick_login_sdk");
    }

    public static QuickLoginConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (QuickLoginConfig.class) {
                if (instance == null) {
                    instance = new QuickLoginConfig(context);
                }
            }
        }
        return instance;
    }

    public String getUaidSwitch() {
        String uaidSwitch = getString("uaid_switch");
        return TextUtils.isEmpty(uaidSwitch) ? this.uaidSwitch : uaidSwitch;
    }

    public void setUaidSwitch(String uaidSwitch) {
        this.uaidSwitch = uaidSwitch;
        putString("uaid_switch", uaidSwitch);
    }

    public String getCm1Info() {
        String cmInfo = getString("cm1_info");
        return TextUtils.isEmpty(cmInfo) ? this.cm1Info : cmInfo;
    }

    public void setCm1Info(String cm1Info) {
        this.cm1Info = cm1Info;
        putString("cm1_info", cm1Info);
    }

    public String getCm2Info() {
        String cm2Info = getString("cm2_info");
        return TextUtils.isEmpty(cm2Info) ? this.cm2Info : cm2Info;
    }

    public void setCm2Info(String cm2Info) {
        this.cm2Info = cm2Info;
        putString("cm2_info", cm2Info);
    }

    public String getCt1Info() {
        String ctInfo = getString("ct1_info");
        return TextUtils.isEmpty(ctInfo) ? this.ct1Info : ctInfo;
    }

    public void setCt1Info(String ctInfo) {
        this.ct1Info = ctInfo;
        putString("ct1_info", ctInfo);
    }

    public String getCt2Info() {
        String ctInfo = getString("ct2_info");
        return TextUtils.isEmpty(ctInfo) ? this.ct2Info : ctInfo;
    }

    public void setCt2Info(String ctInfo) {
        this.ct2Info = ctInfo;
        putString("ct2_info", ctInfo);
    }

    public String getCt3Info() {
        String ctInfo = getString("ct3_info");
        return TextUtils.isEmpty(ctInfo) ? this.ct3Info : ctInfo;
    }

    public void setCt3Info(String ctInfo) {
        this.ct3Info = ctInfo;
        putString("ct3_info", ctInfo);
    }

    public String getSconfigInfo() {
        // Unlike the other info keys, this one has a capital I, and it must stay exactly as
        // written to keep reading saved data.
        String sconfigInfo = getString("sconfig_Info");
        return TextUtils.isEmpty(sconfigInfo) ? this.sconfigInfo : sconfigInfo;
    }

    public void setSconfigInfo(String sconfigInfo) {
        this.sconfigInfo = sconfigInfo;
        putString("sconfig_Info", sconfigInfo);
    }

    public String getSwInfo() {
        String swInfo = getString("sw_Info");
        return TextUtils.isEmpty(swInfo) ? this.swInfo : swInfo;
    }

    public void setSwInfo(String swInfo) {
        this.swInfo = swInfo;
        putString("sw_Info", swInfo);
    }

    public String getCmInfo() {
        String cmInfo = getString("cm_info");
        return TextUtils.isEmpty(cmInfo) ? this.cmInfo : cmInfo;
    }

    public void setCmInfo(String cmInfo) {
        this.cmInfo = cmInfo;
        putString("cm_info", cmInfo);
    }

    public String getCtInfo() {
        String ctInfo = getString("ct_info");
        return TextUtils.isEmpty(ctInfo) ? this.ctInfo : ctInfo;
    }

    public void setCtInfo(String ctInfo) {
        this.ctInfo = ctInfo;
        putString("ct_info", ctInfo);
    }

    public String getCuInfo() {
        String cuInfo = getString("cu_info");
        return TextUtils.isEmpty(cuInfo) ? this.cuInfo : cuInfo;
    }

    public void setCuInfo(String cuInfo) {
        this.cuInfo = cuInfo;
        putString("cu_info", cuInfo);
    }

    public String getOperatorInfo() {
        String operatorInfo = getString("operator_info");
        return TextUtils.isEmpty(operatorInfo) ? this.operatorInfo : operatorInfo;
    }

    public void setOperatorInfo(String operatorInfo) {
        this.operatorInfo = operatorInfo;
        putString("operator_info", operatorInfo);
    }

    public void setCmPhoneId(String cmPhoneId) {
        putString("cm_phone_id", cmPhoneId);
    }

    public String getCmPhoneId() {
        return getString("cm_phone_id");
    }

    public void setClientValid(String clientValid) {
        putString("client_valid", clientValid);
    }

    public String getClientValid() {
        return getString("client_valid");
    }

    public String getOnType() {
        // Unlike the info getters, these read only the store, each with its own default: onType
        // "2", version 2 and an expiry of 10 minutes.
        return getString("on_type", "2");
    }

    public void setOnType(String onType) {
        putString("on_type", onType);
    }

    public int getConfigVersion() {
        return getInt("config_version", 2);
    }

    public void setConfigVersion(int configVersion) {
        putInt("config_version", configVersion);
    }

    public int getConfigInfoExp() {
        return getInt("config_info_exp", 10);
    }

    public void setConfigInfoExp(int configInfoExp) {
        putInt("config_info_exp", configInfoExp);
    }

    public long getConfigLastUpdateTime() {
        // Prefers the time set in this process over a store read.
        return configLastUpdateTime != null ? configLastUpdateTime :
                getLong("config_info_last_update_time");
    }

    public boolean isConfigInit() {
        return getBoolean("config_info_init", false);
    }

    public void setConfigInit(boolean configInit) {
        putBoolean("config_info_init", configInit);
    }

    public boolean isForceUpdate() {
        return forceUpdateConfig != null ? forceUpdateConfig :
                getBoolean("force_update_config_info", false);
    }

    public void setForceUpdateConfig(boolean forceUpdateConfig) {
        this.forceUpdateConfig = forceUpdateConfig;
        putBoolean("force_update_config_info", forceUpdateConfig);
    }

    /**
     * The config is expired once now passes the last update plus exp minutes. With last = 1000 ms
     * and exp = 10 the limit is 601000, so any time after 601000 ms counts as expired.
     */
    public boolean isConfigExpired() {
        long lastTime = getConfigLastUpdateTime();
        long exp = getConfigInfoExp();
        long expMills = TimeUnit.MINUTES.toMillis(exp);
        return System.currentTimeMillis() > lastTime + expMills;
    }

    public void markConfigUpdated() {
        configLastUpdateTime = System.currentTimeMillis();
        putLong("config_info_last_update_time", configLastUpdateTime);
    }

    /**
     * Starts at zero in each process and does not load the stored count, so an increment after a
     * restart overwrites the stored value with 1.
     */
    public int initCount = 0;

    public void incrementInitCount() {
        putInt("init_count", ++initCount);
    }

    /**
     * Returns and clears the count, using the in-memory value when it is positive and the stored
     * one otherwise. For example, memory 0 and stored 3 returns 3 and writes 0 back. The store is
     * written only when the result is non-zero.
     */
    public int takeInitCount() {
        int initCount = this.initCount;
        if (initCount <= 0) {
            initCount = getInt("init_count", 0);
        }
        this.initCount = 0;
        if (initCount != 0) {
            putInt("init_count", 0);
        }
        return initCount;
    }

    /**
     * True when the config has expired or a forced update is flagged; this method does not clear
     * the force flag.
     */
    public boolean isUpdateNeeded() {
        return isConfigExpired() || isForceUpdate();
    }
}
