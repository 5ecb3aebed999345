/*
 * Stand-in for an NFC card. Robolectric's ShadowNfcAdapter dispatches a Tag, but a Tag there has no
 * tag service behind it, so Ndef cannot reach a card. This is a plain in-memory NDEF card (blank or
 * holding a message, writable or not, with a size limit), and Link is the Ndef shadow that reads
 * and writes it; Robolectric's own ShadowBasicTagTechnology connects and closes.
 */
package eu.norlabex.host;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

public final class NdefCard {
    private static final Map<Tag, NdefCard> cards = new ConcurrentHashMap<>();
    private static long serial;

    private final boolean writable;
    private final int maxSize;
    private byte[] content;
    public final Tag tag;

    /** A blank card has no message. */
    public NdefCard(NdefMessage message, boolean writable, int maxSize) {
        this.writable = writable;
        this.maxSize = maxSize;
        this.content = message == null ? null : message.toByteArray();
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        serial++;
        tag = Tag.createMockTag(new byte[] { 4, (byte) serial, 0x4c, 0x4b }, new int[] { TagTechnology.NDEF },
            new Bundle[] { extras }, serial);
        cards.put(tag, this);
    }

    public synchronized NdefMessage message() throws FormatException {
        return content == null ? null : new NdefMessage(content);
    }

    synchronized void write(NdefMessage message) throws IOException {
        byte[] bytes = message.toByteArray();
        if (!writable || bytes.length > maxSize) throw new IOException("Write failed");
        content = bytes;
    }

    @Implements(Ndef.class)
    public static class Link extends ShadowBasicTagTechnology {
        @RealObject private Ndef ndef;

        private NdefCard card() throws TagLostException {
            NdefCard card = cards.get(ndef.getTag());
            if (card == null) throw new TagLostException();
            return card;
        }

        @Implementation
        protected NdefMessage getNdefMessage() throws IOException, FormatException {
            // Unlike the platform's Ndef, which throws IllegalStateException until connect() is
            // called, these calls reach the card whether or not the tag is connected.
            return card().message();
        }

        @Implementation
        protected void writeNdefMessage(NdefMessage message) throws IOException {
            card().write(message);
        }
    }
}
