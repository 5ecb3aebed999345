/*
 * Stand-in for the phone that runs the app, on Robolectric. Before the launcher starts
 * LkctWalletActivity it clears what the native side and the biometric prompt kept from an earlier
 * run, installs the device key store, declares 6 GiB of memory, NFC hardware and a back camera,
 * gives the installed app (version 27, from the manifest) its signer, a key that the build makes,
 * and puts the download service's provider in place. The launched activity has window focus, as
 * one in front has. runUntil turns the phone's main loop while worker threads go on.
 */
package eu.norlabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.os.Looper;

import eu.norlabex.lkctwallet.LkctWalletActivity;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

public final class WalletHost {
    private WalletHost() {}

    public static ActivityController<LkctWalletActivity> start() throws Exception {
        NativeWallet.events.clear();
        BiometricSensor.reset();
        DeviceKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Fixed figures, not a device's live ones: 6L << 30 is 6,442,450,944 bytes in all, 2 GiB
        // free and a 256 MiB low-memory threshold; lowMemory stays false.
        memory.totalMem = 6L << 30;
        memory.availMem = 2L << 30;
        memory.threshold = 256L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            PackageParser.signingInfo(signature("wallet"));
        Robolectric.setupContentProvider(DownloadService.Provider.class, "downloads");
        ActivityController<LkctWalletActivity> wallet = Robolectric.buildActivity(LkctWalletActivity.class,
            packages.getLaunchIntentForPackage(app.getPackageName())).setup();
        wallet.windowFocusChanged(true);
        return wallet;
    }

    /**
     * Turns the main loop 100 ms of its clock at a time until done() holds; false if it still
     * does not after the given seconds of real time.
     */
    public static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            // Unlike a phone's main loop, this one runs only inside this call: each turn moves its
            // clock 100 ms against about 10 ms of real sleep, so 5 seconds may cover about 50
            // seconds of clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }

    /** Installs a package on the phone, signed by the named key of the build's key store. */
    public static void install(PackageInfo info, String signer) throws Exception {
        info.signingInfo = PackageParser.signingInfo(signature(signer));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static Signature signature(String alias) throws Exception {
        return new Signature(keys().getCertificate(alias).getEncoded());
    }

    /** The key store that the build makes: the release server's key and the signing keys. */
    static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("lkct.host.keys"))) {
            keys.load(in, password());
        }
        return keys;
    }

    static char[] password() {
        return System.getProperty("lkct.host.password").toCharArray();
    }
}
