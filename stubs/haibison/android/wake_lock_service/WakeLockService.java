/*
 * Stand-in for the WakeLockService library, which no registry here serves. Written from its callers
 * in this project alone: a Service that runs each command off the main thread and stops itself
 * once idle.
 */
package haibison.android.wake_lock_service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WakeLockService extends Service {

    private static final String CLASSNAME = WakeLockService.class.getName();

    /** PendingIntent[] extra: sent once the command of that intent has finished. */
    public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

    /** Milliseconds that the service waits, idle, before it stops itself. */
    public static final long DELAY_TO_STOP_SELF = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Runnable mStopSelf = new Runnable() {
        @Override
        public void run() {
            if (getServiceState() == -1) stopSelf();
        }
    };
    private int mCommandCount;

    protected boolean shouldUseWakeLock() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (getServiceState() == -1) scheduleToStopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelScheduleToStopSelf();
        mExecutor.shutdown();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    /**
     * Number of commands queued or running, or -1 when there is none.
     */
    public int getServiceState() {
        return mCommandCount > 0 ? mCommandCount : -1;
    }

    /**
     * Runs the command on a worker thread. Call it from the main thread.
     */
    protected void executeCommand(final Runnable command) {
        cancelScheduleToStopSelf();
        mCommandCount++;
        final PowerManager.WakeLock wakeLock = shouldUseWakeLock()
                ? ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME) : null;
        if (wakeLock != null) wakeLock.acquire();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Throwable t) {
                    Log.e(CLASSNAME, t.getMessage(), t);
                } finally {
                    if (wakeLock != null) wakeLock.release();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--mCommandCount <= 0) scheduleToStopSelf();
                        }
                    });
                }
            }
        });
    }

    protected void scheduleToStopSelf() {
        cancelScheduleToStopSelf();
        mHandler.postDelayed(mStopSelf, DELAY_TO_STOP_SELF);
    }

    protected void cancelScheduleToStopSelf() {
        mHandler.removeCallbacks(mStopSelf);
    }

    /**
     * Sends each PendingIntent of {@link #EXTRA_POST_PENDING_INTENTS} in the intent.
     */
    protected void sendPostPendingIntents(Intent intent) {
        final Parcelable[] pendingIntents = intent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
        if (pendingIntents == null) return;
        for (Parcelable pendingIntent : pendingIntents)
            try {
                ((PendingIntent) pendingIntent).send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(CLASSNAME, e.getMessage(), e);
            }
    }

    public static class IntentBuilder {

        private final Context mContext;
        private final Intent mIntent;

        protected IntentBuilder(Context context, Class<? extends WakeLockService> serviceClass,
                                String action, Uri data) {
            mContext = context;
            mIntent = new Intent(action, data, context, serviceClass);
        }

        public Intent getIntent() {
            return mIntent;
        }

        public void start() {
            mContext.startService(mIntent);
        }
    }
}
