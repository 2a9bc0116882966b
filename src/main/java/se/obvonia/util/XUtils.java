package se.obvonia.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XUtils {

	/** Null-safe equals: two nulls are equal. */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Same length and content; two nulls are equal. */
	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** The current time in milliseconds. */
	public static long getTime() {
		return System.currentTimeMillis();
	}

	private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final String AES = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;

	/** An RSA public key as the protocol carries it: modulus, then public exponent, each p-counted. */
	public static ByteArrayOutput getByteArrayOutput(RSAPublicKey key) {
		ByteArrayOutput output = new ByteArrayOutput();
		output.writePCountedByteArray(key.getModulus().toByteArray());
		output.writePCountedByteArray(key.getPublicExponent().toByteArray());
		return output;
	}

	/** The key spec of an RSA public key written by {@link #getByteArrayOutput(RSAPublicKey)}. */
	public static RSAPublicKeySpec getRSAPublicKeySpec(byte[] encoded) {
		ByteArrayInput input = new ByteArrayInput(encoded);
		return new RSAPublicKeySpec(new BigInteger(input.readPCountedByteArray()), new BigInteger(input.readPCountedByteArray()));
	}

	/**
	 * Encrypts data of any length for the holder of the private key: a new AES key encrypts the data
	 * (GCM), and the RSA key encrypts the AES key. Layout: p-counted RSA block, p-counted IV, cipher text.
	 */
	public static byte[] publicEncryptNew(RSAPublicKeySpec keySpec, byte[] data) throws GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey aesKey = generator.generateKey();
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(keySpec));
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));

		ByteArrayOutput output = new ByteArrayOutput();
		output.writePCountedByteArray(rsa.doFinal(aesKey.getEncoded()));
		output.writePCountedByteArray(iv);
		output.writeByteArray(aes.doFinal(data));
		return output.toByteArray();
	}

	/** Decrypts what {@link #publicEncryptNew} encrypted for this private key's public key. */
	public static byte[] decryptNew(PrivateKey key, byte[] data) throws GeneralSecurityException {
		ByteArrayInput input = new ByteArrayInput(data);
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.DECRYPT_MODE, key);
		SecretKey aesKey = new SecretKeySpec(rsa.doFinal(input.readPCountedByteArray()), "AES");
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, input.readPCountedByteArray()));
		return aes.doFinal(input.readByteArray());
	}
}
