/*
 * Receives a bound service's binder through Android's ServiceConnection callbacks and hands it, on
 * a shared static pool thread, to a one-slot blocking queue that other code can take it from.
 * Because the hand-off runs later on that thread, binderQueue may still be empty right after
 * onServiceConnected returns.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BinderHolder implements ServiceConnection {
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(2048),
            new ThreadPoolExecutor.DiscardPolicy());
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
    public boolean bound = false;

    @Override
    public final void onServiceConnected(ComponentName name, final IBinder binder) {
        // Hand the binder over on a worker thread; the queue holds at most one binder
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    System.currentTimeMillis();
                    // offer does not block: if a binder is already queued it returns false and
                    // this one is dropped, while the earlier one stays in the queue.
                    binderQueue.offer(binder);
                } catch (Throwable e) {
                }
            }
        });
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        System.currentTimeMillis();
    }

}
