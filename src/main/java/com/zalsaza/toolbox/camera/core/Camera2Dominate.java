/*
 * Same per-facing lazy lookup as Camera1Dominate, but each facing gets a Camera1Impl built without
 * a camera id.
 */
package com.zalsaza.toolbox.camera.core;

import android.graphics.SurfaceTexture;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;

public class Camera2Dominate extends BaseCameraDominate {
    @Override
    public void capturePicture(TakePictureConfig uuid) {
        getDominate().capturePicture(uuid);
    }

    @Override
    public CameraDominate getDominate() {
        int constDValue = cameraFacing.getValue();
        CameraDominate ret = dominates.get(constDValue);
        if(ret == null) {
            synchronized (dominates) {
                // Re-read under the lock so a thread that lost the race uses the instance the
                // winner stored instead of replacing it.
                ret = dominates.get(constDValue);
                if(ret == null) {
                    ret = new Camera1Impl(context, cameraFacing, this);
                    dominates.put(constDValue, ret);
                }
            }
        }
        return ret;
    }

    @Override
    public void configureTakePicture(TakePictureParam pictureParam) {
        getDominate().takePicture(pictureParam);
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        getDominate().setPreviewTexture(surfaceTexture);
    }
}
