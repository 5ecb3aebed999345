/*
 * Tests WalletSecurity's biometric password store and its NFC seed backup. BiometricSensor from
 * the host drives the prompt's callbacks, and NdefCard provides tags for the NFC adapter shadow.
 * Each operation reports to the native side as NativeWallet events, which the tests compare as a
 * whole ordered list. Card sessions run on a worker while a dialog shows, so awaitEvent spins both
 * until the dialog has closed and the expected event has come.
 */
package eu.norlabex.lkctwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import eu.norlabex.host.BiometricSensor;
import eu.norlabex.host.NativeWallet;
import eu.norlabex.host.NdefCard;
import eu.norlabex.host.WalletHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class WalletSecurityTest {
    private static final String PASSPHRASE = "correct horse battery";
    private static final String SEED = "pulse orbit velvet canyon frost ladder";

    private static void biometrics(LkctWalletActivity activity, boolean available) {
        // Sets what BiometricManager reports for canAuthenticate; false makes biometric() report a
        // status without showing a prompt.
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(available);
    }

    private static ShadowNfcAdapter nfc(LkctWalletActivity activity, boolean enabled) {
        // Turns the default adapter on or off, and returns its shadow so tests can dispatch tags.
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(enabled);
        return adapter;
    }

    /** Runs the card session's worker and the main loop until this event came and the session closed. */
    private static void awaitEvent(String type) throws InterruptedException {
        // Both conditions must hold, the dialog closed and an event of this type seen, before the
        // limit of 30 given to runUntil. The assertion message is the awaited type.
        assertTrue(type, WalletHost.runUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && NativeWallet.events.stream().anyMatch(event -> event.get(0).equals(type)), 30));
    }

    @Test
    public void biometricEnrolStoresThePasswordAndUnlockReturnsIt() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        biometrics(activity, true);
        // With the last argument true, the password is enrolled under "main" behind a prompt.
        // touch authenticates, and idle runs the callback posted to the main looper.
        WalletSecurity.biometric("main", "enrol", "wallet password", true);
        assertTrue(BiometricSensor.showing());
        BiometricSensor.touch();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WalletSecurity.enrolled("main"));
        // Enrolment is per name, so "savings" stays unenrolled.
        assertFalse(WalletSecurity.enrolled("savings"));

        // Opening with an empty password and false returns the stored password in an unlock event
        // for "open". forget removes it and sends a settings event.
        WalletSecurity.biometric("main", "open", "", false);
        BiometricSensor.touch();
        shadowOf(Looper.getMainLooper()).idle();
        WalletSecurity.forget("main");
        assertFalse(WalletSecurity.enrolled("main"));
        assertEquals(List.of(List.of("settings", "enrol", ""), List.of("unlock", "open", "wallet password"),
            List.of("settings", "", "")), NativeWallet.events);
    }

    @Test
    public void biometricUnavailableOrFailedSendsAStatus() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        biometrics(activity, false);
        WalletSecurity.biometric("main", "r1", "wallet password", true);
        assertFalse(BiometricSensor.showing());
        biometrics(activity, true);
        WalletSecurity.biometric("main", "r2", "wallet password", true);
        // The sensor's error message is passed through as the status text for r2.
        BiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        // r3 gets its status with no touch at all, telling the user to use the password and set
        // biometrics up again.
        WalletSecurity.biometric("main", "r3", "", false);
        WalletSecurity.biometric("main", "r4", "wallet password", true);
        // The negative button on the prompt reports "Biometrics cancelled."
        BiometricSensor.negative();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(List.of("status", "r1", "Strong biometrics unavailable."),
            List.of("status", "r2", "Too many attempts"),
            List.of("status", "r3", "Use your wallet password and set up biometrics again."),
            List.of("status", "r4", "Biometrics cancelled.")), NativeWallet.events);
    }

    @Test
    public void nfcBackupWritesASealedSeedThatRestoreReadsBack() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        ShadowNfcAdapter adapter = nfc(activity, true);
        // A card with no NDEF message yet, so a backup may be written to it.
        NdefCard card = new NdefCard(null, true, 512);
        // With the last argument true, the seed is written as a backup under the passphrase. A
        // dialog shows until a tag is dispatched.
        WalletSecurity.card("backup", PASSPHRASE, SEED, true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        adapter.dispatchTagDiscovered(card.tag);
        awaitEvent("written");
        // The backup is exactly one record with the wallet's seed MIME type.
        NdefRecord[] records = card.message().getRecords();
        assertEquals(1, records.length);
        assertEquals("application/vnd.example.lkct-seed", records[0].toMimeType());

        // A wrong passphrase on reading gives one general status covering passphrase, capacity and
        // contact, then an end event instead of restore.
        WalletSecurity.card("wrong", "wrong passphrase", "", false);
        adapter.dispatchTagDiscovered(card.tag);
        awaitEvent("end");
        // The right passphrase returns the seed words in a restore event.
        WalletSecurity.card("restore", PASSPHRASE, "", false);
        adapter.dispatchTagDiscovered(card.tag);
        awaitEvent("restore");
        assertEquals(List.of(List.of("written", "backup", ""),
            List.of("status", "", "Check the passphrase, card capacity and contact."), List.of("end", "wrong", ""),
            List.of("restore", "restore", SEED)), NativeWallet.events);
    }

    @Test
    public void nfcBackupRefusesACardHoldingData() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        ShadowNfcAdapter adapter = nfc(activity, true);
        // A card already holding a text record must be refused for backup and left as it was,
        // which the final equals check confirms.
        NdefMessage held = new NdefMessage(NdefRecord.createTextRecord("en", "shopping list"));
        NdefCard card = new NdefCard(held, true, 512);
        WalletSecurity.card("backup", PASSPHRASE, SEED, true);
        adapter.dispatchTagDiscovered(card.tag);
        awaitEvent("end");
        assertEquals(List.of(List.of("status", "", "Card contains data. Use a blank card."), List.of("end", "backup", "")),
            NativeWallet.events);
        assertEquals(held, card.message());
    }

    @Test
    public void nfcOffOrCancelledEndsTheSessionOnce() throws Exception {
        ActivityController<LkctWalletActivity> wallet = WalletHost.start();
        LkctWalletActivity activity = wallet.get();
        // hasNfc reports the adapter being present, apart from whether it is switched on.
        assertTrue(WalletSecurity.hasNfc());
        nfc(activity, false);
        // With NFC off, the session ends at once with a status and an end event for "off".
        WalletSecurity.card("off", PASSPHRASE, SEED, true);
        nfc(activity, true);
        WalletSecurity.card("left", PASSPHRASE, SEED, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The session "left" is waiting while the activity pauses and stops. cancel then closes
        // its dialog and sends exactly one end event.
        wallet.pause().stop();
        WalletSecurity.cancel();
        assertFalse(dialog.isShowing());
        assertEquals(List.of(List.of("status", "", "Turn on NFC on your phone."), List.of("end", "off", ""),
            List.of("end", "left", "")), NativeWallet.events);
    }
}
