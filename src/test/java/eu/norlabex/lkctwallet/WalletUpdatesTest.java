/*
 * Tests the self-update path against a local release server. publish copies an APK from the
 * fixtures folder, named by the lkct.host.fixtures property, into the server folder and writes a
 * feed listing it under one signer variant. WalletUpdates.check fetches the feed on a worker and
 * shows a dialog, which the tests match by string resource. Accepting the offer downloads the APK
 * into the cache and starts WalletInstallActivity. That activity verifies the APK, goes through
 * the unknown-sources setting, then passes the system installer a content URI. Other tests cover
 * automatic-check pauses, refusal of other signers or mismatched details, and the node package
 * path through NodePackage.
 */
package eu.norlabex.lkctwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import eu.norlabex.host.ReleaseServer;
import eu.norlabex.host.WalletHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WalletUpdatesTest {
    /**
     * Six placeholders in order: variant key, version name, version code, size, SHA-256 hex, and
     * the file name added to the download path.
     */
    private static final String FEED = "{\"schema\":1,\"channel\":\"release\",\"package\":\"eu.norlabex.lkctwallet\","
        + "\"variants\":{\"%s\":{\"version_name\":\"%s\",\"version_code\":%d,\"size_bytes\":%d,\"sha256\":\"%s\","
        + "\"url\":\"https://wallet-downloads.example/lkct/downloads/%s\"}}}";

    private static Path fixture(String name) {
        // If the property is unset, Paths.get receives null and throws NullPointerException.
        return Paths.get(System.getProperty("lkct.host.fixtures"), name);
    }

    private static String sha256(Path file) throws Exception {
        // Lower-case hex from WalletRelease, the same form that names cached files as
        // <sha256>.apk.
        return WalletRelease.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    private static String variant(Activity activity) throws Exception {
        // The installed package's signer, as WalletRelease reports it, is the feed key this build
        // looks up.
        return WalletRelease.signerOf(WalletRelease.installed(activity));
    }

    /** Puts the APK on the release server and lists it in the feed; returns its SHA-256. */
    private static String publish(String apk, String variant, long code, String version) throws Exception {
        // The APK lands under lkct/downloads in the server folder, the path the feed's url points
        // to.
        Path downloads = ReleaseServer.folder().toPath().resolve("lkct/downloads");
        Files.createDirectories(downloads);
        Files.copy(fixture(apk), downloads.resolve(apk), StandardCopyOption.REPLACE_EXISTING);
        String sha256 = sha256(fixture(apk));
        Files.writeString(downloads.resolve("android-wallet-updates.json"),
            String.format(FEED, variant, version, code, Files.size(fixture(apk)), sha256, apk));
        return sha256;
    }

    private static boolean showing(Activity activity, int message, Object... args) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog yet counts as not showing, and the message must equal the formatted resource
        // exactly.
        return dialog != null && dialog.isShowing()
            && activity.getString(message, args).contentEquals(shadowOf(dialog).getMessage());
    }

    /** Runs the worker and the main loop until the dialog with this message shows, then dismisses it. */
    private static AlertDialog await(Activity activity, int message, Object... args) throws Exception {
        // The limit given to runUntil is 20. The dialog is dismissed so that a later wait for the
        // same message can't match this one, which would still be showing.
        assertTrue(activity.getString(message, args), WalletHost.runUntil(() -> showing(activity, message, args), 20));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return dialog;
    }

    @Test
    public void checkOffersANewerReleaseAndReportsOtherwise() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        String variant = variant(activity);
        // Code 28 is offered while code 27 counts as current, so the installed build sits at 27.
        publish("wallet-28.apk", variant, 28, "R20");
        WalletUpdates.check(activity, true);
        AlertDialog offer = await(activity, R.string.wallet_update_offer, "R20");
        assertEquals("Install", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        publish("wallet-28.apk", variant, 27, "R19");
        WalletUpdates.check(activity, true);
        await(activity, R.string.wallet_update_current);
        // Sixty-four zeros match no installed signer, so the feed holds no entry for this build.
        publish("wallet-28.apk", "0".repeat(64), 28, "R20");
        WalletUpdates.check(activity, true);
        await(activity, R.string.wallet_update_no_track);
        // An empty version name counts as a broken feed, giving the same check error as a missing
        // feed file.
        publish("wallet-28.apk", variant, 28, "");
        WalletUpdates.check(activity, true);
        await(activity, R.string.wallet_update_check_error);
        Files.delete(ReleaseServer.folder().toPath().resolve("lkct/downloads/android-wallet-updates.json"));
        WalletUpdates.check(activity, true);
        await(activity, R.string.wallet_update_check_error);
    }

    @Test
    public void automaticChecksWaitForFocusPauseAndSnooze() throws Exception {
        ActivityController<LkctWalletActivity> wallet = WalletHost.start();
        LkctWalletActivity activity = wallet.get();
        publish("wallet-28.apk", variant(activity), 28, "R20");
        WalletUpdates.check(activity, true);
        await(activity, R.string.wallet_update_offer, "R20");
        // An automatic check (false) right after an offer stays quiet for 15 minutes.
        WalletUpdates.check(activity, false);
        assertFalse("paused for 15 minutes", WalletHost.runUntil(() -> showing(activity, R.string.wallet_update_offer, "R20"), 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // After the pause an automatic check still waits for window focus, then offers once focus
        // returns.
        wallet.windowFocusChanged(false);
        WalletUpdates.check(activity, false);
        assertFalse("no focus", WalletHost.runUntil(() -> showing(activity, R.string.wallet_update_offer, "R20"), 2));
        wallet.windowFocusChanged(true);
        WalletUpdates.check(activity, false);
        AlertDialog offer = await(activity, R.string.wallet_update_offer, "R20");
        // "Later" snoozes automatic checks past another 15 minutes, while a manual check (true)
        // still shows the offer.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        WalletUpdates.check(activity, false);
        assertFalse("snoozed", WalletHost.runUntil(() -> showing(activity, R.string.wallet_update_offer, "R20"), 2));
        WalletUpdates.check(activity, true);
        assertTrue(WalletHost.runUntil(() -> showing(activity, R.string.wallet_update_offer, "R20"), 20));
        AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();
        // Recreating the activity closes the old dialog with it, so the new check shows a
        // different dialog object.
        LkctWalletActivity rotated = wallet.recreate().get();
        WalletUpdates.check(rotated, true);
        assertNotSame("closed with its activity", left, await(rotated, R.string.wallet_update_offer, "R20"));
    }

    @Test
    public void installDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        String sha256 = publish("wallet-28.apk", variant(activity), 28, "R20");
        WalletUpdates.check(activity, true);
        await(activity, R.string.wallet_update_offer, "R20").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs on a worker and ends by starting WalletInstallActivity. The cached
        // file wallet-updates/<sha256>.apk has the full size.
        assertTrue(WalletHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20));
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(WalletInstallActivity.class.getName(), verify.getComponent().getClassName());
        File cached = new File(activity.getCacheDir(), "wallet-updates/" + sha256 + ".apk");
        assertEquals(Files.size(fixture("wallet-28.apk")), cached.length());

        WalletInstallActivity install = Robolectric.buildActivity(WalletInstallActivity.class, verify).setup().get();
        // The install activity can't request installs yet, so it opens the unknown-sources
        // settings for this package.
        assertTrue(WalletHost.runUntil(() -> shadowOf(install).peekNextStartedActivity() != null, 20));
        Intent settings = shadowOf(install).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:eu.norlabex.lkctwallet", settings.getDataString());
        shadowOf(install.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once allowed and back from settings, it launches ACTION_INSTALL_PACKAGE. The installer
        // can't read this app's cache directly, so the APK goes through a content URI on the app's
        // walletupdates authority with a read grant.
        shadowOf(install).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(WalletHost.runUntil(() -> shadowOf(install).peekNextStartedActivity() != null, 20));
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        Uri apk = installer.getData();
        assertEquals("content://eu.norlabex.lkctwallet.walletupdates/wallet-updates/" + sha256 + ".apk", apk.toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through that URI returns exactly the cached APK's bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(apk)) {
            assertArrayEquals(Files.readAllBytes(fixture("wallet-28.apk")), in.readAllBytes());
        }
    }

    @Test
    public void updatesFromAnotherSignerOrWithOtherDetailsAreRefused() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        // This APK is listed with its own correct hash and size, yet it is refused after the
        // download. Nothing is started and the update cache is left empty.
        publish("wallet-28-other.apk", variant(activity), 28, "R20");
        WalletUpdates.check(activity, true);
        await(activity, R.string.wallet_update_offer, "R20").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity, R.string.wallet_update_download_error);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, WalletRelease.directory(activity).list().length);

        String sha256 = sha256(fixture("wallet-28.apk"));
        // The right APK sits in the cache under its hash, and hash, size and code match what was
        // published. Only the version "R21" disagrees with the published "R20", and that alone
        // brings the verify error.
        Files.copy(fixture("wallet-28.apk"), WalletRelease.directory(activity).toPath().resolve(sha256 + ".apk"));
        Intent verify = new Intent(activity, WalletInstallActivity.class).putExtra("sha256", sha256)
            .putExtra("bytes", Files.size(fixture("wallet-28.apk"))).putExtra("code", 28L).putExtra("version", "R21");
        WalletInstallActivity install = Robolectric.buildActivity(WalletInstallActivity.class, verify).setup().get();
        await(install, R.string.wallet_update_verify_error);
        assertNull(shadowOf(install).getNextStartedActivity());
    }

    @Test
    public void nodePackageFromAnotherSignerIsNotTrusted() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        // With no node package installed, daemon returns an empty string.
        assertEquals("", NodePackage.daemon(activity));
        PackageInfo node = new PackageInfo();
        node.packageName = "eu.norlabex.lkctnode";
        node.setLongVersionCode(12002);
        // A node package from another signer also gives an empty string, the same as none
        // installed.
        WalletHost.install(node, "other");
        assertEquals("", NodePackage.daemon(activity));

        Path download = activity.getCacheDir().toPath().resolve("lajkto-node.apk");
        Files.copy(fixture("node-12002-other.apk"), download);
        String sha256 = sha256(download);
        // install moves the download into node-updates/<sha256>.apk, deleting the original, and
        // starts WalletInstallActivity with node set. Verification then refuses this other-signer
        // APK.
        assertTrue(NodePackage.install(activity, download.toString(), sha256, Files.size(download), 12002));
        assertFalse(Files.exists(download));
        assertTrue(new File(activity.getCacheDir(), "node-updates/" + sha256 + ".apk").isFile());
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertTrue(verify.getBooleanExtra("node", false));
        WalletInstallActivity install = Robolectric.buildActivity(WalletInstallActivity.class, verify).setup().get();
        await(install, R.string.wallet_update_verify_error);
        assertNull(shadowOf(install).getNextStartedActivity());
    }
}
