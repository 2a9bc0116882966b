package se.obvonia.android.mobitime.Useraccount.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * A way to reach the account's user, a phone number or an e-mail address, and whether the user has
 * confirmed it with the code sent there.
 */
public class UserAccountAttribute implements Serializable {
	public static final byte KEY_TYPE = 1;
	public static final byte KEY_VALUE = 2;
	public static final byte KEY_VERIFIED = 3;

	public static final int TYPE_PHONE = 1;
	public static final int TYPE_EMAIL = 2;

	public int type;
	public String value;
	public boolean verified;

	public UserAccountAttribute(int type, String value) {
		this.type = type;
		this.value = value;
	}

	public UserAccountAttribute(ProtocolBufferInput input) {
		this.type = input.getInt32(KEY_TYPE);
		this.value = input.getString(KEY_VALUE);
		this.verified = input.getBoolean(KEY_VERIFIED, false);
	}

	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput output = new ProtocolBufferOutput();
		output.write(KEY_TYPE, type);
		output.write(KEY_VALUE, value);
		output.write(KEY_VERIFIED, verified);
		return output;
	}
}
