/*
 * Checks that a SignedMessage read from protocol-buffer bytes writes itself back unchanged and
 * that its message bytes parse as their own protocol buffer. It also checks that without a
 * signature the written form holds only the message key and parses back with a null signature.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import static org.junit.Assert.*;

import org.junit.Test;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class SignedMessageTest {

	private static SignedMessage parse(ProtocolBufferOutput out) {
		return new SignedMessage(new ProtocolBufferInput(out.toByteArray()));
	}

	@Test
	public void writtenAndParsedBack() {
		byte[] message = new ProtocolBufferOutput().write(1, "user").write(2, 42L).toByteArray();
		SignedMessage signed = parse(new ProtocolBufferOutput().write(SignedMessage.KEY_MESSAGE, message)
				.write(SignedMessage.KEY_SIGNATURE, new byte[] {9, 8}));

		SignedMessage back = parse(signed.getProtocolBufferOutput());
		assertArrayEquals(message, back.message);
		assertArrayEquals(new byte[] {9, 8}, back.signature);
		ProtocolBufferInput inner = back.getMessageAsProtocolBufferInput();
		assertEquals("user", inner.getString(1));
		assertEquals(42L, inner.getInt64(2));

		back.signature = null;
		ProtocolBufferOutput unsigned = back.getProtocolBufferOutput();
		// getKeys lists exactly KEY_MESSAGE, so a null signature is left out rather than written
		// empty.
		assertArrayEquals(new int[] {SignedMessage.KEY_MESSAGE}, new ProtocolBufferInput(unsigned.toByteArray()).getKeys());
		assertNull(parse(unsigned).signature);
		assertArrayEquals(message, parse(unsigned).message);
	}
}
