/*
 * The start and the README's example: WalletHost launches LkctWalletActivity under Robolectric,
 * then this plays the native wallet side, making a few bridge calls as the native code would and
 * printing what comes back, as return values or through WalletExtras.event (NativeWallet prints
 * those). Run it with: mvn -q test -Dtest=WalletExample
 */
package eu.norlabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.nfc.NfcAdapter;

import eu.norlabex.lkctwallet.LkctMiningService;
import eu.norlabex.lkctwallet.LkctWalletActivity;
import eu.norlabex.lkctwallet.MiningDeviceState;
import eu.norlabex.lkctwallet.NodePackage;
import eu.norlabex.lkctwallet.WalletExtras;
import eu.norlabex.lkctwallet.WalletSecurity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletExample {
    private static void print(String call, Object result) {
        System.out.println("native -> " + call + (result == null ? "" : " = " + result));
    }

    @Test
    public void playTheNativeWallet() throws Exception {
        NativeWallet.print = true;
        LkctWalletActivity wallet = WalletHost.start().get();
        print("started " + wallet.getComponentName().flattenToShortString(), null);

        LkctWalletActivity.setWalletLanguage("en");
        WalletExtras.setAlerts(true);
        print("alerts()", WalletExtras.alerts());
        WalletExtras.payment("5f".repeat(32));
        print("payment(5f5f...) notifications", shadowOf(wallet.getSystemService(NotificationManager.class)).size());

        WalletExtras.scan();
        print("scan() asked for", Arrays.toString(shadowOf(wallet).getLastRequestedPermission().requestedPermissions));

        print("startMining(activity)", LkctMiningService.startMining(wallet));
        print("snapshot(activity)", Arrays.toString(MiningDeviceState.snapshot(wallet)));
        LkctMiningService.stopMining(wallet);

        WalletSecurity.biometric("main", "enrol-1", "wallet password", true);
        BiometricSensor.touch();
        WalletHost.runUntil(() -> WalletSecurity.enrolled("main"), 5);
        print("enrolled(\"main\")", WalletSecurity.enrolled("main"));

        print("hasNfc()", WalletSecurity.hasNfc());
        shadowOf(NfcAdapter.getDefaultAdapter(wallet)).setEnabled(true);
        NdefCard card = new NdefCard(null, true, 512);
        WalletSecurity.card("backup-1", "correct horse battery", "pulse orbit velvet canyon", true);
        shadowOf(NfcAdapter.getDefaultAdapter(wallet)).dispatchTagDiscovered(card.tag);
        WalletHost.runUntil(() -> NativeWallet.events.stream().anyMatch(event -> event.get(0).equals("written")), 30);
        print("card holds", card.message().getRecords()[0].toMimeType());

        print("NodePackage.daemon(activity)", "\"" + NodePackage.daemon(wallet) + "\"");
    }
}
