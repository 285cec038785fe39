package com.zalsaza.toolbox.gles.utils;

/** The same check as GlUtil, under the name the decoders use. */
public class GlDebug {
    public static boolean checkGlError(String op) {
        return GlUtil.checkGlError(op);
    }
}
