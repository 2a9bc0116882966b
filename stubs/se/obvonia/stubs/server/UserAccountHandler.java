package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.mobitime.Useraccount.Models.SignedMessage;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Stand-in for the user account (sign-in) service, /cgi/mtc/ua, which is not rebuilt: a plain
 * service that keeps accounts and sessions in memory and "sends" its one-time codes by printing them
 * and keeping the last one per address in an outbox ({@link #sentCode(String)}), which a test reads
 * as a user reads the text message.
 * <ul>
 * <li>A GET answers the server's public key (XUtils.getByteArrayOutput form).</li>
 * <li>A POST is a request encrypted for that key (XUtils.publicEncryptNew): {1: request, 2: its signature}.
 * The request's field 1 is its type (1 fetch, 3 verify, 4 and 5 logout, 6 register, 7 login), 2 the app's
 * public key, 4 an attribute, 6 the code, 7 the session, 8 the code's hash. The answer is a
 * UserAccountResponse encrypted for the key in field 2, or for verify (signed, no key) the key kept for the
 * session; a verify of an unknown session or with a bad signature is a 403, an unreadable request a 400.</li>
 * </ul>
 * Texts come from the data folder's {@value #FILE}: "language;key;text" lines, language 0 where the
 * asked one (?lang=) has none.
 */
public class UserAccountHandler implements HttpHandler {

	static final String FILE = "useraccount.txt";

	/** One key pair per run, so that the key that the app fetched once stays valid for every server started. */
	private static final KeyPair KEYS = newKeyPair();
	private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();

	private final Map<String, Session> sessions = new HashMap<>();
	private final List<List<UserAccountAttribute>> accounts = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	private static class Session {
		final String id;
		RSAPublicKeySpec key;
		List<UserAccountAttribute> account;
		UserAccountAttribute codeSentTo;
		String token, hash;
		boolean verified;

		Session(String id) {
			this.id = id;
		}
	}

	/** The last code the stand-in sent to the phone number or e-mail address, or null. */
	public static String sentCode(String address) {
		return OUTBOX.get(address);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("GET")) {
			StandInServer.send(exchange, 200, XUtils.getByteArrayOutput((RSAPublicKey) KEYS.getPublic()).toByteArray());
			return;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String lang = StandInServer.query(exchange).get("lang");
		Map<String, String> texts = texts(lang == null ? "0" : lang);

		ProtocolBufferOutput answer;
		RSAPublicKeySpec key;
		try {
			ProtocolBufferInput wrapper = new ProtocolBufferInput(XUtils.decryptNew(KEYS.getPrivate(), body));
			byte[] inner = wrapper.getByteArray(SignedMessage.KEY_MESSAGE);
			ProtocolBufferInput request = new ProtocolBufferInput(inner);
			int type = request.getInt32(1);
			synchronized (this) {
				Session session = sessions.get(request.getString(7));
				if (type == 3) {
					if (session == null || !signed(session.key, inner, wrapper.getByteArray(SignedMessage.KEY_SIGNATURE))) {
						StandInServer.sendError(exchange, 403, "Unknown session or bad signature");
						return;
					}
					key = session.key;
				} else {
					key = XUtils.getRSAPublicKeySpec(request.getByteArray(2));
				}
				answer = answer(type, request, session, key, texts);
			}
		} catch (Exception e) {
			StandInServer.sendError(exchange, 400, "Unreadable user account request: " + e);
			return;
		}
		try {
			StandInServer.send(exchange, 200, XUtils.publicEncryptNew(key, answer.toByteArray()));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private ProtocolBufferOutput answer(int type, ProtocolBufferInput request, Session session, RSAPublicKeySpec key,
			Map<String, String> texts) throws GeneralSecurityException {
		ProtocolBufferOutput answer = new ProtocolBufferOutput();
		switch (type) {
			case 1: // fetch: the signup texts, and the account of a known session once it is verified
				ProtocolBufferOutput signupTexts = new ProtocolBufferOutput();
				signupTexts.write(UserAccountResponse.Texts.KEY_DESCRIPTION_CREATE, texts.get("ua_description_create"));
				signupTexts.write(UserAccountResponse.Texts.KEY_ACCEPT_PUL, texts.get("ua_accept_pul"));
				answer.write(UserAccountResponse.KEY_TEXTS, signupTexts);
				if (session != null) {
					answer.write(UserAccountResponse.KEY_SESSION, session.id);
					if (session.verified)
						writeAttributes(answer, session.account);
				}
				return ok(answer, null);
			case 3: // verify: only the code, and its hash, that was sent for this session
				if (session.token == null || !session.token.equals(request.getString(6)) || !session.hash.equals(request.getString(8)))
					return refused(answer, texts.get("ua_wrong_code"));
				session.codeSentTo.verified = session.verified = true;
				session.token = session.hash = null;
				answer.write(UserAccountResponse.KEY_SESSION, session.id);
				writeAttributes(answer, session.account);
				return ok(answer, texts.get("ua_verified"));
			case 4:
			case 5: // logout
				if (session != null)
					sessions.remove(session.id);
				return ok(answer, texts.get("ua_logged_out"));
			case 6: // register an attribute to the session's account (a new session and account when none)
			case 7: // login: a new session for the account that has the attribute
				ProtocolBufferInput attributeInput = request.getProtocolBufferInput(4);
				UserAccountAttribute attribute = attributeInput == null ? null : new UserAccountAttribute(attributeInput);
				if (attribute == null || attribute.value == null || attribute.value.trim().isEmpty())
					return refused(answer, texts.get("ua_no_attribute"));
				List<UserAccountAttribute> owner = findAccount(attribute);
				if (type == 7 && owner == null)
					return refused(answer, texts.get("ua_unknown"));
				if (type == 6 && owner != null && (session == null || owner != session.account))
					return refused(answer, texts.get("ua_taken"));
				if (session == null || type == 7) {
					byte[] id = new byte[16];
					random.nextBytes(id);
					session = new Session(StringUtils.hexEncode(id));
					sessions.put(session.id, session);
				}
				session.key = key;
				if (type == 7) {
					session.account = owner;
				} else if (session.account == null) {
					session.account = new ArrayList<>();
					accounts.add(session.account);
				}
				session.codeSentTo = find(session.account, attribute);
				if (session.codeSentTo == null) {
					session.codeSentTo = attribute;
					attribute.verified = false;
					session.account.add(attribute);
				}
				sendCode(session);
				answer.write(UserAccountResponse.KEY_SESSION, session.id);
				answer.write(UserAccountResponse.KEY_HASH, session.hash);
				if (type == 6)
					writeAttributes(answer, session.account);
				return ok(answer, String.format(texts.get("ua_code_sent"), attribute.value));
			default:
				return refused(answer, "Unknown request type " + type);
		}
	}

	private void sendCode(Session session) throws GeneralSecurityException {
		session.token = String.format("%06d", random.nextInt(1000000));
		session.hash = StringUtils.hexEncode(MessageDigest.getInstance("SHA-256")
				.digest((session.id + ":" + session.token).getBytes(StandardCharsets.UTF_8)));
		OUTBOX.put(session.codeSentTo.value, session.token);
		System.out.println("Stand-in /cgi/mtc/ua: code " + session.token + " sent to " + session.codeSentTo.value);
	}

	private List<UserAccountAttribute> findAccount(UserAccountAttribute attribute) {
		for (List<UserAccountAttribute> account : accounts) {
			if (find(account, attribute) != null)
				return account;
		}
		return null;
	}

	private static UserAccountAttribute find(List<UserAccountAttribute> account, UserAccountAttribute attribute) {
		for (UserAccountAttribute a : account) {
			if (a.type == attribute.type && a.value.equals(attribute.value))
				return a;
		}
		return null;
	}

	private static void writeAttributes(ProtocolBufferOutput answer, List<UserAccountAttribute> account) {
		if (account != null) {
			for (UserAccountAttribute a : account)
				answer.write(UserAccountResponse.KEY_ATTRIBUTE, a.getProtocolBufferOutput());
		}
	}

	private static ProtocolBufferOutput ok(ProtocolBufferOutput answer, String message) {
		answer.write(UserAccountResponse.KEY_STATUS, UserAccountResponse.STATUS_OK);
		return answer.writeIfNotNull(UserAccountResponse.KEY_MESSAGE, message);
	}

	private static ProtocolBufferOutput refused(ProtocolBufferOutput answer, String message) {
		answer.write(UserAccountResponse.KEY_STATUS, UserAccountResponse.STATUS_REFUSED);
		return answer.write(UserAccountResponse.KEY_MESSAGE, message);
	}

	private static boolean signed(RSAPublicKeySpec key, byte[] data, byte[] signature) throws GeneralSecurityException {
		if (key == null || signature == null)
			return false;
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(key));
		verifier.update(data);
		return verifier.verify(signature);
	}

	private static Map<String, String> texts(String language) throws IOException {
		Map<String, String> fallback = new HashMap<>(), own = new HashMap<>();
		for (String line : Files.readAllLines(new File(StandInServer.DATA, FILE).toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", 3);
			if (line.startsWith("#") || f.length < 3)
				continue;
			if (f[0].equals("0"))
				fallback.put(f[1], f[2]);
			if (f[0].equals(language))
				own.put(f[1], f[2]);
		}
		fallback.putAll(own);
		return fallback;
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
