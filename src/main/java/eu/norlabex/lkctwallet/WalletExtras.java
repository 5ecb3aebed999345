/*
 * Bridges the Qt wallet to Android features: notification and sound settings, payment
 * notifications, a custom sound picker and the QR scanner. Most methods look up the current
 * LkctWalletActivity and do nothing when none exists. Settings live in the preference file named
 * by LkctWalletActivity.PREFS. Results return through LkctWalletActivity, which forwards activity
 * results to activityResult and a camera grant to scan. Outcomes reach native code through event
 * as status, settings or scan reports.
 */
package eu.norlabex.lkctwallet;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class WalletExtras {
    /**
     * Request codes that let activityResult and the permission callback tell the sound picker, the
     * scanner and the camera prompt apart.
     */
    static final int SOUND = 7110;
    static final int SCAN = 7111;
    static final int CAMERA = 7112;

    static LkctWalletActivity activity() {
        return LkctWalletActivity.currentActivity();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(LkctWalletActivity.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Picks the string for the saved language: en (also the default and the choice for a null
     * context) gives English, de gives German, and any other value gives Czech.
     */
    static String label(Context context, String czechDefault, String english, String german) {
        final String language = context == null ? "en" : prefs(context).getString("language", "en");
        return "en".equals(language) ? english : ("de".equals(language) ? german : czechDefault);
    }

    static String text(String czechDefault, String english, String german) {
        return label(activity(), czechDefault, english, german);
    }

    /**
     * Reports the text as a status event, in the language saved for the current Activity.
     */
    static void message(String czechDefault, String english, String german) {
        event("status", "", text(czechDefault, english, german));
    }

    /**
     * alerts defaults to off and sound to on when never set; custom is true only while a picked
     * sound URI is stored.
     */
    public static boolean alerts() {
        LkctWalletActivity activity = activity();
        return activity != null && prefs(activity).getBoolean("alerts", false);
    }

    public static boolean sound() {
        LkctWalletActivity activity = activity();
        return activity != null && prefs(activity).getBoolean("sound", true);
    }

    public static boolean custom() {
        LkctWalletActivity activity = activity();
        return activity != null && prefs(activity).contains("soundUri");
    }

    /**
     * Prompts only on Android 13+ and only while the permission is missing, on the UI thread.
     */
    static void permission(LkctWalletActivity activity) {
        if (Build.VERSION.SDK_INT >= 33
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(() -> activity.requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7113));
        }
    }

    public static void setAlerts(boolean enabled) {
        LkctWalletActivity activity = activity();
        if (activity == null) {
            return;
        }
        prefs(activity).edit().putBoolean("alerts", enabled).apply();
        // Only enabling asks for the permission; disabling just stores the flag.
        if (enabled) {
            permission(activity);
        }
    }

    public static void setSound(boolean enabled) {
        LkctWalletActivity activity = activity();
        if (activity != null) {
            prefs(activity).edit().putBoolean("sound", enabled).apply();
        }
    }

    public static void chooseSound() {
        LkctWalletActivity activity = activity();
        if (activity == null) {
            return;
        }
        // The picker is launched on the UI thread and asks for persistable read access, so the
        // chosen file stays readable after a restart.
        activity.runOnUiThread(() -> {
            try {
                activity.startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("audio/*")
                        .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    SOUND);
            } catch (RuntimeException unavailable) {
                message("Výběr zvuku není dostupný.", "The sound picker is unavailable.",
                    "Die Tonauswahl ist nicht verfügbar.");
            }
        });
    }

    /**
     * Stores the new URI or, for null, removes it, then releases the grant on the previous URI.
     * Picking the same URI again returns early, so its grant is kept. Clearing when nothing is
     * stored still posts the settings event.
     */
    static void changeUri(LkctWalletActivity activity, Uri uri) {
        String oldValue = prefs(activity).getString("soundUri", "");
        if (uri != null && uri.toString().equals(oldValue)) return;
        if (uri == null) prefs(activity).edit().remove("soundUri").apply();
        else prefs(activity).edit().putString("soundUri", uri.toString()).apply();
        // An empty old value means the default sound was in use, so there is no grant to release.
        if (!oldValue.isEmpty()) {
            try {
                activity.getContentResolver().releasePersistableUriPermission(Uri.parse(oldValue),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException ignored) {
                // The old grant may already be gone; keep the new selection.
            }
        }
        event("settings", "", "");
    }

    public static void defaultSound() {
        LkctWalletActivity activity = activity();
        if (activity != null) changeUri(activity, null);
    }

    static void activityResult(LkctWalletActivity activity, int request, int result, Intent data) {
        // Cancelled pickers and scans arrive with a non-OK result and are ignored.
        if (result != Activity.RESULT_OK || data == null) {
            return;
        }
        if (request == SOUND && data.getData() != null) {
            try {
                Uri uri = data.getData();
                // The grant is taken before the URI is stored, so a file that cannot be granted is
                // never saved.
                activity.getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                changeUri(activity, uri);
            } catch (RuntimeException unavailable) {
                message("Soubor zvuku se nepodařilo zpřístupnit.",
                    "Could not access the sound file.", "Die Tondatei ist nicht zugänglich.");
            }
        } else if (request == SCAN) {
            // The scanner's address extra is passed on only when valid accepts it.
            String value = data.getStringExtra("address");
            if (valid(value)) {
                event("scan", "", value);
            }
        }
    }

    /**
     * Posts only with a live Activity, alerts on, and an id of 64 hex characters. The id is the
     * notification tag, so each payment gets its own notification and a repeated id replaces the
     * earlier one.
     */
    public static void payment(String id) {
        LkctWalletActivity activity = activity();
        if (activity == null || !alerts() || id == null || !id.matches("[0-9a-fA-F]{64}")) {
            return;
        }
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Returns quietly when notifications are switched off for the app.
        if (!manager.areNotificationsEnabled()) return;
        String uri = prefs(activity).getString("soundUri", "");
        boolean soundEnabled = sound();
        // A channel's sound is fixed once created, so each sound choice gets its own channel ID.
        String channelId = !soundEnabled ? "lkct_pay_silent"
            : (uri.isEmpty() ? "lkct_pay_default" : "lkct_pay_" + Integer.toHexString(uri.hashCode()));
        // For example, a picked URI whose hashCode is 255 uses channel lkct_pay_ff; the channel
        // name follows the current language.
        NotificationChannel channel = new NotificationChannel(
            channelId, text("Příchozí platby", "Incoming payments", "Zahlungseingänge"),
            NotificationManager.IMPORTANCE_DEFAULT);
        // A null sound makes the channel silent; an empty stored URI falls back to the system
        // default notification sound.
        Uri alert = soundEnabled ? (uri.isEmpty() ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(uri)) : null;
        channel.setSound(alert, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        try {
            manager.createNotificationChannel(channel);
            PendingIntent pending = PendingIntent.getActivity(activity, 3,
                new Intent(activity, LkctWalletActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // VISIBILITY_PRIVATE hides the content on a secure lock screen, and auto-cancel
            // removes the notification once it is tapped.
            manager.notify(id, 7100, new Notification.Builder(activity, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("LKCT Wallet")
                .setContentText(text("Nová příchozí platba", "New incoming payment", "Neue eingehende Zahlung"))
                .setContentIntent(pending)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).build());
        } catch (RuntimeException error) {
            // A failure creating the channel or posting becomes a status message rather than an
            // exception.
            message("Oznámení se nepodařilo zobrazit. Zkontroluj zvuk a oprávnění.",
                "Could not show the notification. Check sound and permission.",
                "Benachrichtigung fehlgeschlagen. Ton und Berechtigung prüfen.");
        }
    }

    static boolean valid(String value) {
        return value != null && value.matches("[1-9A-HJ-NP-Za-km-z]{80,128}");
    }

    /**
     * Without camera permission this only requests it; LkctWalletActivity calls scan again after a
     * grant. Both paths run on the UI thread.
     */
    public static void scan() {
        LkctWalletActivity activity = activity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA);
                return;
            }
            try {
                activity.startActivityForResult(new Intent(activity, WalletScanner.class), SCAN);
            } catch (RuntimeException unavailable) {
                message("Kamera není dostupná.", "Camera unavailable.", "Kamera nicht verfügbar.");
            }
        });
    }

    /**
     * Implemented natively; the status, settings and scan reports above all go through this
     * method.
     */
    static native void event(String type, String first, String second);
}
