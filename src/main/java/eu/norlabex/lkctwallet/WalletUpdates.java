/*
 * Checks for a newer wallet release, offers it in a dialog, downloads it with the system
 * DownloadManager, then polls that download until it ends, verifies the file and starts
 * WalletInstallActivity with the expected hash, size, code and version. The static flags and the
 * offer dialog are only touched on the main thread, while release lookups, download queries and
 * file checks run on one background worker and post their results back. A started download is
 * remembered in private preferences under its download id, so a later check or resume polls it
 * instead of starting a new check.
 */
package eu.norlabex.lkctwallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WalletUpdates {
    /**
     * One thread runs checks, polls and verification, so their cache file work never overlaps.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static final String DOWNLOAD_ID = "downloadId";
    /**
     * checking marks a lookup in flight, manualRequested records whether any caller during it
     * asked manually, nextCheck is the elapsedRealtime before which automatic checks are skipped,
     * and polling blocks overlapping polls.
     */
    private static boolean checking;
    private static boolean manualRequested;
    private static long nextCheck;
    private static AlertDialog offer;
    private static boolean polling;

    private WalletUpdates() {}

    public static void check(Context context, boolean manual) {
        // Dialogs need an activity, so other contexts do nothing.
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        activity.runOnUiThread(() -> {
            if (!alive(activity) || (offer != null && offer.isShowing())) return;
            // A remembered download wins over a new check: a manual request also gets the cancel
            // dialog, and polling is resumed.
            if (prefs(activity).contains(DOWNLOAD_ID)) {
                if (manual) showDownloadOptions(activity);
                resume(activity);
                return;
            }
            // A manual request arriving during an automatic check is merged in, so the result
            // still shows its message.
            if (checking) { manualRequested |= manual; return; }
            // Automatic checks are throttled: after a shown result nextCheck is now plus 900,000
            // ms, after a failure now plus 60,000 ms.
            if (!manual && SystemClock.elapsedRealtime() < nextCheck) return;
            checking = true;
            manualRequested = manual;
            if (manual) Toast.makeText(activity, R.string.wallet_update_checking, Toast.LENGTH_SHORT).show();
            worker.execute(() -> {
                try {
                    PackageInfo installed = WalletRelease.installed(activity);
                    WalletRelease latest = WalletRelease.latest(WalletRelease.signerOf(installed));
                    long current = WalletRelease.codeOf(installed);
                    activity.runOnUiThread(() -> checked(activity, latest, current));
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        checking = false;
                        nextCheck = SystemClock.elapsedRealtime() + 60_000;
                        if (manualRequested) message(activity, R.string.wallet_update_check_error);
                    });
                }
            });
        });
    }

    private static boolean alive(Activity a) {
        return !a.isFinishing() && !a.isDestroyed();
    }

    private static void message(Activity a, int text) {
        if (alive(a)) new AlertDialog.Builder(a).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    private static void checked(Activity activity, WalletRelease release, long current) {
        checking = false;
        // An automatic result is dropped when the activity has lost focus, and nextCheck is left
        // unchanged so the next automatic check can run at once.
        if (!alive(activity) || (!manualRequested && !activity.hasWindowFocus())) return;
        nextCheck = SystemClock.elapsedRealtime() + 15 * 60_000;
        // A null release gets the no-track message, and a code not above the installed one counts
        // as current.
        if (release == null || release.code <= current) {
            if (manualRequested) message(activity,release == null ? R.string.wallet_update_no_track : R.string.wallet_update_current);
            return;
        }
        SharedPreferences prefs = prefs(activity);
        // Later stores the release code and now plus 86,400,000 ms, so automatic offers of that
        // same code stay hidden for a day, while a higher code is offered at once.
        if (!manualRequested && prefs.getLong("snoozedCode", 0) == release.code && System.currentTimeMillis() < prefs.getLong("snoozedUntil", 0)) return;
        offer = new AlertDialog.Builder(activity)
            .setTitle(R.string.wallet_update_title)
            .setMessage(activity.getString(R.string.wallet_update_offer, release.version))
            .setPositiveButton(R.string.wallet_update_install, (d, w) -> download(activity, release))
            .setNegativeButton(R.string.wallet_update_later, (d, w) -> prefs.edit().putLong("snoozedCode", release.code).putLong("snoozedUntil", System.currentTimeMillis() + 86_400_000).apply())
            .create();
        // Clearing offer on dismiss lets check run again, since an open offer makes it return
        // early.
        offer.setOnDismissListener(d -> offer = null);
        // The owner lets destroy find the offer belonging to a given activity.
        offer.setOwnerActivity(activity);
        offer.show();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("wallet-updates", Activity.MODE_PRIVATE);
    }

    private static void download(Activity activity, WalletRelease release) {
        // Only one download is tracked at a time.
        if (prefs(activity).contains(DOWNLOAD_ID)) return;
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        long id = -1;
        try {
            id = downloads.enqueue(new DownloadManager.Request(Uri.parse(release.url.toString()))
                .setMimeType("application/vnd.android.package-archive")
                .setTitle(activity.getString(R.string.wallet_update_downloading))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE));
            // commit writes the receipt synchronously, and if it fails the catch removes the
            // already queued download so none is left untracked.
            if (!prefs(activity).edit().putLong(DOWNLOAD_ID, id).putLong("downloadCode", release.code)
                    .putString("downloadVersion", release.version).putLong("downloadSize", release.bytes)
                    .putString("downloadHash", release.sha256).commit()) throw new IOException("Cannot remember update download");
            Toast.makeText(activity, R.string.wallet_update_downloading, Toast.LENGTH_SHORT).show();
            resume(activity);
        } catch (Exception error) {
            // id is only zero or more once enqueue returned.
            if (id >= 0) downloads.remove(id);
            clearDownload(activity);
            message(activity, R.string.wallet_update_download_error);
        }
    }

    private static void clearDownload(Context context) {
        prefs(context).edit().remove(DOWNLOAD_ID).remove("downloadCode").remove("downloadVersion").remove("downloadSize").remove("downloadHash").apply();
    }

    private static void showDownloadOptions(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.wallet_update_downloading)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // The id is read before clearDownload removes it.
                long id = prefs(activity).getLong(DOWNLOAD_ID, -1);
                clearDownload(activity);
                if (id >= 0) activity.getSystemService(DownloadManager.class).remove(id);
            }).show();
    }

    // An offer left open when its activity is destroyed would never run its dismiss listener, so
    // it would block later checks and keep the activity.
    static void destroy(Activity activity) {
        if (offer != null && offer.getOwnerActivity() == activity) offer.dismiss();
    }

    public static void resume(Activity activity) {
        ui.postDelayed(() -> poll(activity), 500);
    }

    private static void poll(Activity activity) {
        // Polling only runs while the activity is focused, and a lost focus ends the polling chain
        // until resume is called again.
        if (!alive(activity) || !activity.hasWindowFocus() || polling) return;
        SharedPreferences prefs = prefs(activity);
        long id = prefs.getLong(DOWNLOAD_ID, -1);
        if (id < 0) return;
        long expectedSize = prefs.getLong("downloadSize", -1);
        long expectedCode = prefs.getLong("downloadCode", -1);
        // The receipt is read on the main thread before the worker starts, so the worker compares
        // against this snapshot.
        String expectedVersion = prefs.getString("downloadVersion", "");
        String expectedHash = prefs.getString("downloadHash", "");
        polling = true;
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        worker.execute(() -> {
            // A missing row, as after a removed download, or any exception, including a failed
            // verification, ends as STATUS_FAILED.
            int status = DownloadManager.STATUS_FAILED;
            try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) verifyDownloaded(activity, downloads, id, expectedSize, expectedHash, expectedVersion, expectedCode);
                }
            } catch (Exception error) {
                status = DownloadManager.STATUS_FAILED;
            }
            int finalStatus = status;
            ui.post(() -> {
                polling = false;
                // If the download was cancelled or replaced meanwhile, this result is ignored.
                if (prefs(activity).getLong(DOWNLOAD_ID, -1) != id) return;
                if (finalStatus == DownloadManager.STATUS_SUCCESSFUL || finalStatus == DownloadManager.STATUS_FAILED) {
                    // A finished result waits while unfocused, keeping the receipt so a later
                    // resume handles it.
                    if (!alive(activity) || !activity.hasWindowFocus()) return;
                    clearDownload(activity);
                    downloads.remove(id);
                    if (finalStatus == DownloadManager.STATUS_FAILED) message(activity, R.string.wallet_update_download_error);
                    else {
                        Intent intent = new Intent(activity, WalletInstallActivity.class);
                        intent.putExtra("sha256", expectedHash);
                        intent.putExtra("bytes", expectedSize);
                        intent.putExtra("code", expectedCode);
                        intent.putExtra("version", expectedVersion);
                        activity.startActivity(intent);
                    }
                } else ui.postDelayed(() -> poll(activity), 2_000);
            });
        });
    }

    // Copies the finished download into the update cache and checks it against the stored receipt.
    private static void verifyDownloaded(Context context, DownloadManager downloads, long id, long bytes, String expectedSha, String expectedVersion, long expectedCode) throws Exception {
        // A usable receipt has a positive size and exactly 64 lowercase hex digits.
        if (bytes <= 0 || !expectedSha.matches("[0-9a-f]{64}")) throw new IOException("Invalid download receipt");
        File directory = WalletRelease.directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update cache unavailable");
        // The cache file is named by its hash, so a copy verified before is reused without copying
        // again.
        File downloaded = new File(directory, expectedSha + ".apk");
        if (downloaded.isFile() && WalletRelease.verifyFile(downloaded, expectedSha, bytes)) {
            WalletRelease.verifyUpgrade(context, downloaded, expectedCode, expectedVersion);
            return;
        }
        // The temporary file sits in the cache directory itself, so the final rename stays within
        // one directory.
        File temporary = File.createTempFile("download-", ".apk", directory);
        try {
            try (ParcelFileDescriptor descriptor = downloads.openDownloadedFile(id);
                 InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The copy stops once it passes the receipt size, for example a stream
                    // reaching byte 1,000,001 against a receipt of 1,000,000.
                    if (total > bytes) throw new IOException("APK exceeds manifest size");
                    output.write(buffer, 0, read);
                }
                // Syncing flushes the data to disk before verifyFile reads it back.
                output.getFD().sync();
            }
            if (!WalletRelease.verifyFile(temporary, expectedSha, bytes)) throw new IOException("APK checksum mismatch");
            WalletRelease.verifyUpgrade(context, temporary, expectedCode, expectedVersion);
            // Checking the id again means a cancel during verification fails this run, and the
            // file only takes its hash name after both checks passed.
            if (prefs(context).getLong(DOWNLOAD_ID, -1) != id || !temporary.renameTo(downloaded)) throw new IOException("Download no longer active");
            File[] caches = directory.listFiles((parent, name) -> name.endsWith(".apk"));
            // Every other cached APK is deleted, leaving only the verified one.
            if (caches != null) for (File cache : caches) if (!cache.equals(downloaded)) cache.delete();
        } finally {
            // After a successful rename the temporary path no longer exists, so this only removes
            // leftovers from a failed run.
            temporary.delete();
        }
    }
}
