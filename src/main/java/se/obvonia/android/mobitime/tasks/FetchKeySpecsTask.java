package se.obvonia.android.mobitime.tasks;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import se.obvonia.android.mobitime.Useraccount.Requests.UserAccountRequests;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.XUtils;

/**
 * The keys of the user account requests: the server's public key, fetched from the server once
 * (a GET of UserAccountRequests.BASEURI), and the app's own RSA key pair, made once per run, for
 * which the server encrypts its answers and which signs what the server must check.
 */
public class FetchKeySpecsTask {

    private static KeyPair keyPair;
    private static RSAPublicKeySpec publicKeySpec;

    public static synchronized KeyPair getKeyPair() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    /** The server's public key; fetched on the first call (not on the UI thread). */
    public static synchronized RSAPublicKeySpec getPublicKeySpec() throws IOException {
        if (publicKeySpec == null) {
            publicKeySpec = XUtils.getRSAPublicKeySpec(XConnector.load(UserAccountRequests.BASEURI));
        }
        return publicKeySpec;
    }

    /** The SHA-256 RSA signature of the bytes with the app's private key. */
    public static byte[] getSignature(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(getKeyPair().getPrivate());
        signature.update(data);
        return signature.sign();
    }
}
