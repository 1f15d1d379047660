/*
 * Drives the two Marlin DRM callbacks with key requests built as Android Parcels and reads the
 * replies back the same way. request() marshals a version, an encoding of 1, a pair count and the
 * names and values as byte arrays. The Intertrust callback is configured by intertrust() and
 * should reply with two pairs: content-id, then a server entry whose name follows key-type. The
 * Nautilus callback returns a fixed token.
 */
package com.google.android.exoplayer.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarlinMediaDrmCallbackTest {

    private static final UUID MARLIN_UUID = UUID.fromString("5e629af5-38da-4063-8977-97ffbd9902d4");
    /**
     * Written first into every request and expected first in every reply; VERSION + 1 checks that
     * a different version is refused.
     */
    private static final int VERSION = 0x00010000;

    @Test
    public void intertrustAnswersContentIdAndServerForStreamingAndOffline() throws IOException {
        MarlinIntertrustTestMediaDrmCallback callback = intertrust();
        assertResponse(callback.executeKeyRequest(MARLIN_UUID,
                request(VERSION, "key-type", "streaming")), "ms3-url");
        // key-type need not be the first pair: here "other"/"x" comes first, and "offline" selects
        // "bb-token".
        assertResponse(callback.executeKeyRequest(MARLIN_UUID,
                request(VERSION, "other", "x", "key-type", "offline")), "bb-token");
        // Intertrust provisioning is expected to give an empty array, even for a null request.
        assertEquals(0, callback.executeProvisionRequest(MARLIN_UUID, null).length);
    }

    @Test
    public void intertrustRefusesWrongVersionMissingOrUnknownKeyType() {
        MarlinIntertrustTestMediaDrmCallback callback = intertrust();
        assertThrows(IOException.class, () -> callback.executeKeyRequest(MARLIN_UUID,
                request(VERSION + 1, "key-type", "streaming")));
        // Here "streaming" is the value of a pair named "other", so the request holds no key-type
        // at all.
        assertThrows(IOException.class, () -> callback.executeKeyRequest(MARLIN_UUID,
                request(VERSION, "other", "streaming")));
        assertThrows(IOException.class, () -> callback.executeKeyRequest(MARLIN_UUID,
                request(VERSION, "key-type", "release")));
    }

    @Test
    public void nautilusAnswersFixedTokenAndNoProvisioning() throws IOException {
        MediaDrmCallback callback = new MarlinNautilusTestMediaDrmCallback();
        assertArrayEquals("Marlin Nautilus BB".getBytes(),
                callback.executeKeyRequest(MARLIN_UUID, request(VERSION, "key-type", "streaming")));
        // Nautilus gives null for provisioning, where Intertrust gives an empty array.
        assertNull(callback.executeProvisionRequest(MARLIN_UUID, null));
    }

    private static MarlinIntertrustTestMediaDrmCallback intertrust() {
        MarlinIntertrustTestMediaDrmCallback callback = new MarlinIntertrustTestMediaDrmCallback();
        callback.setContentIds("urn:marlin:content:1");
        callback.setMS3Url("https://ms3.example/token");
        return callback;
    }

    /** A key request parcel: version, URL encoding 1, then name/value pairs. */
    private static ExoMediaDrm.KeyRequest request(int version, String... namesAndValues) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(version);
        parcel.writeInt(1);
        // The pair count is half the strings, e.g. four strings give 2 pairs and "other",
        // "streaming" gives 1.
        parcel.writeInt(namesAndValues.length / 2);
        for (String text : namesAndValues) {
            // writeByteArray writes a length before the bytes, which is what createByteArray reads
            // back in assertResponse.
            parcel.writeByteArray(text.getBytes());
        }
        byte[] data = parcel.marshall();
        parcel.recycle();
        // marshall returned a separate byte array, so the parcel can be recycled first. KeyRequest
        // has one method here, so a lambda can serve as the request.
        return () -> data;
    }

    private static void assertResponse(byte[] response, String serverKey) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(response, 0, response.length);
        // unmarshall leaves the read position at the end of the data, so it must go back to 0
        // before the reads below.
        parcel.setDataPosition(0);
        assertEquals(VERSION, parcel.readInt());
        assertEquals(1, parcel.readInt());
        // Exactly two pairs, with content-id first.
        assertEquals(2, parcel.readInt());
        assertEquals("content-id", new String(parcel.createByteArray()));
        assertEquals("urn:marlin:content:1", new String(parcel.createByteArray()));
        // The server entry's name is "ms3-url" or "bb-token", and either way its value is the MS3
        // URL set in intertrust().
        assertEquals(serverKey, new String(parcel.createByteArray()));
        assertEquals("https://ms3.example/token", new String(parcel.createByteArray()));
        parcel.recycle();
    }
}
