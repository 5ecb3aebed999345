/*
 * Tests the static bridge between the native wallet and the hosted activity. LkctWalletActivity
 * keeps the current activity, and static calls on it and on WalletExtras act on that activity.
 * Results go back as events that NativeWallet records as [type, id, text] lists. Covered here are
 * which activity is registered, how a text is picked by language, the secure-window flag, alert
 * and sound preferences with the notification permission request, the sound picker with its
 * persisted URI grant, and payment notifications.
 */
package eu.norlabex.lkctwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import eu.norlabex.host.NativeWallet;
import eu.norlabex.host.WalletHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {
    /**
     * 64 hex characters, 16 repeated four times; payment accepts this shape and posts nothing for
     * "not-a-payment-id" below.
     */
    private static final String PAYMENT = "0123456789abcdef".repeat(4);

    @Test
    public void startRegistersTheNewestActivity() throws Exception {
        ActivityController<LkctWalletActivity> first = WalletHost.start();
        // currentActivity follows the newest activity: destroying the first keeps the second
        // registered, and destroying the second leaves none.
        assertSame(first.get(), LkctWalletActivity.currentActivity());
        ActivityController<LkctWalletActivity> second = Robolectric.buildActivity(LkctWalletActivity.class).setup();
        first.pause().stop().destroy();
        assertSame(second.get(), LkctWalletActivity.currentActivity());
        second.pause().stop().destroy();
        assertNull(LkctWalletActivity.currentActivity());
        // With no activity, sound() returns false even though a fresh wallet reports true, so
        // preference reads need a live activity.
        assertFalse(WalletExtras.sound());
    }

    @Test
    public void languageChoosesTheTexts() throws Exception {
        WalletHost.start();
        // message sends one of three texts as a status event with an empty id. With no language
        // set it sends the second, "de" picks the third, and "fr" falls back to the first, as the
        // event list shows.
        WalletExtras.message("cs", "en", "de");
        LkctWalletActivity.setWalletLanguage("de");
        WalletExtras.message("cs", "en", "de");
        LkctWalletActivity.setWalletLanguage("fr");
        WalletExtras.message("cs", "en", "de");
        assertEquals(List.of(List.of("status", "", "en"), List.of("status", "", "de"),
            List.of("status", "", "cs")), NativeWallet.events);
    }

    @Test
    public void protectWindowSetsAndClearsSecureFlag() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        // protectWindow sets or clears FLAG_SECURE on the current activity's window.
        LkctWalletActivity.protectWindow(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        LkctWalletActivity.protectWindow(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void alertSettingsAreStoredAndAskForNotifications() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        // Defaults are alerts off and sound on.
        assertFalse(WalletExtras.alerts());
        assertTrue(WalletExtras.sound());
        // Turning alerts on without the permission requests POST_NOTIFICATIONS with request code
        // 7113.
        WalletExtras.setAlerts(true);
        WalletExtras.setSound(false);
        assertTrue(WalletExtras.alerts());
        assertFalse(WalletExtras.sound());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7113, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Once the permission is granted, turning alerts on again must not ask: the last request
        // stays the same object.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WalletExtras.setAlerts(true);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pickedSoundIsKeptWithItsGrantUntilDefaultSound() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        WalletExtras.chooseSound();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        Uri sound = Uri.parse("content://com.android.providers.media.documents/document/audio%3A12");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(sound));
        // Accepting the pick keeps a persisted read grant on the URI, so it lasts across restarts,
        // and sends one settings event.
        assertTrue(WalletExtras.custom());
        assertEquals(sound, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(List.of(List.of("settings", "", "")), NativeWallet.events);
        // defaultSound clears the custom flag and releases the persisted grant.
        WalletExtras.defaultSound();
        assertFalse(WalletExtras.custom());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void paymentPostsOneNotificationPerIdOnTheSoundChannel() throws Exception {
        LkctWalletActivity activity = WalletHost.start().get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // With alerts off, payment posts nothing.
        WalletExtras.payment(PAYMENT);
        assertEquals(0, shadowOf(notifications).size());
        WalletExtras.setAlerts(true);
        WalletExtras.payment(PAYMENT);
        // Each notification is tagged with its payment id and uses id 7100, so a repeat for the
        // same payment replaces the earlier one. The count stays 1 after the later posts.
        Notification posted = shadowOf(notifications).getNotification(PAYMENT, 7100);
        assertNotNull(posted);
        assertEquals("lkct_pay_default", posted.getChannelId());
        assertEquals("New incoming payment", shadowOf(posted).getContentText());
        WalletExtras.payment("not-a-payment-id");
        // Sound is chosen by channel, default or silent, not per notification.
        WalletExtras.setSound(false);
        WalletExtras.payment(PAYMENT);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("lkct_pay_silent", shadowOf(notifications).getNotification(PAYMENT, 7100).getChannelId());
    }
}
