/*
 * Stand-in for the native wallet code (Qt/C++, not in this repo) on the receiving end of
 * WalletExtras.event: a Robolectric shadow of that native method. It keeps every event it gets
 * since WalletHost.start, in order, for the tests to read, and prints each one when the start asks
 * it to.
 */
package eu.norlabex.host;

import eu.norlabex.lkctwallet.WalletExtras;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WalletExtras.class)
public class NativeWallet {
    /** Each event as [type, first, second]. Card and download results arrive from worker threads. */
    public static final List<List<String>> events = new CopyOnWriteArrayList<>();
    public static volatile boolean print;

    @Implementation
    protected static void event(String type, String first, String second) {
        events.add(List.of(type, first, second));
        if (print) System.out.println("native <- " + type + " [" + first + "] " + second);
    }
}
