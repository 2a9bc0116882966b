package se.obvonia.util;

import java.io.Serializable;

/**
 * Class that handles protocol buffers.
 */
public class ProtocolBufferOutput implements Serializable {
	
	private static final long serialVersionUID = 1047997472189094823L;
	
	private byte []array;
    private int pos;
    private int saved_pos;

    public ProtocolBufferOutput() {
        this(32);
    }

    public ProtocolBufferOutput(int initial_size) {
        array = new byte[initial_size];
        pos = 0;
        saved_pos = -1;
    }
    
    /**
     * Starts with the given bytes already counted as written, so new fields are appended after
     * them.
     */
    public ProtocolBufferOutput(byte []array) {
    	this.array = IOUtils.clone(array);
    	this.pos = this.array.length;
    	this.saved_pos = -1;
    }
    
    /**
     * Copies the saved position too, so restore() on the copy behaves as it would on pb.
     */
    public ProtocolBufferOutput(ProtocolBufferOutput pb) {
    	array = IOUtils.clone(pb.array);
    	pos = pb.pos;
    	saved_pos = pb.saved_pos;
    }
    
    /**
     * Return the offset into this stream
     */
    public int current() {
        return pos;
    }
    
    /**
     * Check that the underlying array is big enough to hold the required
     * amount of data.
     */
    private void need(int required_size) {
        if (array.length - pos >= required_size) {
            return;
        }

        // The growth rule matches ByteArrayOutput: double the capacity, or grow to exactly fit if
        // doubling is not enough.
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
        saved_pos = -1;
    }    
    
    /**
     * Convert to a byte array. This returns a copy.
     */
    public byte[] toByteArray() {
        byte[] copy = new byte[current()];
        System.arraycopy(array, 0, copy, 0, current());
        return copy;
    }
    
    public byte[] getArray() {
    	return array;
    }
    
    public ProtocolBufferOutput write(int key, boolean value) {
    	// Wire type 0 (varint) is shown by the low three bits being zero.
    	writeVarint(key << 3);
    	writeVarint(value ? 1 : 0);
    	return this;
    }
    
    /**
     * Writes an int64 value to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, long value) {
    	writeVarint(key << 3);
    	// A negative value is sign-extended to 64 bits and always takes 10 bytes. Use writeS64 for
    	// small negatives.
    	writeVarint(value);
    	return this;
    }
    
    /**
     * Writes an int64 value to the output, using tag number key, if the value is not equal to the default value.
     */
    public ProtocolBufferOutput writeIfNotDefault(int key, long value, long defaultValue) {
    	if(value!=defaultValue){
    		write(key,value);
    	}
    	return this;
    }
    
    public ProtocolBufferOutput writeU(int key, long value) {
    	if(value < 0){
    		throw new IllegalArgumentException("value is negative");
    	}
    	return write(key,value);
    }
    
    public ProtocolBufferOutput write(int key, int[] value) {
    	// The values are collected as a packed varint payload in a temporary buffer, then written
    	// as one length-delimited field.
    	ProtocolBufferOutput output = new ProtocolBufferOutput();
    	for (int i=0;i<value.length;i++) {
    		output.writeVarint(value[i]);
    	}
    	write(key,output);
    	return this;
    }
    
    /**
     * Writes a zigzag-encoded sint32 value to the output, using tag number key.
     * Negative numbers take many bytes as plain varints, so
     * signed integers are zigzag-encoded to keep them small.
     */
    public ProtocolBufferOutput writeS32(int key, int value) {
    	// Zigzag: 0 ,-1, 1, -2 -> 0, 1, 2, 3
    	writeVarint(key << 3);
    	// Example: -150 becomes 299, which is 2 varint bytes instead of 10.
    	writeVarint(((value << 1) ^ (value >> 31)) & 0xFFFFFFFFL);
    	return this;
    }
    
    /**
     * Writes a zigzag-encoded sint64 value to the output, using tag number key.
     * Negative numbers take many bytes as plain varints, so
     * signed integers are zigzag-encoded to keep them small.
     */
    public ProtocolBufferOutput writeS64(int key, long value) {
    	// Zigzag: 0 ,-1, 1, -2 -> 0, 1, 2, 3
    	writeVarint(key << 3);
    	// value >> 63 is all ones for a negative value and zero otherwise, so the XOR flips the
    	// bits only for negatives.
    	writeVarint((value >> 63) ^ (value << 1));
    	return this;
    }
    
    /**
     * Writes a fixed32 value to the output, using tag number key.
     */
    public ProtocolBufferOutput writeFixed(int key, int value) {
    	writeVarint((key << 3) | ProtocolBufferInput.TYPE_FIXED_32BIT);
    	need(4);
        // Fixed-width fields are little-endian, unlike ByteArrayOutput, which is big-endian.
        array[pos++] = (byte)(value & 0xff);
        array[pos++] = (byte)((value>>>8) & 0xff);
        array[pos++] = (byte)((value>>>16) & 0xff);
        array[pos++] = (byte)((value>>>24) & 0xff);
        return this;
    }
    
    /**
     * Writes a packed array of fixed32 values to the output, using tag number key.
     */
    public ProtocolBufferOutput writeFixed(int key, int[] values) {
    	writeVarint((key << 3) | ProtocolBufferInput.TYPE_LENGTH_DELIMITED);
    	// Each fixed32 value takes exactly 4 bytes, so the payload length is values.length * 4.
    	writeVarint(values.length << 2 );
    	need(values.length << 2);
    	for(int v : values){
    		array[pos++] = (byte)(v & 0xff);
    		array[pos++] = (byte)((v >>> 8) & 0xff);
    		array[pos++] = (byte)((v >>> 16) & 0xff);
    		array[pos++] = (byte)((v >>> 24) & 0xff);	
    	}
    	return this;
    }
    
    /**
     * Writes a float value to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, float value){
    	writeFixed(key,Float.floatToIntBits(value));
    	return this;
    }
    
    /**
     * Writes a fixed64 value to the output, using tag number key.
     */
    public ProtocolBufferOutput writeFixed(int key, long value){
    	writeVarint((key << 3) | ProtocolBufferInput.TYPE_FIXED_64BIT);
    	need(8);    	
        array[pos++] = (byte)(value & 0xff);
        array[pos++] = (byte)((value >>> 8) & 0xff);
        array[pos++] = (byte)((value >>> 16) & 0xff);
        array[pos++] = (byte)((value >>> 24) & 0xff);
        array[pos++] = (byte)((value >>> 32) & 0xff);
        array[pos++] = (byte)((value >>> 40) & 0xff);
        array[pos++] = (byte)((value >>> 48) & 0xff);
        array[pos++] = (byte)((value >>> 56) & 0xff);
        return this;
    }
    
    /**
     * Writes a double value to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, double value) {
    	return writeFixed(key,Double.doubleToLongBits(value));
    }
    
    /**
     * Writes a string value to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, String value) {
    	// The string is stored as the bytes that ByteArrayInput.getBytes produces, written as a
    	// length-delimited field.
    	write(key,ByteArrayInput.getBytes(value));
    	return this;
    }
    
    /**
     * Writes a string value to the output, using tag number key if not null.
     */
    public ProtocolBufferOutput writeIfNotNull(int key, String value) {
    	if(value != null) {
    		write(key,value);        	
    	}
    	return this;
    }
    
    /**
     * Writes a byte array to the output, using tag number key if not null.
     */
    public ProtocolBufferOutput writeIfNotNull(int key, byte []bytes) {
    	if(bytes != null) {
    		write(key, bytes);        	
    	}
    	return this;
    }
    
    /**
     * Writes a ProtocolBufferOutput to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, ProtocolBufferOutput pbo) {
    	// Only the first pbo.pos bytes are embedded, so spare capacity never leaks into the
    	// message.
    	write(key,pbo.array,0,pbo.pos);
    	return this;
    }
    
    /**
     * Writes a ByteArrayOutput to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, ByteArrayOutput output) {
    	write(key,output.getArray(),0,output.current()); 
    	return this;
    }
    
    /**
     * Writes a byte array to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, byte []value) {
    	return write(key,value,0,value.length);
    }
    
    /**
     * Writes a byte array to the output, using tag number key.
     */
    public ProtocolBufferOutput write(int key, byte []value, int offset, int length) {
    	// A null value fails before anything is written, so the output is left unchanged.
    	if (value == null) {
    		throw new NullPointerException("value == null");
    	}
    	writeVarint((key << 3) | ProtocolBufferInput.TYPE_LENGTH_DELIMITED);
    	write(value,offset,length);
    	return this;
    }
    
    /**
     * Writes a long as a varint to the output
     */
    public void writeVarint(long value) {
    	// Writes 7 bits per byte, low bits first, and sets the high bit on every byte except the
    	// last. Example: 150 becomes 0x96 0x01.
    	for(;(~0x7f & value) != 0; value = value >>> 7) {
    		writeByte(((int)value & 0x7f) | 0x80);
    	}
    	writeByte(((int)value & 0x7f));
    }
    
    /**
     * Writes a byte to the output
     */
    private void writeByte(int b) {
    	need(1);
    	array[pos++] = (byte)(b & 0xff);
    }
    
    /**
     * Writes the length as a varint followed by the value
     */
    public void write(byte []value, int offset, int length) {
		// A length-delimited payload is a varint length followed by exactly that many raw bytes.
		writeVarint(length);
		writeRaw(value, offset, length);
    }
    
    /**
     * Writes a byte array directly to the output
     */
    public void writeRaw(byte []value, int offset, int length) {
    	need(length);
    	System.arraycopy(value, offset, array, pos, length);
        pos += length;
    }
    
    /**
     * Print content
     */
    public void printContent() {
    	try {
	    	// Decodes a copy of the written bytes. Parse errors are printed, not thrown.
	    	byte []ar = toByteArray();
	    	ProtocolBufferInput input = new ProtocolBufferInput(ar);
	    	
	    	for(int key : input.getKeys()) {
	    		Object obj = input.get(key);
	    		System.out.println("Key: " + Integer.toString(key) + " -> " + (obj != null ? obj.toString() : "null"));
	    	}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	try {
	    	// Parse errors are printed, and any lines already built are still returned.
	    	byte []ar = toByteArray();
	    	ProtocolBufferInput input = new ProtocolBufferInput(ar);

	    	for(int key : input.getKeys()) {
	    		Object obj = input.get(key);
	    		builder.append("Key: " + Integer.toString(key) + " -> " + (obj != null ? obj.toString() : "null"));
	    		builder.append("\n");
	    	}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	return builder.toString();
    }
    
    public static void main(String[] args) {
    	ProtocolBufferOutput output = new ProtocolBufferOutput();
    	output.writeFixed(10, new int[]{1234,23456,345678});
    	output.write(11, new int[]{1234,23456,345678});
        output.write(1,150L);
        output.write(1,100L);
        output.write(1,50L);
        output.write(2,"testing");
        output.write(2,"again");
        output.write(3,-150L);
        output.writeS32(4,-150);
        ProtocolBufferOutput submessage = new ProtocolBufferOutput();
        submessage.write(1, 150L);
        output.write(5,submessage);
        output.write(5,submessage);
        output.write(5,submessage);
        
        byte []r = output.toByteArray();
        
        ProtocolBufferInput input = new ProtocolBufferInput(r);
        input.getFixedInt32Array(10);
        input.getFixedInt32Array(10);
        input.getInt32Array(11);
        input.getInt32Array(11);
        input.getInt64(1);
        input.getString(2);
        input.getStringArray(2);
        input.getInt64(3);
        input.getSInt32(4);
        ProtocolBufferInput subInput = input.getProtocolBufferInput(5);
        subInput.getInt64(1);
        input.getProtocolBufferInputArray(5);
        
        System.out.println();        
    }
    
    /**
     * Counts 7-bit groups. Example: 150 gives 2, and any negative value gives 10.
     */
    public static int sizeOfVarint(long value) {
        int count = 1;
        for (; (~0x7fL & value) != 0; value = value >>> 7) {
            count++;
        }
        return count;
    }

}
