// Stand-in for the billing service (no billing library is served; not rebuilt): it answers that
// nothing was paid. Only test code (package billing) can switch it to paid; then a purchase comes
// back with its JSON and a signature.
package billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Billing {
    static boolean paid;

    /** null while unpaid; otherwise the purchase of the product. */
    public static Purchase purchase(String productId) {
        if (!paid) {
            return null;
        }
        String json = "{\"productId\":\"" + productId.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Purchase {
        private final String json;
        private final String signature;

        Purchase(String json, String signature) {
            this.json = json;
            this.signature = signature;
        }

        public String getJson() {
            return json;
        }

        /** Base64 of the SHA-256 of the JSON. */
        public String getSignature() {
            return signature;
        }
    }
}
