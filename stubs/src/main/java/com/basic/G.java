// Stand-in for the device maker's SDK class com.basic.G: the helper that lays out the SDK's
// "struct" classes (public fields named st_<n>_name) as C-style byte blocks and back, plus the
// C-string helpers the app calls. Written from the app's calls; the layout is this stand-in's own.
package com.basic;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Struct layout: the public, non-static fields of a class whose names are st_&lt;n&gt;_name are
 * laid out one after the other in the numeric order of &lt;n&gt; (not the declaration order),
 * packed, with no padding. Little-endian numbers. Sizes: boolean and byte 1, short and char 2,
 * int and float 4, long and double 8; an array is its elements one after the other, its length
 * being that of the array the struct's constructor made; a nested struct is its own layout.
 */
public class G {

	private static final Pattern ST_FIELD = Pattern.compile("^st_(\\d+)_.*$");
	private static final ConcurrentHashMap<Class<?>, Field[]> sFields = new ConcurrentHashMap<Class<?>, Field[]>();

	/** The st_ fields of a class, in layout order. */
	private static Field[] structFields(Class<?> cls) {
		Field[] cached = sFields.get(cls);
		if (cached != null) {
			return cached;
		}
		List<Field> list = new ArrayList<Field>();
		final List<Integer> order = new ArrayList<Integer>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				Matcher m = ST_FIELD.matcher(f.getName());
				if (!m.matches()) {
					continue;
				}
				f.setAccessible(true);
				list.add(f);
			}
		}
		Collections.sort(list, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				long na = index(a), nb = index(b);
				return na < nb ? -1 : (na > nb ? 1 : 0);
			}
		});
		Field[] fields = list.toArray(new Field[list.size()]);
		sFields.put(cls, fields);
		return fields;
	}

	private static long index(Field f) {
		Matcher m = ST_FIELD.matcher(f.getName());
		m.matches();
		return Long.parseLong(m.group(1));
	}

	private static int primitiveSize(Class<?> t) {
		if (t == boolean.class || t == byte.class) return 1;
		if (t == short.class || t == char.class) return 2;
		if (t == int.class || t == float.class) return 4;
		if (t == long.class || t == double.class) return 8;
		return -1;
	}

	/** A struct object for a null nested member, so that sizes stay fixed. */
	private static Object newInstance(Class<?> t) {
		try {
			java.lang.reflect.Constructor<?> c = t.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("G: cannot create " + t.getName(), e);
		}
	}

	private static int sizeOfValue(Class<?> type, Object value) {
		int ps = primitiveSize(type);
		if (ps > 0) {
			return ps;
		}
		if (type.isArray()) {
			if (value == null) {
				return 0;
			}
			int n = Array.getLength(value);
			Class<?> ct = type.getComponentType();
			int cps = primitiveSize(ct);
			if (cps > 0) {
				return cps * n;
			}
			int total = 0;
			for (int i = 0; i < n; i++) {
				total += sizeOfValue(ct, Array.get(value, i));
			}
			return total;
		}
		if (value == null) {
			value = newInstance(type);
		}
		return Sizeof(value);
	}

	/** Byte size of the struct's layout. */
	public static int Sizeof(Object obj) {
		if (obj == null) {
			return 0;
		}
		Class<?> cls = obj.getClass();
		if (cls.isArray()) {
			return sizeOfValue(cls, obj);
		}
		int total = 0;
		try {
			for (Field f : structFields(cls)) {
				total += sizeOfValue(f.getType(), f.get(obj));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return total;
	}

	/** The struct laid out as bytes. */
	public static byte[] ObjToBytes(Object obj) {
		ByteBuffer bb = ByteBuffer.allocate(Sizeof(obj));
		bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		if (obj != null) {
			try {
				if (obj.getClass().isArray()) {
					putValue(bb, obj.getClass(), obj);
				} else {
					putStruct(bb, obj);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return bb.array();
	}

	private static void putStruct(ByteBuffer bb, Object obj) throws IllegalAccessException {
		for (Field f : structFields(obj.getClass())) {
			putValue(bb, f.getType(), f.get(obj));
		}
	}

	private static void putValue(ByteBuffer bb, Class<?> t, Object v) throws IllegalAccessException {
		if (t == boolean.class) {
			bb.put((byte) (((Boolean) v) ? 1 : 0));
		} else if (t == byte.class) {
			bb.put((Byte) v);
		} else if (t == short.class) {
			bb.putShort((Short) v);
		} else if (t == char.class) {
			bb.putChar((Character) v);
		} else if (t == int.class) {
			bb.putInt((Integer) v);
		} else if (t == float.class) {
			bb.putFloat((Float) v);
		} else if (t == long.class) {
			bb.putLong((Long) v);
		} else if (t == double.class) {
			bb.putDouble((Double) v);
		} else if (t.isArray()) {
			if (v == null) {
				return;
			}
			if (t == byte[].class) {
				bb.put((byte[]) v);
				return;
			}
			int n = Array.getLength(v);
			Class<?> ct = t.getComponentType();
			for (int i = 0; i < n; i++) {
				putValue(bb, ct, Array.get(v, i));
			}
		} else {
			if (v == null) {
				v = newInstance(t);
			}
			putStruct(bb, v);
		}
	}

	/**
	 * Fills the struct's fields from bytes in its layout. Returns the number of bytes used; a
	 * shorter buffer fills what it holds and leaves the rest as it was.
	 */
	public static int BytesToObj(Object obj, byte[] data) {
		if (obj == null || data == null) {
			return 0;
		}
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		try {
			if (obj.getClass().isArray()) {
				getArray(bb, obj.getClass().getComponentType(), obj);
			} else {
				getStruct(bb, obj);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return bb.position();
	}

	private static void getStruct(ByteBuffer bb, Object obj) throws IllegalAccessException {
		for (Field f : structFields(obj.getClass())) {
			Class<?> t = f.getType();
			if (primitiveSize(t) > 0) {
				if (bb.remaining() < primitiveSize(t)) {
					bb.position(bb.limit());
					return;
				}
				f.set(obj, getPrimitive(bb, t));
			} else if (t.isArray()) {
				Object arr = f.get(obj);
				if (arr != null) {
					getArray(bb, t.getComponentType(), arr);
				}
			} else {
				Object v = f.get(obj);
				if (v == null) {
					v = newInstance(t);
					f.set(obj, v);
				}
				getStruct(bb, v);
			}
		}
	}

	private static Object getPrimitive(ByteBuffer bb, Class<?> t) {
		if (t == boolean.class) return bb.get() != 0;
		if (t == byte.class) return bb.get();
		if (t == short.class) return bb.getShort();
		if (t == char.class) return bb.getChar();
		if (t == int.class) return bb.getInt();
		if (t == float.class) return bb.getFloat();
		if (t == long.class) return bb.getLong();
		return bb.getDouble();
	}

	private static void getArray(ByteBuffer bb, Class<?> ct, Object arr) throws IllegalAccessException {
		int n = Array.getLength(arr);
		if (ct == byte.class) {
			int len = Math.min(n, bb.remaining());
			bb.get((byte[]) arr, 0, len);
			return;
		}
		int ps = primitiveSize(ct);
		for (int i = 0; i < n; i++) {
			if (ps > 0) {
				if (bb.remaining() < ps) {
					bb.position(bb.limit());
					return;
				}
				Array.set(arr, i, getPrimitive(bb, ct));
			} else if (ct.isArray()) {
				Object sub = Array.get(arr, i);
				if (sub != null) {
					getArray(bb, ct.getComponentType(), sub);
				}
			} else {
				Object v = Array.get(arr, i);
				if (v == null) {
					v = newInstance(ct);
					Array.set(arr, i, v);
				}
				getStruct(bb, v);
			}
		}
	}

	/** Length of the C string in buf: up to the first 0 byte, or the whole array. */
	private static int cLength(byte[] buf, int offset, int length) {
		int end = Math.min(buf.length, offset + length);
		int i = offset;
		while (i < end && buf[i] != 0) {
			i++;
		}
		return i - offset;
	}

	/**
	 * The C string held in buf (up to its first 0 byte). Text that is valid UTF-8 (which covers
	 * plain ASCII) is read as UTF-8; anything else as GBK, the encoding the devices use for names.
	 */
	public static String ToString(byte[] buf) {
		if (buf == null) {
			return "";
		}
		int len = cLength(buf, 0, buf.length);
		CharsetDecoder dec = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			CharBuffer cb = dec.decode(ByteBuffer.wrap(buf, 0, len));
			return cb.toString();
		} catch (CharacterCodingException e) {
			return decode(buf, 0, len, "GBK");
		}
	}

	/** The C string in buf[offset .. offset+length), read as GB2312/GBK. */
	public static String ToGB2312(byte[] buf, int offset, int length) {
		if (buf == null) {
			return "";
		}
		return decode(buf, offset, cLength(buf, offset, length), "GBK");
	}

	/** The C string in buf[offset .. offset+length) (stops at the first 0 byte). */
	public static String BytesToStr(byte[] buf, int offset, int length) {
		if (buf == null) {
			return "";
		}
		return decode(buf, offset, cLength(buf, offset, length), "UTF-8");
	}

	private static String decode(byte[] buf, int offset, int len, String charset) {
		try {
			return new String(buf, offset, len, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(buf, offset, len);
		}
	}

	/**
	 * Copies value into the fixed-size field dst as a C string: the rest of dst is zeroed and
	 * at least one 0 byte stays at the end, so the longest text kept is dst.length - 1 bytes.
	 * Returns the number of bytes copied.
	 */
	public static int SetValue(byte[] dst, byte[] value) {
		if (dst == null) {
			return 0;
		}
		java.util.Arrays.fill(dst, (byte) 0);
		if (value == null || dst.length == 0) {
			return 0;
		}
		int n = Math.min(value.length, dst.length - 1);
		System.arraycopy(value, 0, dst, 0, n);
		return n;
	}

	/** Copies the string, UTF-8 encoded, into dst as a C string (see SetValue(byte[], byte[])). */
	public static int SetValue(byte[] dst, String value) {
		if (value == null) {
			return SetValue(dst, (byte[]) null);
		}
		try {
			return SetValue(dst, value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return SetValue(dst, value.getBytes());
		}
	}
}
