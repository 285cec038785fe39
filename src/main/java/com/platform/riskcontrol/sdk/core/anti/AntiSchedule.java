/*
 * Runs one process-wide token-reporting loop on an Android Handler and also offers a throttled
 * one-shot report. start() takes the loop interval from the config, clears any pending messages
 * and posts a what=1 message at once. handleMessage then reports through YidunRisk and posts a
 * fresh message after the interval, repeating until stop() clears the queue. doReportTokenTask
 * instead reports at most once per remote-configured window, tracked in lastTime. The public
 * methods synchronize on the single enum instance, so they share the handler, the interval and
 * lastTime.
 */
package com.platform.riskcontrol.sdk.core.anti;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.platform.riskcontrol.sdk.core.anti.settings.RemoteSettings;
import com.platform.riskcontrol.sdk.core.anti.yidun.YidunRisk;
import com.platform.riskcontrol.sdk.core.RiskConfig;

import logging.Log2;

public enum  AntiSchedule {

    /**
     * The one enum constant makes this a singleton, so every caller shares the same loop, interval
     * and throttle time.
     */
    INSTANCE;

    private final static String TAG = "Anti-YidunRisk";
    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000); it applies only until start()
     * replaces it with the config value.
     */
    public static final int SCHEDULE_TIME_INTERVAL = 10 * 60 * 1000;
    private long scheduleTimeInterval = SCHEDULE_TIME_INTERVAL;

    /**
     * Time of the last accepted doReportTokenTask call; starting at zero lets the first call
     * through unless the remote window is larger than the current epoch time.
     */
    private long lastTime = 0;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that initializes this
     * enum, so that thread needs a Looper and every message is handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Log2.d(TAG, "SceneRiskTask……" + msg.what);
                // Only what == 1 messages, as built by genYidunMsg, drive the loop; others are
                // logged and dropped.
                if (msg.what == 1) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        long uid = bundle.getLong("uid");
                        String scene = bundle.getString("scene");
                        YidunRisk.INSTANCE.reportYiDunTokenAsync(uid, scene);
                        // Posts a new Message because the one being handled goes back to the pool
                        // after dispatch; the interval is read now, so the latest value from
                        // start() sets the next delay.
                        mHandler.sendMessageDelayed(genYidunMsg(uid, scene), scheduleTimeInterval);
                    }
                }
            } catch (Exception e) {
                // If the report call throws, the next message is never posted, so the loop ends
                // until start() runs again.
                e.printStackTrace();
            }
        }
    };

    private Message genYidunMsg(long uid, String scene) {
        Bundle bundle = new Bundle();
        bundle.putLong("uid", uid);
        bundle.putString("scene", scene);
        // Message.obtain reuses a pooled instance; uid and scene travel in the Bundle so
        // handleMessage can rebuild the next message from them.
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        return message;
    }

    //control frequency
    public synchronized void doReportTokenTask(long uid, String scene, RiskConfig mConfig) {
        try {
            long currentTime = System.currentTimeMillis();
            // The window comes from remote settings, not from mConfig.getTimeInterval(), so the
            // one-shot report and the loop are spaced separately.
            long mRemoteInterval = mConfig.getSettings().getLong(RemoteSettings.Key.YD_IM_TIME_INTERVAL);
            // With a 60000 ms window, a call at t=0 passes, one at t=30000 returns early (30000 <
            // 60000), and one at t=60000 passes because the test is strictly less-than.
            if (currentTime - lastTime < mRemoteInterval) {
                Log2.d(TAG, "doSingleCheck frequency control. scene:" + scene);
                return;
            }
            // lastTime is stamped before the enabled check, so a call made while disabled still
            // uses up the window.
            lastTime = currentTime;
            // if mConfig is not enabled , not task runs.
            if (mConfig.isEnabled()) {
                Log2.d(TAG, "doSingleCheck scene:" + scene);
                YidunRisk.INSTANCE.reportYiDunTokenAsync(uid, scene);
            } else {
                Log2.d(TAG, "doSingleCheck scene(" + scene + ") is not enable!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public synchronized void start(long uid, String scene, RiskConfig mConfig) {
        try {
             scheduleTimeInterval = mConfig.getTimeInterval();
            // A null token removes every pending message, so calling start() twice never runs two
            // loops, and a disabled config leaves the loop stopped.
            mHandler.removeCallbacksAndMessages(null);
            // if mConfig is not enabled , not task runs.
            if (mConfig.isEnabled()) {
                Log2.d(TAG, "start!! " + scene);
                mHandler.sendMessage(genYidunMsg(uid, scene));
            } else {
                Log2.d(TAG, "start scene(" + scene + ") is not enable!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves scheduleTimeInterval and lastTime as they are, so the doReportTokenTask window
     * carries over a stop and restart.
     */
    public synchronized void stop() {
        try {
            Log2.d(TAG, "stop!!");
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
