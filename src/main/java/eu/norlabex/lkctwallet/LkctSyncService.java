/*
 * Keeps wallet data downloading in the background through a data-sync foreground service with a
 * localized ongoing notification and a partial wake lock. request is the entry point: it uses the
 * current wallet Activity to start or stop the service and records the last requested state in a
 * static flag, so repeated calls with the same value do nothing. onStartCommand failures and
 * onDestroy reset that flag, so a later request(true) starts the service again.
 */
package eu.norlabex.lkctwallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class LkctSyncService extends Service {
    private static final String CHANNEL = "lkct_sync";
    /**
     * volatile so that resets made in the service callbacks are visible to request, which is
     * synchronized only against itself.
     */
    private static volatile boolean requested = false;
    private PowerManager.WakeLock lock;

    /**
     * Does nothing without a live wallet Activity or when the flag already matches. On a
     * RuntimeException the flag drops to false, so the next request(true) retries.
     */
    public static synchronized void request(boolean enabled) {
        final LkctWalletActivity wallet = WalletExtras.activity();
        if (wallet == null || requested == enabled) return;
        try {
            if (enabled) {
                wallet.startForegroundService(new Intent(wallet, LkctSyncService.class));
            } else {
                wallet.stopService(new Intent(wallet, LkctSyncService.class));
            }
            requested = enabled;
        } catch (RuntimeException error) {
            requested = false;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int id) {
        // The channel is created on every start, and its name follows the language saved in
        // preferences at that moment.
        NotificationManager manager = getSystemService(NotificationManager.class);
        final String name = WalletExtras.label(this, "Synchronizace LKCT",
            "LKCT synchronization", "LKCT-Synchronisierung");
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        // A tap brings the wallet Activity forward; SINGLE_TOP reuses it when it is already on
        // top.
        final PendingIntent open = PendingIntent.getActivity(this, 10,
            new Intent(this, LkctWalletActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(name)
            .setContentText(WalletExtras.label(this, "Stahuji data peněženky na pozadí.",
                "Downloading wallet data in the background.",
                "Wallet-Daten werden im Hintergrund geladen."))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(7115, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(7115, notification);
            }
            // Reusing the existing lock means repeated start commands don't stack acquisitions.
            if (lock == null) {
                lock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LKCT:WalletSync");
                lock.setReferenceCounted(false);
                lock.acquire();
            }
        } catch (RuntimeException error) {
            // Clearing the flag before stopping lets a later request(true) start the service
            // again.
            requested = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        requested = false;
        if (lock != null && lock.isHeld()) lock.release();
        // Removes the ongoing notification as the service ends.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
