/*
 * Robolectric tests that drive the wallet's two background services from a hosted activity. Each
 * test calls a static entry point that starts a service, rebuilds that service from the intent
 * Robolectric recorded, then checks its foreground type, its notification and its wake lock before
 * stopping and destroying it. The middle test sets fake memory and thermal readings on the system
 * services and checks the array that MiningDeviceState.snapshot builds from them. State that
 * carries across calls, such as the stored language or a service already running, is checked by
 * repeating a request and watching what is recorded.
 */
package eu.norlabex.lkctwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.PowerManager;

import eu.norlabex.host.WalletHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    @Test
    public void miningRunsInTheForegroundWithAWakeLockUntilStopped() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        // startMining returns true when it accepts the start, and the first call also asks for
        // POST_NOTIFICATIONS.
        assertTrue(LkctMiningService.startMining(activity));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Robolectric records started services instead of running them, so the recorded intent is
        // replayed into buildService. Then create and startCommand(0, 1) run onCreate and
        // onStartCommand with flags 0 and start id 1.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<LkctMiningService> service =
            Robolectric.buildService(LkctMiningService.class, started).create().startCommand(0, 1);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.get().getForegroundServiceType());
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // FLAG_ONGOING_EVENT keeps the mining notification from being swiped away while the
        // service runs.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("lkct_cpu_mining", ongoing.getChannelId());
        // getLatestWakeLock returns the newest lock made through PowerManager, so this relies on
        // the service having created the last one.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A second start while running still returns true, but it must not ask again: the last
        // permission request is still the same object.
        assertTrue(LkctMiningService.startMining(activity));
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Slot 3 of the snapshot is the low-memory flag as 0 or 1. TRIM_MEMORY_UI_HIDDEN leaves it
        // at 0 and RUNNING_CRITICAL raises it to 1. Two minutes of main-looper time then bring it
        // back to 0, so the critical mark only lasts for a while.
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, MiningDeviceState.snapshot(activity)[3]);
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(1, MiningDeviceState.snapshot(activity)[3]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0, MiningDeviceState.snapshot(activity)[3]);

        // stopMining is only recorded as a stop request, and the service object stays alive until
        // destroy. The wake lock must be let go in destroy, which the same lock object confirms.
        LkctMiningService.stopMining(activity);
        assertEquals(LkctMiningService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void snapshotReadsMemoryAndThermalState() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8L << 30 is 8 GiB total, 3L << 30 is 3 GiB free, and 512L << 20 is a 512 MiB threshold.
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        memory.threshold = 512L << 20;
        memory.lowMemory = true;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Snapshot layout is total, available, threshold, low-memory flag (true becomes 1), then
        // thermal status.
        assertArrayEquals(new long[] { 8L << 30, 3L << 30, 512L << 20, 1, PowerManager.THERMAL_STATUS_SEVERE },
            MiningDeviceState.snapshot(activity));
        // A null context gives the same five-slot array, with zeros and -1 in the thermal slot,
        // instead of throwing.
        assertArrayEquals(new long[] { 0, 0, 0, 0, -1 }, MiningDeviceState.snapshot(null));
    }

    @Test
    public void syncRunsAsADataSyncServiceInTheStoredLanguage() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        // The language is kept statically, and the sync service reads it when it builds its
        // notification. The German title and text show that the stored choice reached the service.
        LkctWalletActivity.setWalletLanguage("de");
        // request(true) starts the sync service and request(false) below stops it; neither takes a
        // context.
        LkctSyncService.request(true);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<LkctSyncService> service =
            Robolectric.buildService(LkctSyncService.class, started).create().startCommand(0, 1);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("LKCT-Synchronisierung", shadowOf(shown).getContentTitle());
        assertEquals("Wallet-Daten werden im Hintergrund geladen.", shadowOf(shown).getContentText());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Asking again while the service runs starts nothing new, so no further started service is
        // recorded.
        LkctSyncService.request(true);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        LkctSyncService.request(false);
        assertEquals(LkctSyncService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Only destroy releases the wake lock that onCreate or startCommand took.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
