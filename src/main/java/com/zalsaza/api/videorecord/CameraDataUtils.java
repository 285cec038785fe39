package com.zalsaza.api.videorecord;

import android.hardware.Camera;

import java.util.HashMap;
import java.util.Map;

/**
 * Camera types shared by both camera back ends: facing, state, flash mode, frame format, sizes and
 * the open parameters.
 */
public class CameraDataUtils {
    public enum CameraFacing {
        FacingBack(Camera.CameraInfo.CAMERA_FACING_BACK),
        FacingFront(Camera.CameraInfo.CAMERA_FACING_FRONT);

        private final int value;

        CameraFacing(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CameraState {
        CameraStateOpen,
        CameraStateClosed
    }

    public enum FlashMode {
        FlashOff(0),
        FlashOn(1),
        FlashTorch(2),
        FlashAuto(3),
        FlashRedEye(4);

        private final int value;

        FlashMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CameraDataFormat {
        CameraDataNV21,
        CameraDataYUV_888_Skip1
    }

    /** Camera1 parameter value of each flash mode. */
    public static final Map<FlashMode, String> flashModeMap = new HashMap<>();

    static {
        flashModeMap.put(FlashMode.FlashOff, Camera.Parameters.FLASH_MODE_OFF);
        flashModeMap.put(FlashMode.FlashOn, Camera.Parameters.FLASH_MODE_ON);
        flashModeMap.put(FlashMode.FlashTorch, Camera.Parameters.FLASH_MODE_TORCH);
        flashModeMap.put(FlashMode.FlashAuto, Camera.Parameters.FLASH_MODE_AUTO);
        flashModeMap.put(FlashMode.FlashRedEye, Camera.Parameters.FLASH_MODE_RED_EYE);
    }

    public static class CameraSize {
        public int width;
        public int height;

        public CameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public CameraSize(CameraSize size) {
            this(size.width, size.height);
        }
    }

    /**
     * What the caller wants from an open. The Camera1 back end reads expectWidth/expectHeight,
     * facing and frameRate; the Camera2 back end reads width/height and resolutionMode.
     */
    public static class CameraOpenParams {
        public int expectWidth;
        public int expectHeight;
        public int width;
        public int height;
        public int displayRotation;
        public CameraFacing facing = CameraFacing.FacingFront;
        public int frameRate = 30;
        public int resolutionMode;
    }
}
