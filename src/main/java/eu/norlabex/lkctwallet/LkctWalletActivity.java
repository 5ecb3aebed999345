/*
 * Hosts the Qt-based wallet UI and publishes itself as the current Activity for WalletExtras,
 * LkctSyncService and the static methods below. Lifecycle callbacks forward to WalletUpdates and
 * WalletSecurity, and activity results go to WalletExtras. The static methods may be called when
 * no Activity exists and then do nothing.
 */
package eu.norlabex.lkctwallet;

import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.qtproject.qt.android.bindings.QtActivity;

public final class LkctWalletActivity extends QtActivity {
    static final String PREFS = "lkct_wallet_android";

    // A weak reference prevents long-lived wallet state from leaking the Activity.
    private static volatile WeakReference<LkctWalletActivity> current =
        new WeakReference<LkctWalletActivity>(null);

    /**
     * Returns null before onCreate, after onDestroy, or once the Activity has been
     * garbage-collected.
     */
    static LkctWalletActivity currentActivity() {
        return current.get();
    }

    @Override
    public void onCreate(Bundle state) {
        // Assigned before super.onCreate, so currentActivity already returns this instance while
        // Qt starts up.
        current = new WeakReference<LkctWalletActivity>(this);
        super.onCreate(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WalletUpdates.resume(this);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            // Focus can return without a new resume, for example when a dialog or permission
            // prompt closes, so updates are resumed here as well.
            WalletUpdates.resume(this);
        }
    }

    @Override
    public void onStop() {
        WalletSecurity.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears the reference only when it still points here, so a newer instance created before
        // this one is destroyed stays registered.
        if (current.get() == this) {
            current.clear();
        }
        WalletUpdates.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        WalletExtras.activityResult(this, request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only the camera request is handled here: a grant continues straight into the scan, and a
        // denial posts a localized status message.
        if (request == WalletExtras.CAMERA && results.length > 0) {
            if (results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                WalletExtras.scan();
            } else {
                WalletExtras.message(
                    "Povol fotoaparát pro čtení QR kódu.",
                    "Allow camera access to scan a QR code.",
                    "Kamerazugriff zum Scannen des QR-Codes erlauben.");
            }
        }
    }

    public static void setWalletLanguage(String language) {
        LkctWalletActivity activity = current.get();
        if (activity != null) {
            WalletExtras.prefs(activity).edit().putString("language", language).apply();
        }
    }

    /**
     * Sets or clears FLAG_SECURE, which blocks screenshots and display on non-secure screens. The
     * change runs on the UI thread because window flags must be changed there.
     */
    public static void protectWindow(boolean active) {
        final LkctWalletActivity activity = current.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (active) {
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }
}
