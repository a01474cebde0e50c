/*
 * Turns text into a lower-case hexadecimal SHA-256 digest of its UTF-8 bytes, used for password
 * hashes.
 */
package calriria.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class SecurityUtils {

    private SecurityUtils() {}

    /**
     * Lower-case hex SHA-256 of the text's UTF-8 bytes.
     */
    public static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest always becomes 64 hex characters, and equal text always gives
            // equal output.
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
