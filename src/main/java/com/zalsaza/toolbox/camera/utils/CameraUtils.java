package com.zalsaza.toolbox.camera.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;

import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.toolbox.camera.core.CameraInfoHolder;
import com.zalsaza.toolbox.log.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera helpers for both back ends. Sizes: cameras list landscape sizes, so a wanted size at
 * display rotation 0 or 180 (portrait) is turned landscape first. A size whose aspect ratio is
 * within the tolerance of the wanted one is preferred; among those, resize mode 0 takes the
 * smallest that covers the wanted size, any other mode the nearest in area.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /** Preview sizes that given device models must use instead of the chosen one. */
    public static final Map<String, CameraDataUtils.CameraSize> previewSizeFixes = new HashMap<>();

    /** Opens the first camera of the given facing (Camera.CameraInfo.CAMERA_FACING_*); null if none opens. */
    public static Camera openCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    LogUtil.e(TAG, "open camera " + i + " failed: " + e);
                    return null;
                }
            }
        }
        return null;
    }

    public static boolean isFocusAreaSupported(Camera.Parameters params) {
        return params.getMaxNumFocusAreas() > 0 && params.getSupportedFocusModes() != null
                && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean isMeteringAreaSupported(Camera.Parameters params) {
        return params.getMaxNumMeteringAreas() > 0;
    }

    /** Degrees the preview must turn to show upright at the given display rotation; -1 without info. */
    public static int getDisplayOrientation(int displayRotation, Camera camera, Camera.CameraInfo info) {
        if (info == null) {
            return -1;
        }
        return displayOrientation(displayRotation, info.orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getDisplayOrientation(int displayRotation, CameraInfoHolder info) {
        if (info == null) {
            return -1;
        }
        return displayOrientation(displayRotation, info.sensorOrientation, info.getFacing() == CameraDataUtils.CameraFacing.FacingFront);
    }

    private static int displayOrientation(int displayRotation, int sensorOrientation, boolean front) {
        if (front) {
            // the front preview is mirrored, so its turn is counted the other way
            return (360 - (sensorOrientation + displayRotation) % 360) % 360;
        }
        return (sensorOrientation - displayRotation + 360) % 360;
    }

    /** Best picture (or, with thumbnail, JPEG thumbnail) size for the wanted size; null if none listed. */
    public static Camera.Size getBestSize(int displayRotation, int width, int height, Camera.Parameters params,
                                          double tolerance, boolean thumbnail, int resizeMode) {
        List<Camera.Size> sizes = thumbnail ? params.getSupportedJpegThumbnailSizes() : params.getSupportedPictureSizes();
        int index = bestIndex(toCameraSizes(sizes), displayRotation, width, height, tolerance, resizeMode);
        return index < 0 ? null : sizes.get(index);
    }

    /** The largest picture size whose ratio (long side over short side) is within the tolerance, else the largest. */
    public static Camera.Size getBestPictureSize(Camera.Parameters params, float targetRatio, double tolerance) {
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        int index = largestByRatio(toCameraSizes(sizes), targetRatio, tolerance);
        return index < 0 ? null : sizes.get(index);
    }

    public static void applyPreviewSize(int displayRotation, int width, int height, Camera.Parameters params,
                                        double tolerance, CameraDataUtils.CameraFacing facing) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        int index = bestIndex(toCameraSizes(sizes), displayRotation, width, height, tolerance, 0);
        if (index >= 0) {
            params.setPreviewSize(sizes.get(index).width, sizes.get(index).height);
            LogUtil.i(TAG, "preview size for " + facing + ": " + sizes.get(index).width + "x" + sizes.get(index).height);
        }
    }

    /** The size a device model must use instead of the chosen one, or null to keep it. */
    public static CameraDataUtils.CameraSize adjustPreviewSize(String model, Camera.Size size, boolean mirror) {
        CameraDataUtils.CameraSize fix = model == null ? null : previewSizeFixes.get(model);
        return fix == null ? null : new CameraDataUtils.CameraSize(fix);
    }

    public static CameraDataUtils.CameraSize selectPreviewSize(int displayRotation, int width, int height, double tolerance,
                                                               List<CameraDataUtils.CameraSize> sizes, int resolutionMode) {
        int index = bestIndex(sizes, displayRotation, width, height, tolerance, resolutionMode);
        return index < 0 ? new CameraDataUtils.CameraSize(0, 0) : sizes.get(index);
    }

    public static CameraDataUtils.CameraSize selectFixedPictureSize(int displayRotation, int width, int height,
                                                                    List<CameraDataUtils.CameraSize> sizes, double tolerance, boolean nearest) {
        int index = bestIndex(sizes, displayRotation, width, height, tolerance, nearest ? 1 : 0);
        return index < 0 ? new CameraDataUtils.CameraSize(0, 0) : sizes.get(index);
    }

    public static CameraDataUtils.CameraSize selectPictureSizeByRatio(List<CameraDataUtils.CameraSize> sizes, float targetRatio, double tolerance) {
        int index = largestByRatio(sizes, targetRatio, tolerance);
        return index < 0 ? new CameraDataUtils.CameraSize(0, 0) : sizes.get(index);
    }

    /** cameraIndex 0 or below takes any camera; a higher one only cameras of that hardware level. */
    public static boolean isCameraIndexMatch(CameraCharacteristics characteristics, int cameraIndex) {
        if (cameraIndex <= 0) {
            return true;
        }
        Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null && level == cameraIndex;
    }

    /**
     * YUV_420_888 image to bytes: the Y plane, then V and U interleaved (NV21) or U and V
     * interleaved (YUV_888_Skip1). reuse is taken when it has the right size.
     */
    public static byte[] convertImageToBytes(Image image, byte[] reuse, CameraDataUtils.CameraDataFormat format) {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        byte[] out = (reuse != null && reuse.length == size) ? reuse : new byte[size];
        Image.Plane[] planes = image.getPlanes();
        int pos = copyPlane(planes[0], width, height, out, 0, 1);
        Image.Plane first = format == CameraDataUtils.CameraDataFormat.CameraDataNV21 ? planes[2] : planes[1];
        Image.Plane second = format == CameraDataUtils.CameraDataFormat.CameraDataNV21 ? planes[1] : planes[2];
        copyPlane(first, width / 2, height / 2, out, pos, 2);
        copyPlane(second, width / 2, height / 2, out, pos + 1, 2);
        return out;
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int pos = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[pos] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
                pos += step;
            }
        }
        return pos;
    }

    private static List<CameraDataUtils.CameraSize> toCameraSizes(List<Camera.Size> sizes) {
        List<CameraDataUtils.CameraSize> list = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                list.add(new CameraDataUtils.CameraSize(size.width, size.height));
            }
        }
        return list;
    }

    private static int bestIndex(List<CameraDataUtils.CameraSize> sizes, int displayRotation, int width, int height,
                                 double tolerance, int resizeMode) {
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return -1;
        }
        int w = width, h = height;
        if ((displayRotation == 0 || displayRotation == 180) && w < h) {
            w = height;
            h = width;
        }
        double ratio = (double) w / h;
        long area = (long) w * h;
        int best = -1;
        boolean bestInRatio = false, bestCovers = false;
        long bestScore = Long.MAX_VALUE;
        for (int i = 0; i < sizes.size(); i++) {
            CameraDataUtils.CameraSize s = sizes.get(i);
            boolean inRatio = Math.abs((double) s.width / s.height - ratio) <= tolerance;
            boolean covers = s.width >= w && s.height >= h;
            long score = Math.abs((long) s.width * s.height - area);
            if (best < 0 || better(inRatio, covers && resizeMode == 0, score, bestInRatio, bestCovers, bestScore)) {
                best = i;
                bestInRatio = inRatio;
                bestCovers = covers && resizeMode == 0;
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean better(boolean inRatio, boolean covers, long score, boolean bestInRatio, boolean bestCovers, long bestScore) {
        if (inRatio != bestInRatio) {
            return inRatio;
        }
        if (covers != bestCovers) {
            return covers;
        }
        return score < bestScore;
    }

    private static int largestByRatio(List<CameraDataUtils.CameraSize> sizes, float targetRatio, double tolerance) {
        int best = -1;
        boolean bestInRatio = false;
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            CameraDataUtils.CameraSize s = sizes.get(i);
            double ratio = (double) Math.max(s.width, s.height) / Math.min(s.width, s.height);
            boolean inRatio = Math.abs(ratio - targetRatio) <= tolerance;
            if (best < 0 || (inRatio && !bestInRatio)
                    || (inRatio == bestInRatio && (long) s.width * s.height > (long) sizes.get(best).width * sizes.get(best).height)) {
                best = i;
                bestInRatio = inRatio;
            }
        }
        return best;
    }
}
