package se.obvonia.util;

/**
 * The ByteArrayOutput class provides methods to help with writing
 * raw data to a binary stream.
 */
public class ByteArrayOutput {

    /**
     * Only the first pos bytes hold data; the rest is spare capacity and may hold leftovers from
     * bytes overwritten after jump or restore.
     */
    private byte []array;
    private int pos;
    /**
     * A value of -1 means nothing is saved; restore() depends on this sentinel.
     */
    private int saved_pos;

    public ByteArrayOutput() {
        this(32);
    }

    public ByteArrayOutput(int initial_size) {
        array = new byte[initial_size];
        pos = 0;
        saved_pos = -1;
    }

    /**
     * Return the offset into this stream as an integer.
     */
    public int current() {
        return pos;
    }

    /**
     * Accepts 0 to 2^max_bits - 1 inclusive, so negative input is rejected rather than truncated.
     * Used with max_bits up to 32, where 1L << 32 still fits in a long.
     */
    private void check(long value, int max_bits) {
        if (value < 0 || value >= (1L << max_bits)) {
            throw new IllegalArgumentException(value + " out of range for " +
                                               max_bits + " bit value");
        }
    }

    /**
     * Check that the underlying array is big enough to hold the required
     * amount of data.
     */
    private void need(int required_size) {
        if (array.length - pos >= required_size) {
            return;
        }

        // Doubles the capacity, but grows to exactly pos + required_size if doubling is not
        // enough. For example, with length 32 and pos 30, need(8) gives 64 and need(100) gives
        // 130. Only bytes before pos are copied.
        int target = array.length * 2;
        if (target < pos + required_size) {
            target = pos + required_size;
        }
        byte [] new_array = new byte[target];
        System.arraycopy(array, 0, new_array, 0, pos);
        array = new_array;
    }
    
    /**
     * Jump back (using seek) to a previously saved position. Note that
     * you are allowed to jump to a position at the end of the data,
     * which can be useful in itself.
     */
    public void jump(int new_pos) {
        // Moving forward past pos is refused because bytes beyond pos were never written in this
        // state. Moving back and writing again overwrites data, and pos then marks the new end.
        if (new_pos > pos) {
            throw new IllegalArgumentException("cannot jump past end of data");
        }
        pos = new_pos;
    }

    /**
     * Save the current state on a stack. There is only a stack depth of 1 
     */
    public void save() {
        saved_pos = pos;
    }

    /**
     * Restore the saved state. Throw an exception if there is no saved state.
     * Note that the stack depth is only 1.
     */
    public void restore() {
        if (saved_pos < 0) {
            throw new IllegalStateException("no previous state");
        }
        pos = saved_pos;
        // Clears the saved slot, so a second restore() without a new save() throws.
        saved_pos = -1;
    }

    
    /**
     * Write an unsigned integer in the range 0 to 255 inclusive.
     */
    public void writeU8(int value) {
        check(value, 8);
        need(1);
        array[pos++] = (byte)(value & 0xff);
    }

    /**
     * The signed writers take any value of their Java type and never call check(); only the
     * unsigned writers enforce a range.
     */
    public void writeS8(byte value) {
        need(1);
        array[pos++] = value;
    }

    public void writeBoolean(boolean value) {
        need(1);
        array[pos++] = value ? (byte)1 : (byte)0;
    }

    public void writeU16(int value) {
        check(value, 16);
        need(2);
        // Big-endian order: the high byte is written first.
        array[pos++] = (byte)((value>>>8) & 0xff);
        array[pos++] = (byte)(value & 0xff);
    }

    public void writeS16(short value) {
        need(2);
        array[pos++] = (byte)((value>>>8) & 0xff);
        array[pos++] = (byte)(value & 0xff);
    }

    public void writeU32(long value) {
        check(value, 32);
        need(4);
        array[pos++] = (byte)((value>>>24) & 0xff);
        array[pos++] = (byte)((value>>>16) & 0xff);
        array[pos++] = (byte)((value>>>8) & 0xff);
        array[pos++] = (byte)(value & 0xff);
    }

    public void writeS32(int value) {
        need(4);
        array[pos++] = (byte)((value>>>24) & 0xff);
        array[pos++] = (byte)((value>>>16) & 0xff);
        array[pos++] = (byte)((value>>>8) & 0xff);
        array[pos++] = (byte)(value & 0xff);
    }

    public void writeS64(long value) {
        need(8);
        array[pos++] = (byte)((value>>>56) & 0xff);
        array[pos++] = (byte)((value>>>48) & 0xff);
        array[pos++] = (byte)((value>>>40) & 0xff);
        array[pos++] = (byte)((value>>>32) & 0xff);
        array[pos++] = (byte)((value>>>24) & 0xff);
        array[pos++] = (byte)((value>>>16) & 0xff);
        array[pos++] = (byte)((value>>>8) & 0xff);
        array[pos++] = (byte)(value & 0xff);
    }

    public void writeDouble(double value) {
        writeS64(Double.doubleToLongBits(value));
    }


    /**
     * Implement the packed unsigned integer format.
     */
    public void writeUPacked(long value) {
        if (value == -1L) {
            writeU8(0xff);
        } else if (value < -1L) {
            throw new IllegalArgumentException("Invalid long value: " + 
                                               value);
        } else if (value < 0x80L) {
            writeU8((int)value);
        } else if (value < 0x4000L) {
            // 300 | 0x8000 = 0x812C. Values below 0x4000 leave the two top bits free for the 10
            // prefix.
            writeU16((int)(value | 0x8000L));
        } else if (value < 0x200000L) {
            // The 3-byte form writes the prefix byte holding bits 16 to 20, then the low 16 bits.
            // Example: 0x12345 becomes 0xC1 0x23 0x45.
            writeU8((int)((value >> 16) | 0xc0));
            writeU16((int)(value & 0xffff));
        } else if (value < 0x10000000L) {
            writeU32(value | 0xe0000000L);
        } else {
            throw new IllegalArgumentException("Invalid long value: " + 
                                               value);
        }
    }

    /**
     * Calculate the size of a long value when encoded using the
     * unsigned packed format.
     */
    public static int sizeOfUPacked(long value) {
        if (value == -1L) {
            return 1;
        } else if (value < -1L) {
            throw new IllegalArgumentException("Invalid long value: " + 
                                               value);
        } else if (value < 0x80L) {
            return 1;
        } else if (value < 0x4000L) {
            return 2;
        } else if (value < 0x200000L) {
            return 3;
        } else if (value < 0x10000000L) {
            return 4;
        } else {
            throw new IllegalArgumentException("Invalid long value: " + 
                                               value);
        }
    }

    /**
     * The source array must not be null. The copy starts at offset and stops after length bytes.
     */
    public void writeByteArray(byte [] ba, int offset, int length) {
        need(length);
        System.arraycopy(ba, offset, array, pos, length);
        pos += length;
    }

    public void writeByteArray(byte [] ba) {
        writeByteArray(ba, 0, ba.length);
    }

    /**
     * Reads two hex digits per output byte, so "0aff" writes 0x0A 0xFF. Each pair is checked as 0
     * to 255 by writeU8.
     */
    public void writeHex(String value) {
        int i = 0;
        int j = 2;
        int lim = value.length();
        while (i < lim) {
            writeU8(Integer.parseInt(value.substring(i,j), 16));
            i = j;
            j += 2;
        }
    }

    public void writeByteArrayOutput(ByteArrayOutput input) {
        // Copies only the written part of input, up to its pos, not its spare capacity.
        writeByteArray(input.array, 0, input.pos);
    }


    /**
     * Write a counted byte array. This is a byte holding the length followed
     * by the bytes itself. The byte array may have a length up
     * to 255 inclusive.
     */
    public void writeCountedByteArray(byte [] value) {
        if (value.length > 255) {
            throw new IllegalArgumentException("Invalid counted string");
        }
        need(1 + value.length);
        // The single length byte is why lengths above 255 are refused above.
        array[pos++] = (byte)(0xff & value.length);
        writeByteArray(value, 0, value.length);
    }

    /**
     * Write a possibly unknown length byte array. The length is written
     * as a packed unsigned value. The value -1 is used to indicate a 
     * null byte array.
     */
    public void writePCountedByteArray(byte [] value) {
        if (value == null) {
            // -1 encodes as the single byte 0xff, which stands apart from every real length.
            writeUPacked(-1);
        } else {
            writeUPacked(value.length);
            writeByteArray(value, 0, value.length);
        }
    }

    /**
     * When array is null, offset and length are ignored and only the null marker is written.
     */
    public void writePCountedByteArray(byte []array, int offset, int length) {
        if (array == null) {
            writeUPacked(-1);
        } else {
            writeUPacked(length);
            writeByteArray(array, offset, length);
        }
    }
    
    public void writePCountedByteArrayOutput(ByteArrayOutput output) {
        if (output == null) {
            writeUPacked(-1);
        } else {
            // Writes only the bytes up to current(), not the whole backing array.
            writePCountedByteArray(output.getArray(), 0, output.current());
        }
    }
    
    public void writePCountedProtocolBufferOutput(ProtocolBufferOutput output) {
        if (output == null) {
            writeUPacked(-1);
        } else {
            writePCountedByteArray(output.getArray(), 0, output.current());
        }
    }
    
    /**
     * Write a possibly null string.
     */
    public void writePCountedString(String value) {
        writeString(value);
    }


    /**
     * A null string becomes the same 0xff marker as a null byte array.
     */
    public void writeString(String s) {
    	if(s == null) writePCountedByteArray(null);
    	else writePCountedByteArray(ByteArrayInput.getBytes(s));
    }
    
    /**
     * Write an array of byte arrays. A packed bitmap with one bit per
     * item, set for each non-null item, is written first, followed by the raw bytes of
     * each non-null item.
     */
    public void writeByteArrayArray(byte[][] value) {
        int mask = 0x01;
        int bitmap = 0;
        for (int i = 0; i < value.length; i++) {
            if (value[i] != null) {
                bitmap |= mask;
            }
            mask <<= 1;
        }
        // The bitmap goes through writeUPacked, so it has to fit in 28 bits.
        writeUPacked(bitmap);

        for (int i = 0; i < value.length; i++) {
            if (value[i] != null) {
                // No per-item length is written, so a reader must know each item's size.
                writeByteArray(value[i]);
            }
        }
    }

    /**
     * Write an array of byte arrays but not as a bitmap. The array
     * must be non-null; each item is written using the
     * writePCountedByteArray method.
     */
    public void writeByteArrayArrayCount(byte [][]baa) {
        // Null items are still counted here and are written as the -1 marker.
        writeUPacked(baa.length);
        for (int i = 0; i < baa.length; i++) {
            writePCountedByteArray(baa[i]);
        }
    }

    public void writeIntegerMap(IntegerMap map) {
        int []keys = map.keys();
        int nof_keys = keys.length;
        writeUPacked(nof_keys);
        for (int i = 0; i < nof_keys; i++) {
            int key = keys[i];
            writeUPacked(key);
            // Values are cast to byte[]. Any other value type fails here with ClassCastException.
            writePCountedByteArray((byte [])map.get(key));
        }
    }

    /**
     * The string bytes are followed by a single zero terminator. A null string writes only the
     * terminator.
     */
    public void writeCString(String value) {
        if (value != null) {
            writeByteArray(ByteArrayInput.getBytes(value));
        }
        writeU8(0);
    }

    /**
     * Convert to a byte array. This returns a copy.
     */
    public byte[] toByteArray() {
        byte[] copy = new byte[current()];
        System.arraycopy(array, 0, copy, 0, current());
        return copy;
    }
    
    /**
     * Returns the live backing array, not a copy. Its length is the capacity; only the first
     * current() bytes are valid.
     */
    public byte[] getArray() {
    	return array;
    }
    
}
