/*
 * Holds a message and its signature as raw bytes, read from and written to a protocol-buffer
 * stream under keys 1 and 2. The message is always written, while a null signature is left out.
 * getMessageAsProtocolBufferInput reparses the message bytes as a nested input.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class SignedMessage {
	public static final byte KEY_MESSAGE = 1;
	public static final byte KEY_SIGNATURE = 2;


	public byte[] message;
	public byte[] signature;

	public SignedMessage(ProtocolBufferInput input) {
		this.message = input.getByteArray(KEY_MESSAGE);
		this.signature = input.getByteArray(KEY_SIGNATURE);
	}

	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput output = new ProtocolBufferOutput();
		output.write(KEY_MESSAGE, message);
		output.writeIfNotNull(KEY_SIGNATURE, signature);
		return output;
	}

	public ProtocolBufferInput getMessageAsProtocolBufferInput() {
		return new ProtocolBufferInput(this.message);
	}
}
