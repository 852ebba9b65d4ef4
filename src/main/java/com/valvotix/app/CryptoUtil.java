package com.valvotix.app;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Random keys, base64url, the HMAC-SHA256 that signs signalling messages with the link key, and
 * the P-256 check of the recipient's delivery receipt.
 */
public final class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {}

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** URL-safe alphabet without padding, as in the link fragment. */
    public static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static String sign(byte[] secret, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return base64Url(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    /** Compares in constant time, so a forged signature learns nothing from timing. */
    public static boolean verify(byte[] secret, String body, String signature) throws Exception {
        return MessageDigest.isEqual(sign(secret, body).getBytes(StandardCharsets.US_ASCII),
                signature.getBytes(StandardCharsets.US_ASCII));
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
        return text.toString();
    }

    /**
     * Checks a WebCrypto ECDSA signature: the raw 64-byte r||s, base64url, over the text's UTF-8
     * bytes, with the public JWK's x and y. SHA256withECDSA takes DER, so r||s is re-encoded.
     */
    public static boolean verifyP256(JSONObject jwk, String text, String signature) throws Exception {
        byte[] raw = Base64.getUrlDecoder().decode(signature);
        if (raw.length != 64) return false;
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(
                new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("x"))),
                new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("y"))));
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(der(Arrays.copyOfRange(raw, 0, 32), Arrays.copyOfRange(raw, 32, 64)));
    }

    /** SEQUENCE of two INTEGERs; each fits in a short-form length for P-256. */
    private static byte[] der(byte[] r, byte[] s) {
        byte[] first = new BigInteger(1, r).toByteArray();
        byte[] second = new BigInteger(1, s).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(first.length + second.length + 4);
        out.write(0x02);
        out.write(first.length);
        out.write(first, 0, first.length);
        out.write(0x02);
        out.write(second.length);
        out.write(second, 0, second.length);
        return out.toByteArray();
    }
}
