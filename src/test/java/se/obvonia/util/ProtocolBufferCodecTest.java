/*
 * Checks that fields written by ProtocolBufferOutput are read back by ProtocolBufferInput's
 * getters, keyed by field number. The input parses the whole buffer when it is built, so malformed
 * data throws from the constructor. For a field that appears more than once, a single-value getter
 * returns the last occurrence and an array getter collects all of them, with packed and unpacked
 * occurrences merged. Further tests cover defaults for missing fields, the text dump, reading
 * varints from a stream, and running main.
 */
package se.obvonia.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ProtocolBufferCodecTest {

	@Test
	public void scalarFieldsRoundTrip() {
		int[] s32 = {0, -1, -150, Integer.MAX_VALUE, Integer.MIN_VALUE};
		long[] s64 = {-1, Long.MAX_VALUE, Long.MIN_VALUE};
		// A capacity of 1 forces the buffer to grow while writing.
		ProtocolBufferOutput out = new ProtocolBufferOutput(1);
		out.write(1, 150L).write(2, -150L).write(3, true);
		for (int i = 0; i < s32.length; i++)
			out.writeS32(10 + i, s32[i]);
		for (int i = 0; i < s64.length; i++)
			out.writeS64(20 + i, s64[i]);
		out.writeFixed(30, 0x80000001).writeFixed(31, 0x0102030405060708L);
		out.write(33, 1.25f).write(34, -0.1).write(35, "h\u00e9\u20ac");
		// 08 is field 1 with varint wire type (1 << 3 | 0), and 96 01 is 150 as a varint.
		assertEquals("089601", StringUtils.hexEncode(out.toByteArray(), 0, 3));

		ProtocolBufferInput in = new ProtocolBufferInput(out.toByteArray());
		assertEquals(150, in.getInt32(1));
		assertEquals(-150L, in.getInt64(2));
		assertTrue(in.getBoolean(3));
		// Signed values go through zigzag encoding, including both extremes.
		for (int i = 0; i < s32.length; i++)
			assertEquals(s32[i], in.getSInt32(10 + i));
		for (int i = 0; i < s64.length; i++)
			assertEquals(s64[i], in.getSInt64(20 + i));
		assertEquals(0x80000001, in.getFixedInt32(30));
		assertEquals(0x0102030405060708L, in.getFixedInt64(31));
		assertEquals(1.25f, in.getFloat(33), 0);
		assertEquals(-0.1, in.getDouble(34), 0);
		assertEquals("h\u00e9\u20ac", in.getString(35));
	}

	@Test
	public void repeatedPackedAndNestedFields() {
		ProtocolBufferOutput sub = new ProtocolBufferOutput();
		sub.write(1, 150L);
		ProtocolBufferOutput out = new ProtocolBufferOutput();
		out.write(1, 5L).write(1, 6L);
		out.write(2, "a").write(2, "b");
		out.write(3, new int[] {1, -2, 300});
		out.write(3, 7L);
		out.writeFixed(4, new int[] {-1, 345678});
		out.write(5, 1.5).write(5, 2.5);
		out.write(6, sub).write(6, new ProtocolBufferOutput().write(1, 2L));
		int[] s32 = {-7, 12, 1 << 30, Integer.MIN_VALUE, Integer.MAX_VALUE};
		for (int v : s32)
			out.writeS32(7, v).writeS32(8, v);
		out.writeS32(9, -3);
		out.write(10, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(0.5).putDouble(-3).array());

		ProtocolBufferInput in = new ProtocolBufferInput(out.toByteArray());
		// Field 1 was written twice: the single getter gives the last value, 6.
		assertEquals(6L, in.getInt64(1));
		assertArrayEquals(new long[] {5, 6}, in.getInt64Array(1));
		assertEquals("b", in.getString(2));
		assertArrayEquals(new String[] {"a", "b"}, in.getStringArray(2));
		// The packed array and the later single 7 are merged in order.
		assertArrayEquals(new int[] {1, -2, 300, 7}, in.getInt32Array(3));
		assertArrayEquals(new int[] {-1, 345678}, in.getFixedInt32Array(4));
		assertArrayEquals(new double[] {1.5, 2.5}, in.getDoubleArray(5), 0);
		// The single getter returns the last nested message, while the array getter returns both
		// in written order.
		assertEquals(2L, in.getProtocolBufferInput(6).getInt64(1));
		ProtocolBufferInput[] subs = in.getProtocolBufferInputArray(6);
		assertEquals(150L, subs[0].getInt64(1));
		assertEquals(2, subs.length);
		assertArrayEquals(s32, in.getSInt32Array(7));
		// Field 8 occurs once per loop pass, so the matrix has one row per occurrence, each
		// holding one value.
		int[][] rows = in.getSInt32Matrix(8);
		for (int i = 0; i < s32.length; i++)
			assertArrayEquals(new int[] {s32[i]}, rows[i]);
		assertArrayEquals(new int[] {-3}, in.getSInt32Array(9));
		// Field 10 is raw bytes, which the reader takes as packed little-endian 64-bit doubles.
		assertArrayEquals(new double[] {0.5, -3}, in.getDoubleArray(10), 0);
	}

	@Test
	public void missingKeysGiveDefaultsOrErrors() {
		ProtocolBufferInput in = new ProtocolBufferInput(new ProtocolBufferOutput().write(1, 1L).toByteArray());
		assertEquals(9L, in.getInt64(2, 9));
		assertEquals(-3, in.getSInt32(2, -3));
		assertEquals(2.5f, in.getFloat(2, 2.5f), 0);
		assertEquals(0.5, in.getDouble(2, 0.5), 0);
		assertEquals("d", in.getString(2, "d"));
		// Field 2 is absent: object getters return null, getters with a default return it, and
		// scalar getters without a default throw.
		assertNull(in.getString(2));
		assertNull(in.getInt32Array(2));
		assertNull(in.getLongArray(2));
		assertThrows(IllegalArgumentException.class, () -> in.getInt64(2));
		assertThrows(IllegalArgumentException.class, () -> in.getSInt64(2));
		assertThrows(IllegalArgumentException.class, () -> in.getFixedInt32(2));
	}

	@Test
	public void malformedInputIsRejected() {
		// 0x0a is a length-delimited field 1 with length 5, but only one byte follows.
		assertThrows(IndexOutOfBoundsException.class, () -> new ProtocolBufferInput(new byte[] {0x0a, 5, 1}));
		// 0x96 has its continuation bit set, and nothing follows it.
		assertThrows(IndexOutOfBoundsException.class, () -> new ProtocolBufferInput(new byte[] {0x08, (byte)0x96}));
		// 0x0b is field 1 with wire type 3, which the parser rejects.
		assertThrows(IllegalArgumentException.class, () -> new ProtocolBufferInput(new byte[] {0x0b}));
		byte[] tooLong = new byte[12];
		java.util.Arrays.fill(tooLong, 1, 12, (byte)0x80);
		tooLong[0] = 0x08;
		// Eleven continuation bytes exceed the ten that a 64-bit varint can use, and the parser
		// rejects this as an illegal argument rather than running off the end.
		assertThrows(IllegalArgumentException.class, () -> new ProtocolBufferInput(tooLong));
	}

	@Test
	public void toStringShowsNestedData() {
		ProtocolBufferOutput out = new ProtocolBufferOutput();
		out.write(1, 7L).write(2, "testing").write(3, new ProtocolBufferOutput().write(1, 150L));
		// Strings are shown as hex followed by their text, and nested messages are indented two
		// more spaces per level.
		String expected = "{\n  1=7,\n  2=HEX:74657374696e67  \"testing\",\n  3={\n    1=150\n  }\n}";
		assertEquals(expected, new ProtocolBufferInput(out.toByteArray()).toString());
		assertEquals(expected, ProtocolBufferInput.toString(out.toByteArray()));
	}

	@Test
	public void readVarintFromStream() throws Exception {
		ProtocolBufferOutput out = new ProtocolBufferOutput();
		out.writeVarint(150);
		out.writeVarint(-2L);
		ByteArrayInputStream stream = new ByteArrayInputStream(out.toByteArray());
		assertEquals(150L, ProtocolBufferInput.readVarint(stream));
		assertEquals(-2L, ProtocolBufferInput.readVarint(stream));
		// Each call consumes exactly one varint, so the third call finds the stream empty.
		assertThrows(EOFException.class, () -> ProtocolBufferInput.readVarint(stream));
	}

	@Test
	public void mainRuns() {
		// Passes as long as main throws nothing.
		ProtocolBufferOutput.main(new String[0]);
	}
}
