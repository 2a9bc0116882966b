package se.obvonia.android.mobitime.Useraccount.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * The server's answer to a user account request: whether it was done, a message for the user,
 * the session, the texts of the signup screen, the account's attributes and the hash of the code
 * that was sent, each where the request gives one.
 */
public class UserAccountResponse {
	public static final byte KEY_STATUS = 1;
	public static final byte KEY_MESSAGE = 2;
	public static final byte KEY_SESSION = 3;
	public static final byte KEY_TEXTS = 4;
	public static final byte KEY_ATTRIBUTE = 5;
	public static final byte KEY_HASH = 6;

	public static final int STATUS_OK = 0;
	public static final int STATUS_REFUSED = 1;

	public int status;
	public String message;
	public String session;
	public Texts texts;
	public UserAccountAttribute[] attributes;
	public String hash;

	public UserAccountResponse(ProtocolBufferInput input) {
		this.status = input.getInt32(KEY_STATUS, STATUS_OK);
		this.message = input.getString(KEY_MESSAGE);
		this.session = input.getString(KEY_SESSION);
		ProtocolBufferInput texts = input.getProtocolBufferInput(KEY_TEXTS);
		this.texts = texts == null ? null : new Texts(texts);
		ProtocolBufferInput[] attributes = input.getProtocolBufferInputArray(KEY_ATTRIBUTE);
		this.attributes = new UserAccountAttribute[attributes == null ? 0 : attributes.length];
		for (int i = 0; i < this.attributes.length; i++) {
			this.attributes[i] = new UserAccountAttribute(attributes[i]);
		}
		this.hash = input.getString(KEY_HASH);
	}

	/**
	 * The server's texts of the signup screen.
	 */
	public static class Texts implements Serializable {
		public static final byte KEY_DESCRIPTION_CREATE = 1;
		public static final byte KEY_ACCEPT_PUL = 2;

		public String ua_description_create;
		public String ua_accept_pul;

		public Texts(ProtocolBufferInput input) {
			this.ua_description_create = input.getString(KEY_DESCRIPTION_CREATE);
			this.ua_accept_pul = input.getString(KEY_ACCEPT_PUL);
		}
	}
}
