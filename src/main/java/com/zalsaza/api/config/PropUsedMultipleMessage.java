/*
 * Holds one shared instance whose public flag, false by default, tells whether video stabilization
 * is off.
 */
package com.zalsaza.api.config;

/** Device switches of the camera library. */
public class PropUsedMultipleMessage {
    private static final PropUsedMultipleMessage instance = new PropUsedMultipleMessage();
    public boolean videoStabilizationDisabled = false;

    public static PropUsedMultipleMessage getInstance() {
        return instance;
    }

    public boolean isVideoStabilizationDisabled() {
        return videoStabilizationDisabled;
    }
}
