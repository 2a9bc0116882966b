/*
 * Parses a span of protocol-buffer wire data once, at construction, into an IntegerMap from field
 * number to value, then serves typed lookups from that map. init calls readValue until the span is
 * used up: readValue splits each tag into field number and wire type, readValue0 reads the payload
 * through the private readers, and a field seen more than once collects its values in a Vector.
 * get turns such a Vector into an Object[], and the array getters turn packed bytes or value lists
 * into long[], int[], double[] or int[][]. Both write the converted form back into the map, so
 * later calls for that key find it. Length-delimited payloads stay raw byte[] until a getter reads
 * them as text, nested messages or packed numbers.
 */
package se.obvonia.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Utility for reading Google Protocol Buffers like data.
 *
 * Length delimited data of an unknown format is kept as raw bytes.
 */
public class ProtocolBufferInput {
	
	/**
	 * Prefix of the IllegalArgumentException message thrown when a required key has no value; the
	 * key number is appended.
	 */
	private static final String FIELD_NOT_FOUND_ = "Field not found key=";

	/**
	 * Bytes being read; positions in pos and end index into this array directly.
	 */
	protected byte[] array;

	/**
	 * Index of the next byte to read; every reader advances it past what it consumed.
	 */
	protected int pos;

	/**
	 * Exclusive limit of the readable span, so remaining() is end - pos.
	 */
	protected int end;

	/**
	 * Parsed fields keyed by field number: Long for varint and fixed64, Integer for fixed32,
	 * byte[] for length-delimited, a Vector for repeats, later replaced by Object[] or typed
	 * arrays as getters convert them.
	 */
	protected IntegerMap map;

	/**
	 * Wire types
	 */
	public static final int TYPE_VARINT = 0;
	public static final int TYPE_FIXED_64BIT = 1;
	public static final int TYPE_LENGTH_DELIMITED = 2;
	public static final int TYPE_FIXED_32BIT = 5;

	/**
	 * 16 << 10 is 16384, and PRIVATE_KEY_END lies 16 above it, at 16400.
	 */
	public static final int PRIVATE_KEY_START	= 16 << 10;
	public static final int PRIVATE_KEY_END		= PRIVATE_KEY_START +(1<<4);

	/**
	 * Leaves every field unset; the static helpers fill in array and end by hand to run the
	 * readers over a bare byte[] from pos 0 without building a map.
	 */
	protected ProtocolBufferInput() {
	}

	/**
	 * Gives an instance with an empty map and no input array, so nothing is parsed.
	 */
	public static ProtocolBufferInput createEmpty() {
		ProtocolBufferInput result = new ProtocolBufferInput();
		result.map = new IntegerMap();
		return result;
	}

	public ProtocolBufferInput(byte[] array) {
		this(array, 0, array.length);
	}

	/**
	 * Parses at once, so bad input throws from here: IndexOutOfBoundsException on truncation,
	 * IllegalArgumentException on an unknown wire type or an overlong varint.
	 */
	public ProtocolBufferInput(byte[] array, int pos, int len) {
		init(array, pos, len);
	}

	protected void init(byte[] array, int pos, int len) {
		this.array = array;
		this.pos = pos;
		this.end = pos + len;
		// Fields go into a local map that replaces this.map only after the whole span parses, so a
		// throw partway leaves this.map as it was.
		IntegerMap map = new IntegerMap();
		while (remaining() > 0) {
			readValue(map);
		}
		this.map = map;
	}

	/**
	 * Returns the backing array itself, in full, even when this instance was built over a
	 * sub-range of it.
	 */
	public byte[] getInput() {
		return this.array;
	}

	/**
	 * The low three bits of the tag give the wire type and the rest the field number; tag 0x12 is
	 * field 2, wire type 2. Returns that field number.
	 */
	protected long readValue(IntegerMap map) {
		long tag = readVarint();
		long value = tag >> 3;
		Object v = readValue0((int)(tag&7));
		int key = (int) value;
		// First occurrence is stored plainly; the second replaces it with a Vector of both in
		// arrival order, and each later one is appended. For example, three varints for field 4
		// give Vector [a, b, c].
		Object curr = map.get(key);
		if (curr == null) {
			map.put(key, v);
		}
		else if (curr instanceof Vector) {
			((Vector)curr).add(v);
		}
		else {
			Vector list = new Vector();
			list.add(curr);
			list.add(v);
			map.put(key, list);
		}
		return value;
	}

	/**
	 * Any other wire type, such as 3, 4, 6 or 7, throws, which ends parsing of the whole span.
	 */
	protected Object readValue0(int wiretype) {
		Object v = null;
		switch (wiretype) {
			case TYPE_VARINT:
				v = new Long(readVarint());
				break;
			case TYPE_FIXED_64BIT:
				// Fixed64 is stored as Long like a varint, so getLong and the long-based getters
				// read both alike.
				v = new Long(readFixed64());
				break;
			case TYPE_LENGTH_DELIMITED:
				v = readByteArray();
				break;
			case TYPE_FIXED_32BIT:
				// Fixed32 alone is stored as Integer, which getInteger, getFixedInt32, getFloat
				// and the fixed32 array getter expect.
				v = new Integer(readFixed32());
				break;
			default:
				throw new IllegalArgumentException("Invalid type=" + wiretype);
		}
		return v;
	}

	public String toString() {
		return toString("");
	}

	/**
	 * Prints one "key=value" line per value, indented by prefix plus two spaces, with the closing
	 * brace at prefix itself.
	 */
	private String toString(String prefix) {
		if (map.size() == 0) {
			return "{}";
		}
		StringBuilder buf = new StringBuilder();
		buf.append('{');
		int[] keys = map.keys();
		try {
			// The loop has no bound test; it ends when keys[i] runs past the last key and the
			// caught ArrayIndexOutOfBoundsException stops it.
			for (int i = 0;; i++) {
				int key = keys[i];
				toString(buf, prefix + "  ", key, map.get(key));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// all keys printed
		}
		buf.append('\n').append(prefix);
		buf.append('}');
		return buf.toString();
	}

	/**
	 * Repeated fields in any form (Vector, byte[][] or another array) recurse once per element, so
	 * each element gets its own line under the same key.
	 */
	private void toString(StringBuilder buf, String prefix, int key, Object value) {
		if (value instanceof Vector) {
			Vector values = (Vector)value;
			for (Object value0 : values) {
				toString(buf, prefix, key, value0);
			}
			return;
		}
		if (value instanceof byte[][]) {
			byte[][] values = (byte[][])value;
			for (byte[] value0 : values) {
				toString(buf, prefix, key, value0);
			}
			return;
		}
		// A repeated field that an array getter has turned into an array prints value by value.
		if (value.getClass().isArray() && !(value instanceof byte[])) {
			for (int i = 0; i < Array.getLength(value); i++) {
				toString(buf, prefix, key, Array.get(value, i));
			}
			return;
		}
		// Only '{' is in buf before the first entry, length 1, so the comma goes before every
		// entry but the first.
		if (buf.length() > 1) {
			buf.append(',');
		}
		buf.append('\n').append(prefix);
		buf.append(key);
		buf.append('=');
		// Guards against a value that is this very instance, which would otherwise print itself
		// without end.
		if (value == this) {
			buf.append("(this PB)");
		}
		else if (value instanceof byte[]) {
			// An empty byte[] parses as a message with no fields and prints "{}"; any payload that
			// happens to parse prints as a nested message.
			try {
				// try for embedded PB message
				buf.append(new ProtocolBufferInput((byte[])value).toString(prefix));
			} catch (Exception e) {
				// print byte[] as hex and possible string encoding
				buf.append("HEX:").append(StringUtils.hexEncode((byte[])value)).
				append("  \"").append(ByteArrayInput.getString((byte[])value)).append('"');
			}
		}
		else {
			buf.append(value.toString());
		}
	}

	protected int remaining() {
		return end - pos;
	}

	/**
	 * Checked before each read so pos never passes end; truncated input fails here instead of
	 * reading past the span.
	 */
	private void require(int n) throws IndexOutOfBoundsException {
		if (n > remaining()) {
			throw new IndexOutOfBoundsException("End of input");
		}
	}

	/**
	 * Decode a variable length quantity
	 */
	private long readVarint() {
		// Seven bits per byte, lowest group first, high bit meaning more bytes follow. Bytes AC
		// 02: 0x2C gives 44, then 0x02 << 7 adds 256, so 300.
		long result = 0;
		for (int i = 0;; i += 7) {
			long b = readByte();
			if ((b & 0x80) == 0) {
				return result | (b << i);
			}
			else {
				result |= ((b & 0x7FL) << i);
			}
			// Up to ten bytes are accepted (shifts 0 through 63); a tenth byte that still has its
			// high bit set throws.
			if (i + 7 > 64) {
				throw new IllegalArgumentException("Variable length quantity is too long");
			}
		}
	}

	/**
	 * Little-endian: bytes 01 02 00 00 00 00 00 00 give 0x0201, which is 513.
	 */
	private long readFixed64() {
		require(8);
		int i = pos;
		pos = i + 1;
		long result = (array[i] & 0xFF);
		pos = i + 2;
		result += ((array[i + 1] & 0xFF) << 8);
		pos = i + 3;
		result += ((array[i + 2] & 0xFF) << 16);
		pos = i + 4;
		result += ((long)(array[i + 3] & 0xFF) << 24);
		pos = i + 5;
		result += ((long)(array[i + 4] & 0xFF) << 32);
		pos = i + 6;
		result += ((long)(array[i + 5] & 0xFF) << 40);
		pos = i + 7;
		result += ((long)(array[i + 6] & 0xFF) << 48);
		pos = i + 8;
		// The top byte is left unmasked because its sign-extended bits all shift out above bit 63.
		result += ((long)array[i + 7] << 56);
		return result;
	}

	/**
	 * Little-endian like readFixed64; the top byte shifted by 24 sets the int's sign bit, so FF FF
	 * FF FF yields -1.
	 */
	private int readFixed32() {
		require(4);
		int i = pos;
		pos = i + 1;
		int result = (array[i] & 0xFF);
		pos = i + 2;
		result += ((array[i + 1] & 0xFF) << 8);
		pos = i + 3;
		result += ((array[i + 2] & 0xFF) << 16);
		pos = i + 4;
		result += ((array[i + 3] & 0xFF) << 24);
		return result;
	}

	/**
	 * The length is a varint prefix; the payload is copied out, so the result does not share
	 * storage with array.
	 */
	protected byte[] readByteArray() {
		int len = (int) readVarint();
		require(len);
		byte[] result = new byte[len];
		System.arraycopy(array, pos, result, 0, len);
		pos += len;
		return result;
	}

	private int readByte() {
		require(1);
		return array[pos++] & 0xFF;
	}

	/**
	 * Stores the array back under key so every later get returns this same Object[] and not a
	 * fresh copy.
	 */
	private Object[] toArray(int key, Vector list) {
		Object[] result = new Object[list.size()];
		list.copyInto(result);
		this.map.put(key, result);
		return result;
	}

	public int[] getKeys() {
		return this.map.keys();
	}

	/**
	 * Synchronized because it may replace a Vector entry in the map; the typed getters built on it
	 * share this lock.
	 */
	public synchronized Object get(int tag) {
		Object result = map.get(tag);
		if ((result instanceof Vector)) {
			result = toArray(tag, (Vector) result);
		}
		return result;
	}

	public Object[] getArray(int key) {
		return (Object[]) get(key);
	}

	/**
	 * Any nonzero value is true; a missing key throws through getInt64.
	 */
	public boolean getBoolean(int key) {
		return 0L != getInt64(key);	// TODO be more general ?
	}

	public boolean getBoolean(int key, boolean def) {
		return 0L != getInt64(key, def ? 1 : 0);	// TODO be more general ?
	}
	
	/**
	 * Returns null when the key is absent rather than throwing or defaulting.
	 */
	public Boolean getBooleanObject(int key) {
		Long t = getLong(key);
		if(t == null) {
			return null;
		}
		else {
			return 0L != t;	// TODO be more general ?
		}
	}

	/**
	 * For a repeated field only the last value counts: values 5 then 7 give 7.
	 */
	public Long getLong(int key) {
		Object obj = get(key);
		if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			return (Long) objectArray[objectArray.length -1];	// just pick the last value
		}
		else {
			return (Long) obj;
		}
	}

	/**
	 * Each call builds a new Long[]; a single value is wrapped as an array of one.
	 */
	public Long[] getLongArray(int key) {
		Object obj = get(key);
		if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			Long[] result = new Long[objectArray.length];
			System.arraycopy(objectArray, 0, result, 0, objectArray.length);
			return result;
		}
		else if (obj == null) {
			return null;
		}
		else {
			return new Long[] { (Long) obj };
		}
	}

	public long getInt64(int key) {
		Long result = getLong(key);
		if (result == null) {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return result.longValue();
	}
	public long getInt64(int key, long def) {
		Long result = getLong(key);
		if (result == null) {
			return def;
		}
		return result.longValue();
	}


	/**
	 * Accepts a single varint, packed bytes, several packed runs, or a list mixing plain values
	 * and packed runs, and caches the result as long[] so the next call returns at the first test.
	 */
	public synchronized long[] getInt64Array(int key) {
		Object obj = get(key);
		if ((obj instanceof long[])) {
			return (long[]) obj;
		}
		else if (obj == null) {
		    return null;
		}
		else if (obj instanceof Long) {
		    return new long[] { ((Long) obj).longValue() };		    
		}
		else if ((obj instanceof byte[])) {
			// Packed encoding: one length-delimited payload holding varints back to back.
			ArrayList list = new ArrayList();
			getInt64Array(list, (byte[]) obj);
			obj = getInt64Array(list);
			map.put(key, obj);
			return (long[]) obj;
		}
		else if ((obj instanceof byte[][])) {
			byte[][] byteArrayArray = (byte[][]) obj;
			ArrayList list = new ArrayList();
			for (int i = 0; i < byteArrayArray.length; i++) {
				getInt64Array(list, byteArrayArray[i]);
			}
			obj = getInt64Array(list);
			map.put(key, obj);
			return (long[]) obj;
		}
		else if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			ArrayList list = new ArrayList();
			for (int i = 0; i < objectArray.length; i++) {
		    		Object o = objectArray[i];
		    		if (o instanceof Long) {
					list.add(new Long(((Long) o).longValue()));
		    		}
		    		else if (o instanceof byte[]) {
		    			getInt64Array(list, (byte[]) o);
		    		}
			}
			obj = getInt64Array(list);
			map.put(key, obj);
			return (long[]) obj;
		}
		else {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
	}

	/**
	 * Reads varints from a bare instance over b until its end; bytes 03 8E 02 add 3 and 270.
	 */
	private static void getInt64Array(ArrayList list, byte[] b) {
		ProtocolBufferInput pb = new ProtocolBufferInput();
		pb.array = b;
		pb.end = b.length;
		for (;pb.remaining() > 0;) {
			list.add(new Long(pb.readVarint()));
		}
	}

	private static long[] getInt64Array(ArrayList list) {
		long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Long)list.get(i)).longValue();
		}
		return result;
	}

	/**
	 * Fixed64 values are held as Long, so they go through the same lookup as varints.
	 */
	public long getFixedInt64(int key) {
		return getInt64(key);
	}
	public long getFixedInt64(int key, long def) {
		return getInt64(key, def);
	}
	/**
	 * Reinterprets the 64 bits as an IEEE double; 0x3FF0000000000000 gives 1.0.
	 */
	public double getDouble(int key) {
		return Double.longBitsToDouble(getFixedInt64(key));
	}
	public double getDouble(int key, double def) {
		Long result = getLong(key);
		if (result == null) {
			return def;
		}
		else {
			return Double.longBitsToDouble(result.longValue());
		}
	}
	public synchronized double[] getDoubleArray(int key) {
		Object result = get(key);
		if ((result instanceof double[])) {
			return (double[])result;
		}
		else if (result == null) {
	        return null;
	    }
		else if(result instanceof Long){
	        return new double[] {Double.longBitsToDouble(((Long)result).longValue())};
		}
		else if ((result instanceof byte[])) {
			// A packed field: one little-endian 64-bit word per value.
			ProtocolBufferInput pb = new ProtocolBufferInput();
			pb.array = (byte[]) result;
			pb.end = pb.array.length;
			// Packed doubles take eight bytes each; a 16-byte payload gives two values, and bytes
			// past the last full group of eight are not read.
			double[] dc = new double[pb.end / 8];
			for (int i = 0; i < dc.length; i++) {
				dc[i] = Double.longBitsToDouble(pb.readFixed64());
			}
			map.put(key, dc);
			return dc;
		}
		else if ((result instanceof Object[])) {
			Object[] objectArray = (Object[]) result;
			double[] dc = new double[objectArray.length];
			for (int i = 0; i < dc.length; i++) {
				dc[i] = Double.longBitsToDouble(((Long)objectArray[i]).longValue());
			}
			map.put(key, dc);
			return dc;
		}
		else {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
	}
 
	/**
	 * Only fixed32 values are stored as Integer, so other wire types fail the cast.
	 */
	public Integer getInteger(int key) {
		return (Integer) get(key);
	}

	/**
	 * Keeps the low 32 bits of the varint; ten bytes encoding 0xFFFFFFFFFFFFFFFF give -1.
	 */
	public int getInt32(int key) {
		Long result = getLong(key);
		if (result == null) {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return (int) result.longValue();
	}
	public int getInt32(int key, int def) {
		Long result = getLong(key);
		if (result == null) {
			return def;
		}
		return (int) result.longValue();
	}

	/**
	 * Same shapes as getInt64Array, each value truncated to int, cached as int[].
	 */
	public synchronized int[] getInt32Array(int key) {
		Object obj = get(key);
		if ((obj instanceof int[])) {
			return (int[]) obj;
		}
		else if (obj == null) {
		    return null;
		}
		else if (obj instanceof Long) {
		    return new int[] { ((Long) obj).intValue() };		    
		}
		else if ((obj instanceof byte[])) {
			ArrayList list = new ArrayList();
			getInt32Array(list, (byte[]) obj);
			obj = getInt32Array(list);
			map.put(key, obj);
			return (int[]) obj;
		}
		else if ((obj instanceof byte[][])) {
			byte[][] byteArrayArray = (byte[][]) obj;
			ArrayList list = new ArrayList();
			for (int i = 0; i < byteArrayArray.length; i++) {
				getInt32Array(list, byteArrayArray[i]);
			}
			obj = getInt32Array(list);
			map.put(key, obj);			
			return (int[]) obj;
		}
		else if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			ArrayList list = new ArrayList();
			for (int i = 0; i < objectArray.length; i++) {
		    		Object o = objectArray[i];
		    		if (o instanceof Long) {
					list.add(new Integer((int)((Long) o).longValue()));
		    		}
		    		else if (o instanceof byte[]) {
		    			getInt32Array(list, (byte[]) o);
		    		}
			}
			obj = getInt32Array(list);
			map.put(key, obj);
			return (int[]) obj;
		}
		else {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
	}

	private static void getInt32Array(ArrayList list, byte[] b) {
		ProtocolBufferInput pb = new ProtocolBufferInput();
		pb.array = b;
		pb.end = b.length;
		for (;pb.remaining() > 0;) {
			list.add(new Integer((int) pb.readVarint()));
		}
	}

	private static int[] getInt32Array(ArrayList list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer)list.get(i)).intValue();
		}
		return result;
	}

	/**
	 * Throws when the key is absent; the value must have come from wire type 5.
	 */
	public int getFixedInt32(int key) {
		Integer result = getInteger(key);
		if (result == null) {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return result.intValue();
	}
	public int getFixedInt32(int key, int def) {
		Integer result = getInteger(key);
		if (result == null) {
			return def;
		}
		return result.intValue();
	}
	/**
	 * Handles one fixed32, a list of them, packed payloads or several packed runs; converted
	 * results are cached as int[].
	 */
	public synchronized int[] getFixedInt32Array(int key) {
		Object result = get(key);
		if(result instanceof Integer){
	        return new int[]{((Integer)result).intValue()};
		}
		else
			if ((result instanceof Object[])) {
				Object[] objectArray = (Object[]) result;
				int[] bc = new int[objectArray.length];
				for (int i = 0; i < bc.length; i++) {
					bc[i] = ((Integer)objectArray[i]).intValue();
				}
				map.put(key, bc);
				return bc;
			}
			else if ((result instanceof int[])) {
				return (int[])result;
			}
			else if ((result instanceof byte[])) {
				byte[] byteArray = (byte[]) result;
				// Four little-endian bytes per value; 01 00 00 00 02 00 00 00 gives [1, 2], and
				// any trailing partial group is not read.
				int[] ic = new int[byteArray.length / 4];
				int p = 0;
				for (int i = 0; i < ic.length; i++) {
					int val = (byteArray[p] & 0xFF);
					p++;
					// Assertions run only when enabled on the JVM; the loop bound already keeps p
					// inside the array.
					assert p < byteArray.length;
					val += ((byteArray[p] & 0xFF) << 8);
					p++;
					assert p < byteArray.length;
					val += ((byteArray[p] & 0xFF) << 16);
					p++; 
					assert p < byteArray.length;
					val += ((byteArray[p] & 0xFF) << 24);
					p++;
					ic[i] = val;
				}
				map.put(key, ic);
				return ic;
			}
			else if ((result instanceof byte[][])) {
				byte[][] byteArrayArray = (byte[][]) result;
				Vector list = new Vector();
				for (int i = 0; i < byteArrayArray.length; i++) {
					readFixed32Array(list, byteArrayArray[i]);
				}
				int[] ret = new int[list.size()];
				for(int j = 0; j < ret.length; j++){
					ret[j] =  ((Integer)list.get(j)).intValue();
				}
				map.put(key,ret);
				return ret;
			}
			else if (result == null) {
				return null;
			}
			else {
				throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
			}
	}

	/**
	 * Appends b.length / 4 little-endian ints to list; leftover bytes are not read.
	 */
	private static void readFixed32Array(Vector list, byte[] b) {
		int p = 0;
		for (int i = 0; i < b.length / 4; i++) {
			int val = (b[p] & 0xFF);
			p++;
			assert p < b.length;
			val += ((b[p] & 0xFF) << 8);
			p++;
			assert p < b.length;
			val += ((b[p] & 0xFF) << 16);
			p++; 
			assert p < b.length;
			val += ((b[p] & 0xFF) << 24);
			p++;
			list.add(new Integer(val));
		}
	}

	/**
	 * Reinterprets the fixed32 bits as an IEEE float; 0x3F800000 gives 1.0f.
	 */
	public float getFloat(int key) {
		return Float.intBitsToFloat(getFixedInt32(key));
	}
	public float getFloat(int key, float def) {
		Integer ii = getInteger(key);
		if (ii == null) {
			return def;
		}
		return Float.intBitsToFloat(ii.intValue());
	}

	/**
	 * Reads the varint and undoes zigzag encoding, which maps 0, 1, 2, 3 to 0, -1, 1, -2.
	 */
	public long getSInt64(int key) {
		Long result = getLong(key);
		if (result == null) {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return getSInt64FromZigZag(result);
	}
	public long getSInt64(int key, long def) {
		Long result = getLong(key);
		if (result == null) {
			return def;
		}
		else {
			return getSInt64FromZigZag(result);
		}
	}
	
	/**
	 * Decode n into signed long
	 *
	 * @param n the zigzag encoded long value
	 */
	private static long getSInt64FromZigZag(long n) {
		// Shifting n left by 63 and arithmetically back gives all ones when n is odd, so the XOR
		// yields n or ~n. The arithmetic >> 1 copies bit 63 downward, and XOR with n's top bit
		// makes it act as an unsigned shift. n = 3: ~3 is -4, shifted gives -2, top bit clear,
		// result -2.
		return (n & 0x8000000000000000L) ^ ((n << 63 >> 63 ^ n) >> 1);
	}

	/**
	 * Decodes as 64-bit then keeps the low 32 bits.
	 */
	public int getSInt32(int key) {
		return (int) getSInt64(key);
	}

	public int getSInt32(int key, int def) {
		return (int) getSInt64(key, def);
	}

	/**
	 * Like getInt32Array but every value is zigzag decoded, including a lone Integer from a
	 * fixed32 field.
	 */
	public synchronized int[] getSInt32Array(int key) {
		Object obj = get(key);
		if ((obj instanceof int[])) {
			return (int[]) obj;
		}
		else if (obj == null) {
		    return null;
		}
		else if (obj instanceof Long) {
		    return new int[] { (int) getSInt64FromZigZag(((Long) obj).longValue()) };
		}
		else if (obj instanceof Integer) {
		    return new int[] { (int) getSInt64FromZigZag(((Integer) obj).intValue()) };		    
		}
		else if ((obj instanceof byte[])) {
			ArrayList list = new ArrayList();
			readSInt32Array(list, (byte[]) obj);
			obj = getInt32Array(list);
			map.put(key, obj);
			return (int[]) obj;
		}
		else if ((obj instanceof byte[][])) {
			byte[][] byteArrayArray = (byte[][]) obj;
			ArrayList list = new ArrayList();
			for (int i = 0; i < byteArrayArray.length; i++) {
				readSInt32Array(list, byteArrayArray[i]);
			}
			obj = getInt32Array(list);
			map.put(key, obj);			
			return (int[]) obj;
		}
		else if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			ArrayList list = new ArrayList();
			for (int i = 0; i < objectArray.length; i++) {
		    		Object o = objectArray[i];
		    		if (o instanceof Long) {
					// The value is zigzag decoded as the unsigned 32-bit number it is.
					list.add(new Integer((int) getSInt64FromZigZag(((Long) o).intValue() & 0xFFFFFFFFL)));
		    		}
		    		else if (o instanceof byte[]) {
		    			readSInt32Array(list, (byte[]) o);
		    		}
			}
			obj = getInt32Array(list);
			map.put(key, obj);
			return (int[]) obj;
		}
		else {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
	}

	/**
	 * Keeps repeats apart as rows: each packed payload becomes one row and each plain varint a row
	 * of one value.
	 */
	public synchronized int[][] getSInt32Matrix(int key) {
		Object obj = get(key);
		if (obj == null) {
		    return null;
		}
		else if ((obj instanceof int[][])) {
			return (int[][]) obj;
		}
		else if (obj instanceof Long) {
		    return new int[][] { { (int) getSInt64FromZigZag(((Long) obj).longValue()) } };	    
		}
		else if (obj instanceof Integer) {
		    return new int[][] { { (int) getSInt64FromZigZag(((Integer) obj).intValue()) } };		    
		}
		else if ((obj instanceof byte[])) {
			ArrayList list = new ArrayList();
			readSInt32Array(list, (byte[]) obj);
    		// A single packed payload yields a matrix with one row.
    		obj = new int[1][];
    		((int[][]) obj)[0] = getInt32Array(list);
			map.put(key, obj);
			return (int[][]) obj;
		}
		else if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			ArrayList list = new ArrayList();
			for (int i = 0; i < objectArray.length; i++) {
		    		Object o = objectArray[i];
		    		if (o instanceof Long) {
				    	list.add(new int[] { (int) getSInt64FromZigZag(((Long) o).intValue() & 0xFFFFFFFFL) });                    
		    		}
		    		else if (o instanceof byte[]) {
		    			ArrayList list2 = new ArrayList();
		    			readSInt32Array(list2, (byte[]) o);
		    			list.add(getInt32Array(list2));
		    		}
			}
			// The rows list holds int[] elements, so toArray with an int[][] target gives the
			// matrix directly, which is then cached.
			int result[][] = (int[][])list.toArray(new int[list.size()][]);
			map.put(key, result);
			return result;
		}
		else {
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
	}

	/**
	 * Appends each varint in b, zigzag decoded and cut to int; bytes 03 04 give -2 and 2.
	 */
	private static void readSInt32Array(ArrayList list, byte[] b) {
		ProtocolBufferInput pb = new ProtocolBufferInput();
		pb.array = b;
		pb.end = b.length;
		for (;pb.remaining() > 0;) {
			list.add(new Integer((int) getSInt64FromZigZag(pb.readVarint())));
		}
	}

	/**
	 * For a repeated field only the last payload is returned.
	 */
	public byte[] getByteArray(int key) {
		Object obj = get(key);
		if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			return (byte[]) objectArray[objectArray.length - 1]; // just pick the last value
		}
		else {
			return (byte[]) obj;
		}
	}

	/**
	 * Each call copies the elements into a new byte[][]; a single payload is wrapped as an array
	 * of one.
	 */
	public byte[][] getByteArrayArray(int key) {
		Object obj = get(key);
		if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			byte[][] result = new byte[objectArray.length][];
			System.arraycopy(objectArray, 0, result, 0, objectArray.length);
			return result;
		}
		else if (obj == null) {
			return null;
		}
		else {
			return new byte[][] { (byte[]) obj };
		}
	}

	/**
	 * Converts through ByteArrayInput.getString; an absent key gives null, or def in the overload
	 * below.
	 */
	public String getString(int key) {
		byte[] b = getByteArray(key);
		return (b == null) ? null : ByteArrayInput.getString(b);
	}
	public String getString(int key, String def) {
		byte[] b = getByteArray(key);
		return (b == null) ? def : ByteArrayInput.getString(b);
	}

	/**
	 * Converts every repeated payload, or wraps a single one as an array of one.
	 */
	public String[] getStringArray(int key) {
		Object obj = get(key);
		if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			String[] result = new String[objectArray.length];
			for (int i = 0; i < objectArray.length; i++) {
				result[i] = ByteArrayInput.getString(((byte[])objectArray[i]));
			}
			return result;
		}
		else if (obj == null) {
			return null;
		}
		else {
			return new String[] { ByteArrayInput.getString(((byte[])obj)) };
		}
	}

	/**
	 * Parses a new instance on every call; a payload that is not a valid message throws from the
	 * constructor.
	 */
	public ProtocolBufferInput getProtocolBufferInput(int key) {
		byte[] b = getByteArray(key);
		return (b == null) ? null : new ProtocolBufferInput(b);
	}

	/**
	 * Parses every repeated payload into its own instance, in arrival order.
	 */
	public ProtocolBufferInput[] getProtocolBufferInputArray(int key) {
		Object obj = get(key);
		if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			ProtocolBufferInput[] result = new ProtocolBufferInput[objectArray.length];
			for (int i = 0; i < objectArray.length; i++) {
				result[i] = new ProtocolBufferInput(((byte[])objectArray[i]));
			}
			return result;
		}
		else if (obj == null) {
			return null;
		}
		else {
			return new ProtocolBufferInput[] { new ProtocolBufferInput(((byte[])obj)) };
		}
	}

	/**
	 * Wraps the last payload of the key in a ByteArrayInput; absent gives null.
	 */
	public ByteArrayInput getByteArrayInput(int key) {
		byte[] byteArray = getByteArray(key);
		return (byteArray == null) ? null : new ByteArrayInput(byteArray);
	}
	
	/**
	 * One ByteArrayInput per repeated payload, or an array of one for a single value.
	 */
	public ByteArrayInput[] getByteArrayInputArray(int key) {
		Object obj = get(key);
		if ((obj instanceof Object[])) {
			Object[] objectArray = (Object[]) obj;
			ByteArrayInput[] result = new ByteArrayInput[objectArray.length];
			for (int i = 0; i < objectArray.length; i++) {
				result[i] = new ByteArrayInput(((byte[])objectArray[i]));
			}
			return result;
		}
		else if (obj == null) {
			return null;
		}
		else {
			return new ByteArrayInput[] { new ByteArrayInput(((byte[])obj)) };
		}
	}
	
	/**
	 * Read variable length quantity from input stream. This is useful when incrementally reading a protocol buffer
	 * with unknown length.
	 */
	public static long readVarint(InputStream in) throws IOException {
		// Same seven-bit grouping and ten-byte limit as the private readVarint, but reads from the
		// stream one byte at a time, so the total length need not be known ahead.
		long result = 0;
		for (int i = 0;; i += 7) {
			long b = IOUtils.read(in);
			if ((b & 0x80) == 0) {
				return result | (b << i);
			}
			else {
				result |= ((b & 0x7FL) << i);
			}
			if (i + 7 > 64) {
				throw new IllegalArgumentException("Variable length quantity is too long");
			}
		}
	}

	public static String toString(byte[] array) {
		return toString(array, 0, array.length);
	}

	/**
	 * Prints nested wire data with two-space indentation without building a map, so repeats and
	 * field order appear exactly as stored.
	 */
	public static String toString(byte[] array, int start, int length) {
		StringBuilder buf = new StringBuilder();
		toString(buf, "  ", array, start, length);
		return buf.toString();
	}

	private static void toString(StringBuilder buf, String prefix, byte[] array, int start, int length) {
		// Output goes to tmp first and joins buf only on success, so a parse that fails partway
		// leaves no partial text, only the hex fallback.
		StringBuilder tmp = new StringBuilder();
		try {
			tmp.append('{');
			int n = 0;
			ProtocolBufferInput pb = new ProtocolBufferInput();
			pb.array = array;
			pb.pos = start;
			pb.end = start + length;
			for (; pb.remaining() > 0;) {
				long tag = pb.readVarint();
				long key = tag >> 3;
				Object value = pb.readValue0((int)(tag&7));
				if (n != 0) {
					tmp.append(',');
				}
				n = 1;
				tmp.append('\n').append(prefix);
				tmp.append(key).append('=');
				if ((value instanceof byte[])) {
					// Every length-delimited value is tried as a nested message; if that fails,
					// the hex appears at that level only and the outer parse goes on.
					toString(tmp, prefix + "  ", (byte[])value, 0, ((byte[])value).length);
				}
				else {
					tmp.append(value.toString());
				}
			}
			// The closing brace sits two spaces left of the entries; with the initial prefix of
			// two spaces it lands at column zero. prefix must hold at least two characters.
			tmp.append('\n').append(prefix.substring(2));
			tmp.append('}');
			buf.append(tmp);
		} catch (Exception e) {
			// print byte[] as hex or string
			buf.append("HEX:").append(StringUtils.hexEncode(array, start, length)).
			append("  \"").append(ByteArrayInput.getString(array, start, length)).append('"');
		}
	}
}
