/*
 * Checks that ByteArrayOutput and ByteArrayInput agree on every encoding they share. Each test
 * writes values into an output, builds an input over the output's bytes through the in helper, and
 * reads the values back in the same order. Most tests end by checking that remaining() is 0, so no
 * stray bytes were written. The last two tests cover cursor control (save, restore, jump, active
 * regions) and the exceptions thrown for out-of-range values and truncated input.
 */
package se.obvonia.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteArrayCodecTest {

	private static ByteArrayInput in(ByteArrayOutput out) {
		return new ByteArrayInput(out.toByteArray());
	}

	@Test
	public void packedValuesInEverySizeClass() {
		// Each packed size grows by one byte at 0x80, 0x4000 and 0x200000, and 0xfffffff is the
		// largest four-byte value; -1 still takes one byte.
		long[] values = {0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0xfffffff, -1};
		int[] sizes = {1, 1, 2, 2, 3, 3, 4, 4, 1};
		// A capacity of 1 makes the buffer grow on almost every write.
		ByteArrayOutput out = new ByteArrayOutput(1);
		for (int i = 0; i < values.length; i++) {
			int before = out.current();
			out.writeUPacked(values[i]);
			assertEquals(sizes[i], out.current() - before);
			assertEquals(sizes[i], ByteArrayOutput.sizeOfUPacked(values[i]));
		}
		ByteArrayInput in = in(out);
		for (long v : values)
			assertEquals(v, in.readUPacked());
		assertEquals(0, in.remaining());

		out = new ByteArrayOutput();
		out.writeUPacked(300);
		out.writeUPacked(0x12345);
		// The bytes 81 2c hold 300 (0x12c) and c1 23 45 hold 0x12345: the value's bits are
		// big-endian under a first byte that also marks the length.
		assertEquals("812cc12345", StringUtils.hexEncode(out.toByteArray()));
	}

	@Test
	public void fixedWidthValuesKeepTheirSigns() {
		ByteArrayOutput out = new ByteArrayOutput();
		out.writeU16(0xffff);
		out.writeU32(0xffffffffL);
		out.writeS16((short)-2);
		out.writeS32(Integer.MIN_VALUE);
		out.writeS64(-2L);
		out.writeDouble(-1.5);
		out.writeHex("00ff");
		ByteArrayInput in = in(out);
		assertEquals(0xffff, in.readU16());
		assertEquals(0xffffffffL, in.readU32());
		assertEquals(-2, in.readS16());
		assertEquals(Integer.MIN_VALUE, in.readS32());
		assertEquals(-2L, in.readS64());
		assertEquals(-1.5, in.readDouble(), 0);
		// The two bytes from writeHex("00ff") read as 0x00ff, which shows that U16 is big-endian.
		assertEquals(0xff, in.readU16());
	}

	@Test
	public void stringsKeepNulAndNonAscii() {
		// Covers a NUL, a two-byte character, a three-byte character and a surrogate pair.
		String s = "a\0\u00e9\u20ac\ud83d\ude00";
		ByteArrayOutput out = new ByteArrayOutput();
		out.writeString(s);
		out.writePCountedString(null);
		out.writeCString(s);
		out.writeCString(null);
		ByteArrayInput in = in(out);
		assertEquals(s, in.readString());
		assertNull(in.readPCountedString());
		assertEquals(s, in.readCString());
		// A null counted string reads back as null, but a null C string reads back as an empty
		// string.
		assertEquals("", in.readCString());
		assertEquals(0, in.remaining());
		// four-byte UTF-8 is not decoded
		assertEquals("\ufffdx", ByteArrayInput.getString(new byte[] {(byte)0xf0, 'x'}));
	}

	@Test
	public void arraysWithNullMarkers() {
		byte[] big = new byte[300];
		big[299] = 9;
		byte[] x = {1, 2}, y = {3};
		ByteArrayOutput out = new ByteArrayOutput(1);
		out.writeCountedByteArray(x);
		// The 300-byte array is too long for the one-byte count that writeCountedByteArray allows
		// (256 is rejected below), so a packed count is needed.
		out.writePCountedByteArray(big);
		out.writePCountedByteArray(null);
		// Offset 1 and length 2 write only {5, 6}.
		out.writePCountedByteArray(new byte[] {0, 5, 6, 0}, 1, 2);
		out.writeByteArrayArrayCount(new byte[][] {x, null, y});
		out.writeByteArrayArray(new byte[][] {null, x});
		out.writeByteArrayArray(new byte[][] {x, null, y});
		ByteArrayInput in = in(out);
		assertArrayEquals(x, in.readCountedByteArray());
		assertArrayEquals(big, in.readPCountedByteArray());
		assertNull(in.readPCountedByteArray());
		assertArrayEquals(new byte[] {5, 6}, in.readPCountedByteArray());
		assertArrayEquals(new byte[][] {x, null, y}, in.readByteArrayArrayCount());
		// writeByteArrayArray stores no element count, so the reader is given an int array with
		// one entry per element.
		assertArrayEquals(new byte[][] {null, x}, in.readByteArrayArray(new int[] {2, 2}));
		assertArrayEquals(new byte[][] {x, null, y}, in.readByteArrayArray(new int[] {2, 2, 1}));
		assertEquals(0, in.remaining());
	}

	@Test
	public void integerMapRoundTrip() {
		IntegerMap<byte[]> map = new IntegerMap<byte[]>();
		map.put(500, new byte[] {7});
		map.put(2, null);
		ByteArrayOutput out = new ByteArrayOutput();
		out.writeIntegerMap(map);
		IntegerMap back = in(out).readIntegerMap();
		// Keys come back ascending, although 500 was put first, and the null value survives.
		assertArrayEquals(new int[] {2, 500}, back.keys());
		assertNull(back.get(2));
		assertArrayEquals(new byte[] {7}, (byte[])back.get(500));
	}

	@Test
	public void saveRestoreJumpAndActiveRegion() {
		ByteArrayOutput out = new ByteArrayOutput();
		out.writeU8(1);
		out.save();
		out.writeU32(5);
		out.restore();
		out.writeU8(2);
		out.writeU8(3);
		// restore returned the cursor to position 1, so 2 and 3 overwrote the U32, and jump(1)
		// lets 4 overwrite the 2.
		out.jump(1);
		out.writeU8(4);
		// toByteArray ends at the cursor: the 3 written past position 2 is dropped.
		assertArrayEquals(new byte[] {1, 4}, out.toByteArray());

		ByteArrayInput in = new ByteArrayInput(new byte[] {1, 2, 3, 4, 5});
		// Only the first two bytes are readable now, so the U16 reads 0x0102 and the next byte
		// throws.
		in.setActive(2);
		in.save();
		assertEquals(0x102, in.readU16());
		assertThrows(IndexOutOfBoundsException.class, in::readU8);
		in.restore();
		assertEquals(1, in.readU8());
		in.clearActive();
		// With the limit cleared, 4 of the 5 bytes follow the restored cursor.
		assertEquals(4, in.remaining());
		in.jump(4);
		assertEquals(5, in.readU8());

		ByteArrayInput text = new ByteArrayInput(new byte[] {'a', 'b', 0});
		text.setActive(2);
		// The terminating NUL lies outside the active region, so the read fails instead of finding
		// it.
		assertThrows(IndexOutOfBoundsException.class, text::readCString);
	}

	@Test
	public void errorPaths() {
		ByteArrayOutput out = new ByteArrayOutput();
		assertThrows(IllegalArgumentException.class, () -> out.writeU8(256));
		assertThrows(IllegalArgumentException.class, () -> out.writeU16(-1));
		assertThrows(IllegalArgumentException.class, () -> out.writeU32(1L << 32));
		// One past the largest four-byte packed value.
		assertThrows(IllegalArgumentException.class, () -> out.writeUPacked(0x10000000));
		assertThrows(IllegalArgumentException.class, () -> out.writeUPacked(-2));
		assertThrows(IllegalArgumentException.class, () -> out.writeCountedByteArray(new byte[256]));
		// Position 1 is past the end of an empty output.
		assertThrows(IllegalArgumentException.class, () -> out.jump(1));
		assertThrows(IllegalStateException.class, out::restore);
		out.save();
		out.restore();
		// A restore uses up the saved mark, so a second restore has nothing to return to.
		assertThrows(IllegalStateException.class, out::restore);
		assertEquals(0, out.current());

		assertThrows(IllegalStateException.class, () -> new ByteArrayInput(new byte[1]).restore());
		// 0xf0 is not a valid packed lead byte, while 0x81 announces a second byte that is
		// missing.
		assertThrows(IllegalArgumentException.class, () -> new ByteArrayInput(new byte[] {(byte)0xf0}).readUPacked());
		assertThrows(IndexOutOfBoundsException.class, () -> new ByteArrayInput(new byte[] {(byte)0x81}).readUPacked());
		assertThrows(IndexOutOfBoundsException.class, () -> new ByteArrayInput(new byte[3]).readU32());
		// The count says 3 bytes, but only 1 follows.
		assertThrows(IndexOutOfBoundsException.class, () -> new ByteArrayInput(new byte[] {3, 1}).readPCountedByteArray());
		assertThrows(IndexOutOfBoundsException.class, () -> new ByteArrayInput(new byte[] {'a'}).readCString());
		assertThrows(IndexOutOfBoundsException.class, () -> new ByteArrayInput(new byte[] {5, 1}).readByteArrayArrayCount());
	}
}
