package se.obvonia.android.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import se.obvonia.util.ProtocolBufferInput;

/**
 * Reads a stream of packets. Framing: each packet is its length as a varint (as
 * ProtocolBufferInput.readVarint reads it), then that many bytes of protocol buffer data. A length of 0
 * is a keep-alive packet.
 */
public class ProtocolBufferInputStreamReader {

	private final DataInputStream in;

	public ProtocolBufferInputStreamReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * Blocks for the next packet; a keep-alive packet gives null, the end of the stream an EOFException.
	 */
	public ProtocolBufferInput readPacket() throws IOException {
		int length = (int) ProtocolBufferInput.readVarint(in);
		if (length == 0)
			return null;
		byte[] packet = new byte[length];
		in.readFully(packet);
		return new ProtocolBufferInput(packet);
	}
}
