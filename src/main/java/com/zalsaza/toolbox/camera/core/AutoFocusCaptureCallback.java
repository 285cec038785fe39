/*
 * Tracks a camera2 still-capture focus sequence as an integer state and advances it from each
 * capture result. The subclass supplies onFocusComplete and startPrecapture, and process calls
 * them when AF locks with AE already converged (or not reported), or when a precapture metering
 * run ends. Partial and total results both go through process, so a transition can fire before a
 * frame fully completes. States other than 1, 3 and 4 are ignored, so whoever sets state 2 must
 * set the next state itself.
 */
package com.zalsaza.toolbox.camera.core;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AutoFocusCaptureCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Public and written both by setState callers and by process on camera results; 5 is set just
     * before onFocusComplete and has no case, so later results leave it alone.
     */
    public int state;

    public void setState(int state) {
        this.state = state;
    }

    public final void process(CaptureResult partialResult) {
        switch (state) {
            case 1: {
                Integer afState = partialResult.get(CaptureResult.CONTROL_AF_STATE);
                // A result without an AF state, which a partial result may be, leaves the state
                // unchanged until a later result carries it.
                if (afState == null) {
                    return;
                }
                // Both locked states end the AF wait, so a lens that failed to focus still goes on
                // to capture.
                if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                        || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                    Integer aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);
                    // Example: AF locked with AE CONVERGED goes straight to 5; AF locked with AE
                    // SEARCHING moves to 2 and asks the subclass to run precapture.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        setState(5);
                        onFocusComplete();
                    } else {
                        setState(2);
                        startPrecapture();
                    }
                }
                break;
            }

            case 3: {
                Integer aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);
                // Any of these AE states, or none, counts as the precapture trigger having taken
                // effect, which moves to 4 where the wait for its end begins.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                        || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    setState(4);
                }
                break;
            }

            case 4: {
                // Precapture has finished once the AE state leaves PRECAPTURE
                Integer aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);
                // A missing AE state also counts as finished, so the sequence does not wait on
                // results that omit it.
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    setState(5);
                    onFocusComplete();
                }
                break;
            }
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
        process(result);
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        process(result);
    }

    public abstract void onFocusComplete();

    public abstract void startPrecapture();
}
