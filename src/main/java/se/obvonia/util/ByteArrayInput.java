/*
 * Reads big-endian integers, doubles, packed variable-length integers, length-prefixed byte arrays
 * and UTF-8 strings from a byte array, moving a cursor through the window from pos up to end.
 * Fixed-size reads check the bytes left in the window first, so reading past end throws
 * IndexOutOfBoundsException before pos moves. setActive narrows the window, clearActive and jump
 * widen it to the array's end, and save and restore keep one earlier cursor and window. The
 * composite readers build on readUPacked, whose -1 value stands for an absent array or string and
 * is returned as null.
 */
package se.obvonia.util;

public class ByteArrayInput
{

	private byte[] array;

	private int pos;
	private int end;

	/**
	 * One saved cursor and window, or -1 for none; a second save overwrites the first.
	 */
	private int saved_pos;
	private int saved_end;

	public ByteArrayInput(byte[] array)
	{
		this(array, 0, array.length);
	}

	public ByteArrayInput(byte[] array, int pos, int len)
	{
		this.array = array;
		this.pos = pos;
		this.end = pos + len;
		this.saved_pos = -1;
		this.saved_end = -1;
	}

	public int current()
	{
		return this.pos;
	}

	public int remaining()
	{
		return this.end - this.pos;
	}

	private void require(int bytes) throws IndexOutOfBoundsException
	{
		if (bytes > this.remaining())
			throw new IndexOutOfBoundsException("end of input");
	}

	/**
	 * Limits reads to the next len bytes from pos; the check is against the array length, not the
	 * current end.
	 */
	public void setActive(int len)
	{
		if (len > this.array.length - this.pos)
			throw new IllegalArgumentException("cannot set active region past end of input");
		this.end = this.pos + len;
	}

	public void clearActive()
	{
		this.end = this.array.length;
	}

	/**
	 * Moves the cursor anywhere before the array's end and drops any narrowed window.
	 */
	public void jump(int new_pos)
	{
		if (new_pos >= this.array.length)
			throw new IllegalArgumentException("cannot jump past end of input");
		this.pos = new_pos;
		this.end = this.array.length;
	}

	public void save()
	{
		this.saved_pos = this.pos;
		this.saved_end = this.end;
	}

	/**
	 * Uses up the saved state, so a second restore without a new save throws.
	 */
	public void restore()
	{
		if (this.saved_pos < 0)
			throw new IllegalStateException("no previous state");
		this.pos = this.saved_pos;
		this.end = this.saved_end;
		this.saved_pos = -1;
		this.saved_end = -1;
	}

	public boolean readBoolean() throws IndexOutOfBoundsException
	{
		this.require(1);
		return (this.array[this.pos++] & 0xFF) != 0;
	}

	public int readU8() throws IndexOutOfBoundsException
	{
		this.require(1);
		return this.array[this.pos++] & 0xFF;
	}

	public byte readS8() throws IndexOutOfBoundsException
	{
		this.require(1);
		return this.array[this.pos++];
	}

	public int readU16() throws IndexOutOfBoundsException
	{
		this.require(2);
		return ((this.array[this.pos++] & 0xFF) << 8) + (this.array[this.pos++] & 0xFF);
	}

	public short readS16() throws IndexOutOfBoundsException
	{
		this.require(2);
		return (short)(((this.array[this.pos++] & 0xFF) << 8) + (this.array[this.pos++] & 0xFF));
	}

	public long readU32() throws IndexOutOfBoundsException
	{
		this.require(4);
		// The first byte is widened to long before the shift, so a value with the top bit set
		// stays positive, in the range 0 to 4294967295.
		return ((long)(this.array[this.pos++] & 0xFF) << 24) + ((this.array[this.pos++] & 0xFF) << 16) + ((this.array[this.pos++] & 0xFF) << 8) + (this.array[this.pos++] & 0xFF);
	}

	public int readS32() throws IndexOutOfBoundsException
	{
		this.require(4);
		return ((this.array[this.pos++] & 0xFF) << 24) + ((this.array[this.pos++] & 0xFF) << 16) + ((this.array[this.pos++] & 0xFF) << 8) + (this.array[this.pos++] & 0xFF);
	}

	public long readS64() throws IndexOutOfBoundsException
	{
		this.require(8);
		// Only the first byte is left unmasked, so its sign becomes the sign of the result; the
		// seven lower bytes are masked to 0 to 255.
		return ((long)this.array[this.pos++] << (8 * 7)) + ((long)(this.array[this.pos++] & 0xFF) << (8 * 6)) + ((long)(this.array[this.pos++] & 0xFF) << (8 * 5)) + ((long)(this.array[this.pos++] & 0xFF) << (8 * 4)) + ((long)(this.array[this.pos++] & 0xFF) << (8 * 3)) + ((this.array[this.pos++] & 0xFF) << (8 * 2)) + ((this.array[this.pos++] & 0xFF) << (8 * 1)) + (this.array[this.pos++] & 0xFF);
	}

	public double readDouble() throws IndexOutOfBoundsException
	{
		// Reinterprets the eight big-endian bytes as IEEE 754 bits.
		return Double.longBitsToDouble(this.readS64());
	}

	/**
	 * The first byte gives the length: below 0x80 it is the value itself (0 to 127); 0x80 to 0xBF
	 * adds one byte for 14 bits; 0xC0 to 0xDF adds two bytes for 21 bits; 0xE0 to 0xEF adds three
	 * bytes for 28 bits; 0xFF means -1, and 0xF0 to 0xFE throw. For example, 0x85 0x10 gives 0x05
	 * << 8 | 0x10 = 1296.
	 */
	public int readUPacked()
	{
		int a, b, c;
		a = this.readU8();

		if ((a & 0x80) == 0)
			return a;

		switch (a & 0xF0)
		{

			case 0x80:
			case 0x90:
			case 0xA0:
			case 0xB0:
				b = this.readU8();
				return (a & 0x3F) << 8 | b;

			case 0xC0:
			case 0xD0:
				b = this.readU16();
				return (a & 0x1F) << 16 | b;

			case 0xE0:
				b = this.readU16();
				c = this.readU8();
				return (a & 0xF) << 24 | b << 8 | c;

			case 0xF0:
				if (a == 0xFF)
					return -1;
				/* fall-through */
		}

		throw new IllegalArgumentException("Invalid packed unsigned integer, first = " + a);
	}


	public void readByteArray(byte[] dst, int offset, int len) throws IndexOutOfBoundsException
	{
		this.require(len);
		System.arraycopy(this.array, this.pos, dst, offset, len);
		this.pos += len;
	}

	public byte[] readByteArray(int len) throws IndexOutOfBoundsException
	{
		this.require(len);
		byte[] dst = new byte[len];
		System.arraycopy(this.array, this.pos, dst, 0, len);
		this.pos += len;
		return dst;
	}

	/**
	 * Bit i of flags says whether entry i is present; for example, lengths {4, 2} with flags 2
	 * give null and then a 2-byte array.
	 */
	public byte[][] readByteArrayArray(int[] lengths)
	{
		int flags = this.readUPacked();
		byte[][] ret = new byte[lengths.length][];
		for (int i = 0, mask = 1; i < lengths.length; i++, mask <<= 1)
			ret[i] = ((flags & mask) != 0) ? this.readByteArray(lengths[i]) : null;
		return ret;
	}

	public byte[][] readByteArrayArrayCount()
	{
		int number = this.readUPacked();
		// Each entry takes at least one length byte, so a count above the remaining bytes throws
		// before the array is allocated.
		this.require(number);
		byte[][] ret = new byte[number][];
		for (int i = 0; i < number; i++)
			ret[i] = this.readPCountedByteArray();
		return ret;
	}

	public IntegerMap readIntegerMap()
	{
		int size = this.readUPacked();
		// Rejects a size larger than the bytes left before the map is allocated, since each entry
		// takes at least one byte.
		this.require(size);
		IntegerMap ret = new IntegerMap(size, 75);
		for (int i = 0; i < size; i++)
		{
			int key = this.readUPacked();
			byte[] value = this.readPCountedByteArray();
			ret.put(key, value);
		}
		return ret;
	}

	/**
	 * Takes everything up to end; an exhausted window gives an empty array.
	 */
	public byte[] readByteArray()
	{
		int len = this.remaining();
		byte[] dst = new byte[len];
		System.arraycopy(this.array, this.pos, dst, 0, len);
		this.pos += len;
		return dst;
	}

	public byte[] readCountedByteArray() throws IndexOutOfBoundsException
	{
		this.require(1);
		// The length is one unsigned byte, so 0 to 255 bytes follow.
		return this.readByteArray(this.array[this.pos++] & 0xFF);
	}

	public byte[] readPCountedByteArray() throws IndexOutOfBoundsException
	{
		int len = this.readUPacked();
		// The packed 0xFF marker means the array is absent.
		if (len == -1)
			return null;
		return this.readByteArray(len);
	}

	public ByteArrayInput readPCountedByteArrayInput() throws IndexOutOfBoundsException
	{
		byte[] array = this.readPCountedByteArray();
		return (array == null) ? null : new ByteArrayInput(array);
	}

	public ProtocolBufferInput readPCountedProtocolBufferInput() throws IndexOutOfBoundsException
	{
		byte[] array = this.readPCountedByteArray();
		return (array == null) ? null : new ProtocolBufferInput(array);
	}

	public String readPCountedString() throws IndexOutOfBoundsException
	{
		return this.readString();
	}

	public String readString() throws IndexOutOfBoundsException
	{
		byte[] buf = this.readPCountedByteArray();
		if (buf == null)
			return null;
		return getString(buf);
	}

	/**
	 * Reads up to a NUL byte and moves past it. The NUL must lie before end.
	 */
	public String readCString() throws IndexOutOfBoundsException
	{
		int pos, len;
		// Scans only up to end, not the array length; with no NUL in the window it throws and pos
		// is unchanged.
		for (pos = this.pos, len = 0; pos < this.end; pos++, len++)
			if ((this.array[pos] & 0xFF) == 0)
			{
				String s = getString(this.array, this.pos, len);
				this.pos += len + 1;
				return s;
			}
		throw new IndexOutOfBoundsException("end of input");
	}

	public byte[] getArray()
	{
		return this.array;
	}

	public static String getString(byte[] buf)
	{
		return ByteArrayInput.getString(buf, 0, buf.length);
	}

	/**
	 * Decodes UTF-8 sequences of one to three bytes into chars; any other lead byte, four-byte
	 * sequence or missing continuation byte becomes U+FFFD, and decoding moves on by one byte. For
	 * example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
	 */
	public static String getString(byte[] buf, int offset, int length)
	{
		StringBuffer ret;
		int i, c;

		ret = new StringBuffer(length);
		for (i = offset, length += offset; i < length;)
		{
			c = buf[i] & 0xFF;

			//	Check for one byte UTF-8 sequence.
			if (c >> 4 <= 0x7)
			{
				ret.append((char)c);
				i++;
				continue;
			}

			//	Check for two byte UTF-8 sequence.
			if (c >> 5 == 0x6)
			{
				if (i + 1 < length && (buf[i + 1] & 0xC0) == 0x80)
				{
					ret.append((char)((c & 0x1F) << 6 | buf[i + 1] & 0x3F));
					i += 2;
					continue;
				}
			}

			//	Check for three byte UTF-8 sequence.
			else if (c >> 4 == 0xE)
			{
				if (i + 2 < length && (buf[i + 1] & 0xC0) == 0x80 && (buf[i + 2] & 0xC0) == 0x80)
				{
					ret.append((char)((c & 0xF) << 12 | (buf[i + 1] & 0x3F) << 6 | buf[i + 2] & 0x3F));
					i += 3;
					continue;
				}
			}

			ret.append('\uFFFD');
			i++;
		}
		return ret.toString();
	}

	/**
	 * Encodes each char on its own in two passes, first sizing the buffer and then filling it.
	 * Char 0 takes the two-byte form 0xC0 0x80, so the output never holds a zero byte, and
	 * getString decodes it back to 0. Each surrogate half is written as three bytes.
	 */
	public static byte[] getBytes(String s)
	{
		int i, c, p, len;
		byte[] buf;
		char[] cs;

		len = s.length();
		cs = new char[len];
		s.getChars(0, len, cs, 0);
		for (i = 0, p = 0; i < len; i++)
		{
			c = cs[i];
			if (c >= 1 && c <= 127)
				p++;
			else if (c > 2047)
				p += 3;
			else
				p += 2;
		}

		buf = new byte[p];
		for (i = 0, p = 0; i < len; i++)
		{
			c = cs[i];
			if (c >= 1 && c <= 127)
			{
				buf[p++] = (byte)c;
			}
			else if (c > 2047)
			{
				buf[p++] = (byte)((c >> 12 & 0xF) | 0xE0);
				buf[p++] = (byte)((c >> 6 & 0x3F) | 0x80);
				buf[p++] = (byte)((c & 0x3F) | 0x80);
			}
			else
			{
				buf[p++] = (byte)((c >> 6 & 0x1F) | 0xC0);
				buf[p++] = (byte)((c & 0x3F) | 0x80);
			}
		}
		return buf;
	}

}
