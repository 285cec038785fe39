/*
 * Static helpers for the anti package: a native entry point, AES-CBC decryption, a byte-per-char
 * string conversion, left padding, and one lazily created executor shared by all callers.
 */
package com.platform.riskcontrol.sdk.core.anti;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RiskUtils {

    public static String riskImplName = "RiskImpl";
    /**
     * Implemented in native code; calling it before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native String 卵(Context context, boolean flag);

    public static byte[] decryptAes(byte[] pwdBytes, byte[] pwdCyributes)
            throws Exception {
        SecretKeySpec sKeySpec = new SecretKeySpec(pwdBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fresh zeroed array of the block size (16
        // bytes for AES); the key must be 16, 24 or 32 bytes or init throws.
        cipher.init(2, sKeySpec, new IvParameterSpec(
                new byte[cipher.getBlockSize()]));
        return cipher.doFinal(pwdCyributes);
    }

    public static String bytesToString(byte[] cdata) {
        if (cdata == null)
            return "";
        StringBuffer stringBuffer = new StringBuffer(cdata.length * 2);
        // Each byte becomes one char by sign extension with no charset decoding, so 0x41 gives 'A'
        // while -1 gives U+FFFF.
        for (int i = 0; i != cdata.length; ++i)
            stringBuffer.append((char) cdata[i]);
        return stringBuffer.toString();
    }

    // appends s until src is at least len characters long
    public static String padLeft(String src, int len, String s) {
        int mxLen = src.length();
        if (mxLen < len) {
            // Prepends s until the length reaches len, and a multi-char s can overshoot:
            // padLeft("7", 4, "ab") gives "ab7" and then "abab7", which is 5 long.
            for (; mxLen < len; mxLen = src.length()) {
                src = new StringBuffer().append(s).append(src).toString();
            }
        }
        return src;
    }

    public static volatile Executor executor;

    public static Executor getExecutor(){
        // Double-checked locking on the volatile field builds the pool only once, even when first
        // calls race.
        if(executor == null){
            synchronized (RiskUtils.class){
                if(executor == null){
                    // With an unbounded queue the pool never grows past its single core thread, so
                    // tasks run one at a time in submission order.
                    executor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return executor;
    }

}
