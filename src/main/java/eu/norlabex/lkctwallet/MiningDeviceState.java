/*
 * Gathers memory and thermal readings for the miner into one array, with a shared deadline that
 * keeps a low-memory report in effect for two minutes. The trim and low-memory callbacks,
 * forwarded from LkctMiningService, move that deadline forward. snapshot reads the deadline
 * together with ActivityManager memory info and, on Android 10+, the PowerManager thermal status.
 * All state is one static atomic value, so callbacks and readers need no locking.
 */
package eu.norlabex.lkctwallet;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Readout of Android's memory and thermal reports for the CPU miner.
 */
public final class MiningDeviceState {
    /**
     * Deadline in elapsed-realtime milliseconds; 0 means no pressure, because the current elapsed
     * time is always past it.
     */
    private static final AtomicLong pressureUntil = new AtomicLong(0L);

    private MiningDeviceState() {
        // Static helper only.
    }

    /**
     * Treats the listed trim levels as memory pressure.
     */
    public static void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN is not listed, so merely hiding the UI does not mark pressure.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
            || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            || level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
            || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE
            || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            onLowMemory();
        }
    }

    // Marks the device as under memory pressure for the next two minutes.
    public static void onLowMemory() {
        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes; for
        // example, a call at 500000 ms sets 620000, and snapshot reports pressure until then.
        pressureUntil.set(SystemClock.elapsedRealtime() + 120_000L);
    }

    /**
     * Returns {total, available, threshold, pressuredOrDeviceCritical, thermalStatus}.
     * Invalid/unavailable values are zero or -1.
     */
    public static long[] snapshot(Context context) {
        // Each slot keeps its default until its value is actually read, so a failure partway
        // leaves the remaining defaults in place.
        long[] result = new long[] { 0L, 0L, 0L, 0L, -1L };
        if (context == null) return result;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return result;
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            result[0] = info.totalMem;
            result[1] = info.availMem;
            result[2] = info.threshold;
            // Slot 3 becomes 1 when the system's lowMemory flag is set or when the two-minute
            // window is still open.
            result[3] = info.lowMemory
                || SystemClock.elapsedRealtime() < pressureUntil.get() ? 1L : 0L;
        } catch (RuntimeException ignored) {
            // This early return also skips the thermal read, leaving slot 4 at -1.
            return result;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (power != null) {
                    result[4] = power.getCurrentThermalStatus();
                }
            } catch (RuntimeException ignored) {
                result[4] = -1L;
            }
        }
        return result;
    }
}
