/*
 * Sends user-account calls to the server at BASEURI over an encrypted protocol-buffer exchange.
 * Each method builds a MobitimeProtocolBufferOutput with a method-specific number in field 1 and
 * the session in field 7; all but verifyAccountAttribute also add the app id in field 5. The
 * serialized bytes are wrapped under SignedMessage.KEY_MESSAGE, encrypted with FetchKeySpecsTask's
 * public key spec and posted with XConnector.load. Except for logout, the reply is decrypted with
 * the private key of FetchKeySpecsTask's key pair and parsed into a UserAccountResponse.
 */
package se.obvonia.android.mobitime.Useraccount.Requests;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.mobitime.Useraccount.Models.SignedMessage;
import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class UserAccountRequests extends MobitimeRequests {
	public static final String BASEURI = "/cgi/mtc/ua";

	/**
	 * Field 1 is 1 and no account attribute is sent. The session is added only when both session
	 * and session.session are non-null.
	 */
	public static UserAccountResponse getUserAccount(UserSession session, int language) throws Exception {
		MobitimeProtocolBufferOutput output = new MobitimeProtocolBufferOutput(BASEURI, language);
		output.write(1, 1L);
		writeAppId(5, output);

		if (session != null) {
			if (session.session != null) {
				output.writeIfNotNull(7, session.session);
			}
		}

		// The client public key goes into field 2, and the reply is decrypted with the private key
		// from this same pair, so both come from a single getKeyPair call.
		KeyPair keyPair = FetchKeySpecsTask.getKeyPair();
		output.write(2, XUtils.getByteArrayOutput((RSAPublicKey) keyPair.getPublic()));

		// Every field must be written to output before toByteArray here, since only the bytes
		// taken at this point are wrapped and sent.
		ProtocolBufferOutput osPlain = new ProtocolBufferOutput();
		osPlain.write(SignedMessage.KEY_MESSAGE, output.toByteArray());

		byte[] result = XConnector.load(output.getUrl(),
				XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), osPlain.toByteArray()));

		// Network, encryption or decryption failures propagate to the caller as the declared
		// Exception.
		result = XUtils.decryptNew(keyPair.getPrivate(), result);

		ProtocolBufferInput input = new ProtocolBufferInput(result);

		return new UserAccountResponse(input);
	}


	/**
	 * Creates a User Account with an account attribute (email or phone)
	 *
	 * @param uaa      userAccountAttribute to send
	 * @param session  user session
	 * @param language id of user's language
	 */
	public static UserAccountResponse registerAccountAttribute(UserAccountAttribute uaa, UserSession session, final int language) throws Exception {
		MobitimeProtocolBufferOutput output = new MobitimeProtocolBufferOutput(BASEURI, language);
		// Field 1 is 6 here. Field 4 carries the serialized attribute and field 9 the unit written
		// by Unit.WriteUnit.
		output.write(1, 6L);
		output.write(4, uaa.getProtocolBufferOutput());

		writeAppId(5, output);

		if (session != null) {
			output.writeIfNotNull(7, session.session);
		}

		Unit.WriteUnit(9, output);

		KeyPair keyPair = FetchKeySpecsTask.getKeyPair();
		output.write(2, XUtils.getByteArrayOutput((RSAPublicKey) keyPair.getPublic()));

		ProtocolBufferOutput osPlain = new ProtocolBufferOutput();
		osPlain.write(SignedMessage.KEY_MESSAGE, output.toByteArray());
		byte[] result = XConnector.load(output.getUrl(),
				XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), osPlain.toByteArray()));

		result = XUtils.decryptNew(keyPair.getPrivate(), result);

		ProtocolBufferInput input = new ProtocolBufferInput(result);

		return new UserAccountResponse(input);
	}


	/**
	 * Logs in an User Account with an account attribute (email or phone)
	 *
	 * @param uaa      userAccountAttribute to send
	 * @param session  user session
	 * @param language id of user's language
	 */
	public static UserAccountResponse login(UserAccountAttribute uaa, UserSession session, int language) throws Exception {
		MobitimeProtocolBufferOutput output = new MobitimeProtocolBufferOutput(BASEURI, language);
		// Same field layout as registerAccountAttribute, except that field 1 is 7.
		output.write(1, 7L);
		output.write(4, uaa.getProtocolBufferOutput());

		writeAppId(5, output);

		if (session != null) {
			output.writeIfNotNull(7, session.session);
		}
		Unit.WriteUnit(9, output);

		KeyPair keyPair = FetchKeySpecsTask.getKeyPair();
		output.write(2, XUtils.getByteArrayOutput((RSAPublicKey) keyPair.getPublic()));

		ProtocolBufferOutput osPlain = new ProtocolBufferOutput();
		osPlain.write(SignedMessage.KEY_MESSAGE, output.toByteArray());
		byte[] result = XConnector.load(output.getUrl(),
				XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), osPlain.toByteArray()));

		result = XUtils.decryptNew(keyPair.getPrivate(), result);

		ProtocolBufferInput input = new ProtocolBufferInput(result);

		return new UserAccountResponse(input);
	}


	/**
	 * Verifies the user's otp token
	 *
	 * @param hash hash of the otp token
	 */
	public static UserAccountResponse verifyAccountAttribute(UserSession session, String token, String hash, int language) throws Exception {
		MobitimeProtocolBufferOutput output = new MobitimeProtocolBufferOutput(BASEURI, language);

		// Field 1 is 3, the token goes in field 6 and the hash in field 8. Neither the app id nor
		// a client public key is written.
		output.write(1, 3L);
		output.write(6, token);
		output.write(8, hash);

		if (session != null) {
			output.writeIfNotNull(7, session.session);
		}

		ProtocolBufferOutput osPlain = new ProtocolBufferOutput();
		osPlain.write(SignedMessage.KEY_MESSAGE, output.toByteArray());
		// The signature covers the same bytes placed under KEY_MESSAGE, since nothing is written
		// to output between the two toByteArray calls.
		osPlain.write(SignedMessage.KEY_SIGNATURE, FetchKeySpecsTask.getSignature(output.toByteArray()));

		byte[] result = XConnector.load(output.getUrl(),
				XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), osPlain.toByteArray())); // Sends encrypted message

		// The reply is decrypted with FetchKeySpecsTask's private key even though this request
		// carries no public key field.
		result = XUtils.decryptNew(FetchKeySpecsTask.getKeyPair().getPrivate(), result);
		ProtocolBufferInput input = new ProtocolBufferInput(result);

		return new UserAccountResponse(input);
	}

	public static void logout(UserSession session, int language, boolean permanent) {
		MobitimeProtocolBufferOutput output = new MobitimeProtocolBufferOutput(BASEURI, language);
		// Field 1 is 5 when permanent is true and 4 otherwise.
		if (permanent) {
			output.write(1, 5L);
		} else {
			output.write(1, 4L);
		}
		writeAppId(5, output);

		if (session != null) {
			output.writeIfNotNull(7, session.session);
		}

		KeyPair keyPair = FetchKeySpecsTask.getKeyPair();
		output.write(2, XUtils.getByteArrayOutput((RSAPublicKey) keyPair.getPublic()));

		ProtocolBufferOutput osPlain = new ProtocolBufferOutput();
		osPlain.write(SignedMessage.KEY_MESSAGE, output.toByteArray());
		// The reply is neither decrypted nor parsed. Any failure is only printed, so the caller
		// gets no indication of whether logout reached the server.
		try {
			XConnector.load(output.getUrl(),
					XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), osPlain.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
