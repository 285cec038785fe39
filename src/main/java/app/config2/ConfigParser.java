/*
 * Turns JSON strings into SDK configuration. applyConfigResponse decrypts an encrypted response
 * with the KeyProvider key, parses it, and writes its fields into the QuickLoginConfig singleton
 * and the auth callback. The operator blocks and the expiry are written only when status is "2".
 * Each parse method builds one model object from a plain JSON string and returns null on empty or
 * malformed input. The two decrypt helpers choose a string by index and pass it to
 * CryptoUtils.decrypt.
 */
package app.config2;

import android.content.Context;
import android.text.TextUtils;

import cc.quicklogin.common.util.AuthCallback;
import cc.quicklogin.common.util.CryptoUtils;
import cc.quicklogin.common.util.KeyProvider;

import app.model.AppInfo;
import app.model.OperatorConfig;
import app.model.SdkConfig;
import app.model.SecurityInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {

    /**
     * If the response does not decrypt to a JSON object, the JSONObject constructor throws
     * JSONException before any setting is written.
     */
    public static void applyConfigResponse(Context context, String response,
                                           AuthCallback authCallback) throws JSONException {
        String content = CryptoUtils.decrypt(response, KeyProvider.getKey());
        JSONObject jsonObject = new JSONObject(content);
        QuickLoginConfig config = QuickLoginConfig.getInstance(context);
        // Version, auth, uas and onType are written whatever the status is, each falling back to
        // its default when the key is absent.
        config.setConfigVersion(jsonObject.optInt("configVersion", 2));
        authCallback.setAuth(jsonObject.optString("auth", ""));
        String status = jsonObject.optString("status", "2");
        config.setUaidSwitch(jsonObject.optString("uas", "1"));
        config.setOnType(jsonObject.optString("onType", "2"));
        // An absent status defaults to "2", so a response without it counts as a full config. Any
        // other value leaves the operator blocks, the expiry and the init flag untouched.
        if ("2".equals(status)) {
            String operator_info = jsonObject.optString("operator", "");
            // Empty or missing blocks are skipped rather than stored, so the previously persisted
            // value for that block stays in effect.
            if (!TextUtils.isEmpty(operator_info)) {
                config.setOperatorInfo(operator_info);
            }
            String cm = jsonObject.optString("cm", "");
            if (!TextUtils.isEmpty(cm)) {
                config.setCmInfo(cm);
            }
            String cu = jsonObject.optString("cu", "");
            if (!TextUtils.isEmpty(cu)) {
                config.setCuInfo(cu);
            }
            String ct = jsonObject.optString("ct", "");
            if (!TextUtils.isEmpty(ct)) {
                config.setCtInfo(ct);
            }

            String cm1Info = jsonObject.optString("cm1", "");
            if (!TextUtils.isEmpty(cm1Info)) {
                config.setCm1Info(cm1Info);
            }

            String cm2Info = jsonObject.optString("cm2", "");
            if (!TextUtils.isEmpty(cm2Info)) {
                config.setCm2Info(cm2Info);
            }

            String ctInfo1 = jsonObject.optString("ct1", "");
            if (!TextUtils.isEmpty(ctInfo1)) {
                config.setCt1Info(ctInfo1);
            }

            String ctInfo2 = jsonObject.optString("ct2", "");
            if (!TextUtils.isEmpty(ctInfo2)) {
                config.setCt2Info(ctInfo2);
            }

            String ctInfo3 = jsonObject.optString("ct3", "");
            if (!TextUtils.isEmpty(ctInfo3)) {
                config.setCt3Info(ctInfo3);
            }

            String sconfigInfo = jsonObject.optString("sconfig", "");
            if (!TextUtils.isEmpty(sconfigInfo)) {
                config.setSconfigInfo(sconfigInfo);
            }

            String swInfo = jsonObject.optString("sw", "");
            if (!TextUtils.isEmpty(swInfo)) {
                config.setSwInfo(swInfo);
            }

            // exp defaults to 10 and is read as minutes by QuickLoginConfig.isConfigExpired; for
            // example, 10 gives a lifetime of 600000 ms.
            config.setConfigInfoExp(jsonObject.optInt("exp", 10));
            // The init flag is set only after every present block has been stored.
            config.setConfigInit(true);
        }
    }

    /**
     * Chooses the string to decrypt by keyIndex. Indices 0, 2 and 3 keep the initial constant, 1
     * switches to the longer constant, and any other index uses content itself. The chosen string
     * is what goes to CryptoUtils.decrypt, together with the KeyProvider key.
     */
    public static String decryptWithKey(String content, int keyIndex) {
        String key = "FB4C5CADBCC4EA998EDA53D2111B64BC89039414A00F4D4D0045EBE375267ABA";
        switch (keyIndex) {
            case 0:
                break;
            case 1:
                key = "7AAD2A661664026FC331CD8CC89DDC9DA5078352A862318AD7248D0A1C6371E86C3837E9A2EC8417ABED8C9B5E508CC585ED9E85C5BCA02566BB2125CD5E9B420A48B3D53558FC3CD5B8D5C1AAAD1E26A485A55668AB4FC4962A472C27F1428EC28947385A5FA90A9FA8D3DEE4B18AE0900AFA93B352F94671FF40CED7C1F430BDE59A6F98D97C84A5AE01376C7DCC8C4EB88AFC55BBB5E97208802F26CEA202E34FAD3D3894E09AB0D8FF3DE502938663A4F5EB0F87B60838C5FE42374D19701128346CF9DFDC1122F12DC23927B5A5787BA3F24BC30A2E82DC0BB6E7E420B4";
                break;
            case 2:
            case 3:
                break;
            default:
                key = content;
                break;
        }
        // throws on a null content
        content.length();
        return CryptoUtils.decrypt(key, KeyProvider.getKey());
    }

    /**
     * Indices 0 to 3 each pick their own constant, and any other index keeps the initial one. Here
     * content takes part only in the null check.
     */
    public static String decryptByIndex(String content, int keyIndex) {
        String key = "DJCDBCC4EA92818E6AEFA3AE39978A001C35C8A39B196B20A99FF9E8E85B2C06CD";
        switch (keyIndex) {
            case 0:
                key = "2818E6AEFA3AE39978A001C35C8A39B1";
                break;
            case 1:
                key = "84A9D35D4DAC18966FB25A69A34A4684";
                break;
            case 2:
                key = "FB4C5CADBCC4EA998EDA53D2111B64BC89039414A00F4D4D0045EBE375267ABA";
                break;
            case 3:
                key = "FB4C5CADBCC4EA998EDA53D2111B64BCF6C466DDE96B20A99FF9E8E85B2C06CD";
                break;
        }
        // throws on a null content
        content.length();
        return CryptoUtils.decrypt(key, KeyProvider.getKey());
    }

    /**
     * Returns null for null or empty input, and for text that is not a JSON object, after printing
     * the stack trace. Missing keys become empty strings through optString.
     */
    public static AppInfo parseAppInfo(String appInfoStr) {
        if (TextUtils.isEmpty(appInfoStr)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(appInfoStr);
            AppInfo appInfo = new AppInfo();
            appInfo.setAppId(jsonObject.optString("appId"));
            appInfo.setAppKey(jsonObject.optString("appKey"));
            appInfo.setPname(jsonObject.optString("pname"));
            appInfo.setPmd5(jsonObject.optString("pmd5"));
            appInfo.setAname(jsonObject.optString("aname"));
            appInfo.setAversion(jsonObject.optString("aversion"));
            return appInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Follows the same null rules as parseAppInfo; mas and maa default to "0" when absent.
     */
    public static SecurityInfo parseSecurityInfo(String securityInfoStr) {
        if (TextUtils.isEmpty(securityInfoStr)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(securityInfoStr);
            SecurityInfo securityInfo = new SecurityInfo();
            securityInfo.setMas(jsonObject.optString("mas", "0"));
            securityInfo.setMaa(jsonObject.optString("maa", "0"));
            return securityInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same null rules as parseAppInfo; every field is copied as a string, and missing
     * ones become empty strings.
     */
    public static SdkConfig parseClientConfig(String clientConfigStr) {
        if (TextUtils.isEmpty(clientConfigStr)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(clientConfigStr);
            SdkConfig clientConfig = new SdkConfig();
            clientConfig.setAppId(jsonObject.optString("appId"));
            clientConfig.setAppKey(jsonObject.optString("appKey"));
            clientConfig.setBusinessType(jsonObject.optString("businessType"));
            clientConfig.setClientType(jsonObject.optString("clientType"));
            clientConfig.setVersion(jsonObject.optString("version"));
            clientConfig.setFormat(jsonObject.optString("format"));
            clientConfig.setCallback(jsonObject.optString("callback"));
            clientConfig.setPrivateKey(jsonObject.optString("privateKey"));
            clientConfig.setPublicKey(jsonObject.optString("publicKey"));
            return clientConfig;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same null rules as parseAppInfo; cm defaults to "2" and ct to "3" when absent.
     */
    public static OperatorConfig parseOperatorConfig(String operatorConfigStr) {
        if (TextUtils.isEmpty(operatorConfigStr)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(operatorConfigStr);
            OperatorConfig operatorConfig = new OperatorConfig();
            operatorConfig.setCm(jsonObject.optString("cm", "2"));
            operatorConfig.setCt(jsonObject.optString("ct", "3"));
            return operatorConfig;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
