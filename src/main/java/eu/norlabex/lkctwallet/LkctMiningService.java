/*
 * Runs a foreground service that keeps the CPU awake during mining and posts a low-importance
 * ongoing notification that opens the app's launch activity. Callers use startMining, which on
 * Android 13+ may ask once for notification permission when given an Activity and then starts the
 * service, and stopMining to stop it. onCreate registers the channel before onStartCommand posts
 * to it and takes a partial wake lock, and onDestroy releases that lock. Memory callbacks are
 * forwarded to MiningDeviceState so its snapshot reflects pressure reported while mining runs.
 */
package eu.norlabex.lkctwallet;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Foreground service with a visible ongoing notification while the user runs CPU mining.
 * Tapping the notification opens the wallet.
 */
public final class LkctMiningService extends Service {
    private static final String TAG = "LkctMiningService";
    private static final String CHANNEL = "lkct_cpu_mining";
    private static final int NOTIFICATION_ID = 4452;
    /**
     * Request code passed to requestPermissions; the outcome is delivered to the Activity's
     * onRequestPermissionsResult, not to this service.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 4452;

    /**
     * Set only after a successful foreground start and released in onDestroy; it is not
     * reference-counted, so one release frees it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns true once the start request reaches the system, and false for a null context or a
     * RuntimeException from the permission check or the start call. Mining starts whether or not
     * the permission prompt is answered or granted.
     */
    public static boolean startMining(Context context) {
        if (context == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= 33 && context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    // asked_once is stored before the request is made, so a denied or dismissed
                    // prompt is not shown again on later starts.
                    SharedPreferences prefs = context.getSharedPreferences("lkct_mining_notifications", MODE_PRIVATE);
                    if (!prefs.getBoolean("asked_once", false)) {
                        prefs.edit().putBoolean("asked_once", true).apply();
                        activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                            NOTIFICATION_PERMISSION_REQUEST);
                    }
                }
            }
            // Starting does not wait for the permission result; the prompt and the service start
            // proceed independently.
            context.startForegroundService(new Intent(context, LkctMiningService.class));
            return true;
        } catch (RuntimeException error) {
            Log.e(TAG, "Cannot start visible foreground CPU-mining service", error);
            return false;
        }
    }

    /**
     * Exceptions from stopService are logged and swallowed, so callers need no error handling.
     */
    public static void stopMining(Context context) {
        if (context == null) return;
        try {
            context.stopService(new Intent(context, LkctMiningService.class));
        } catch (RuntimeException error) {
            Log.e(TAG, "Could not stop foreground service", error);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before onStartCommand builds a notification on it; creating it
        // again with the same ID does not fail.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "LKCT mining", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shown while LKCT wallet CPU mining is running.");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null when the package has no launcher activity; the notification is then posted without
        // a tap action.
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent openPending = openIntent == null ? null
            : PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("LKCT Wallet · mining active")
            .setContentText("CPU mining is running. Tap to open the wallet and stop mining.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (openPending != null) builder.setContentIntent(openPending);
        // If promotion to foreground throws, the service stops itself, and no wake lock is taken
        // because the exception skips that step.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            // Repeated start commands reuse a lock that is still held rather than acquiring
            // another.
            if (power != null && (wakeLock == null || !wakeLock.isHeld())) {
                // Partial wake lock: keeps the CPU running, not the screen.
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LKCT:UserMining");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (RuntimeException error) {
            Log.e(TAG, "Foreground mining protection unavailable", error);
            stopSelf();
        }
        // The system does not restart the service after killing it; mining resumes only through
        // another startMining call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Any trim level counted as pressure opens a two-minute window that
        // MiningDeviceState.snapshot reports.
        MiningDeviceState.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MiningDeviceState.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
