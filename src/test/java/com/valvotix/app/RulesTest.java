/*
 * Checks the app's standalone rules under Robolectric, with no server or peer involved. Two tests
 * sign and verify through CryptoUtil: a keyed signature over a signal body, and a raw P-256 ECDSA
 * signature checked against a public key given as base64url x and y coordinates. One test drives
 * SessionStore through upsert, active lookup, listing and later updates, and checks that the retry
 * window closes at expiry. The last loads a selected file from FolderProvider with its size column
 * turned off, so the size has to come from the file's content.
 */
package com.valvotix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvotix.stubs.FolderProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHarness {
    /**
     * The same key and body verify, while changing only the letter case of the body, or verifying
     * with a new random 32-byte key, must fail.
     */
    @Test public void signalSignatureRejectsAChangedBody() throws Exception {
        byte[] key = CryptoUtil.randomBytes(32);
        String signature = CryptoUtil.sign(key, "{\"kind\":\"ice\"}");
        assertTrue(CryptoUtil.verify(key, "{\"kind\":\"ice\"}", signature));
        assertFalse(CryptoUtil.verify(key, "{\"kind\":\"ICE\"}", signature));
        assertFalse(CryptoUtil.verify(CryptoUtil.randomBytes(32), "{\"kind\":\"ice\"}", signature));
    }

    @Test public void receiptSignatureAcceptsRawP256OnlyFromItsKey() throws Exception {
        KeyPair signer = p256();
        // The P1363 variant gives the signature as the fixed 64-byte r-then-s form rather than
        // DER, which is the raw form verifyP256 receives here after base64url encoding.
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(signer.getPrivate());
        signature.update("payload".getBytes(StandardCharsets.UTF_8));
        String raw = CryptoUtil.base64Url(signature.sign());
        assertTrue(CryptoUtil.verifyP256(jwk(signer), "payload", raw));
        assertFalse(CryptoUtil.verifyP256(jwk(signer), "payload!", raw));
        // The public key of a freshly generated pair must reject a signature made with a different
        // key.
        assertFalse(CryptoUtil.verifyP256(jwk(p256()), "payload", raw));
    }

    @Test public void storeKeepsSessionsAndFindsTheActiveOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionStore.upsert(context, record("done", 1, TransferSnapshot.Phase.COMPLETE, "Transfer complete", "", 1000));
        SessionStore.upsert(context, record("live", 2, TransferSnapshot.Phase.WAITING, "Private link ready", "Waiting", 2000));
        // Only live has a WAITING snapshot, and active is expected to return it rather than the
        // COMPLETE record.
        SessionRecord live = SessionStore.active(context);
        assertEquals("live", live.id);
        assertEquals("receiver-live", live.room.receiverTicket());
        assertEquals("a.txt", live.files.get(0).name);
        assertArrayEquals(new byte[32], live.secret);
        // list is expected to put live, which was upserted second and has the larger numbers,
        // ahead of done.
        assertEquals(List.of("live", "done"), SessionStore.list(context).stream().map(record -> record.id).toList());

        SessionStore.updateSenderTicket(context, "live", "resume-1", 9000);
        // The snapshot carries the session id live, which is how updateSnapshot finds the record
        // to change.
        SessionStore.updateSnapshot(context, new TransferSnapshot(TransferSnapshot.Phase.FAILED, "Transfer stopped", "Lost", "", 0, 5, 0, "live", 9000));
        SessionRecord moved = SessionStore.get(context, "live");
        assertEquals("resume-1", moved.room.senderTicket());
        assertEquals(9000, moved.expiresAt);
        assertEquals("Lost", moved.snapshot.detail);
        // Retry is allowed at 8999 but not at 9000, the new expiresAt, so the window ends exactly
        // at expiry.
        assertTrue(moved.canRetry(8999));
        assertFalse(moved.canRetry(9000));
        // With live now FAILED and done COMPLETE, no stored session counts as active.
        assertEquals(null, SessionStore.active(context));
    }

    @Test public void selectedFileCountsASizeTheProviderDoesNotGive() throws Exception {
        // This static flag is shared with the provider. With it off, the cursor has no SIZE
        // column, so the 70,000 bytes have to be counted from the stream.
        FolderProvider.sizes = false;
        List<SelectedFile> files = SelectedFile.load(RuntimeEnvironment.getApplication(), uris(file("clip.bin", 70_000)));
        assertEquals(70_000, files.get(0).size);
        assertEquals("clip.bin", files.get(0).name);
        assertEquals("application/octet-stream", files.get(0).mime);
    }

    private static KeyPair p256() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Only x and y are put in, so the test shows that verifyP256 needs no kty or crv fields.
     */
    private static JSONObject jwk(KeyPair pair) throws Exception {
        ECPublicKey key = (ECPublicKey) pair.getPublic();
        return new JSONObject().put("x", coordinate(key.getW().getAffineX())).put("y", coordinate(key.getW().getAffineY()));
    }

    private static String coordinate(BigInteger value) {
        // toByteArray is big-endian two's complement, so a coordinate with its top bit set comes
        // back as 33 bytes with a leading zero. Keeping the last 32 bytes drops that sign byte.
        byte[] bytes = value.toByteArray();
        return CryptoUtil.base64Url(Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length));
    }
}
