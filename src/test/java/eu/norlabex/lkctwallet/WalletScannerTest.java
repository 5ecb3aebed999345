/*
 * Tests QR scanning from end to end. WalletExtras.scan asks for the camera and, once allowed,
 * opens WalletScanner for a result. The scanner decodes preview frames that frame() draws and
 * returns the address, which reaches the native wallet as a scan event. Permission results go
 * through the activity's onRequestPermissionsResult, so the test calls it directly, first with a
 * denial and then with a grant.
 */
package eu.norlabex.lkctwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import eu.norlabex.host.NativeWallet;
import eu.norlabex.host.WalletHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WalletScannerTest {
    /**
     * "Lk1" plus 15 × 6 characters gives a 93-character address, wrapped in URI schemes below.
     */
    private static final String ADDRESS = "Lk1" + "9aZbHq".repeat(15);
    private static final String[] CAMERA = { Manifest.permission.CAMERA };

    @Test
    public void scanAsksForTheCameraThenOpensTheScanner() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        WalletExtras.scan();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WalletExtras.CAMERA, asked.requestCode);
        // A denial sends a status event asking for camera access.
        activity.onRequestPermissionsResult(WalletExtras.CAMERA, CAMERA, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(List.of(List.of("status", "", "Allow camera access to scan a QR code.")), NativeWallet.events);
        // The grant is set in the shadow first, so the code finds the permission when it checks
        // again after the result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(WalletExtras.CAMERA, CAMERA, new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WalletExtras.SCAN, opened.requestCode);
        assertEquals(WalletScanner.class.getName(), opened.intent.getComponent().getClassName());
    }

    @Test
    public void qrFrameWithAnAddressIsReturnedToTheWallet() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WalletExtras.scan();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<WalletScanner> controller = Robolectric.buildActivity(WalletScanner.class, opened.intent).setup();
        WalletScanner scanner = controller.get();
        // The scanner's camera is read from its private "camera" field so frames can be pushed
        // through its shadow.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "bitcoin:" + ADDRESS));
        // The frame carrying a bitcoin: URI leaves the scanner open.
        assertFalse(scanner.isFinishing());
        // The scanner decodes at most one frame per 160 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After 200 ms, past the 160 ms spacing, the lkct: frame is accepted and the scanner
        // finishes with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame(camera, "lkct:" + ADDRESS));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Handing the scanner's result intent to the wallet sends only the address, without the
        // lkct: prefix.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(List.of(List.of("scan", "", ADDRESS)), NativeWallet.events);
    }

    /** A preview frame in the camera's size whose luminance shows the text as a QR code. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square the size of the preview height, so it fills the left part of each
        // row and the rest stays white.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // A 4:2:0 preview frame holds width × height luma bytes plus half as many chroma bytes;
        // for example 640 × 480 gives 460800. Only the luma plane is drawn, since the decoder
        // reads luminance.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Columns past the square code are guarded. Rows need no guard, because the matrix
                // height equals size.height.
                boolean dark = x < code.getWidth() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
