// Stand-in for the image picker SDK (not available): there is no camera; a shot is the newest
// photo in the app's DCIM folder, handed to the callback on the main thread (onFail when there is
// none). Cropping is not done. In Java so that callers may use its setters or its properties.
package com.yy.imagepicker.image.builder;

import android.app.Activity;
import android.os.Environment;
import com.yy.imagepicker.image.callback.CameraCallback;
import java.io.File;

public class ImageCameraBuilder {
    private final ImagePickerBuilder.CropParam cropParam = new ImagePickerBuilder.CropParam();
    private boolean needCrop;
    private CameraCallback callback;

    public ImagePickerBuilder.CropParam getCropParam() { return cropParam; }
    public boolean isNeedCrop() { return needCrop; }
    public void setNeedCrop(boolean needCrop) { this.needCrop = needCrop; }
    public CameraCallback getCallback() { return callback; }
    public void setCallback(CameraCallback callback) { this.callback = callback; }

    public void build(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        File newest = null;
        if (files != null) for (File f : files) if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        final File shot = newest;
        activity.runOnUiThread(() -> {
            if (callback == null) return;
            if (shot == null) callback.onFail(); else callback.onSuccess(shot.getPath());
        });
    }
}
