// Part of the com.xm.NetSdk stand-in (for the maker's SDK config marshalling): copies a config
// between its two Java forms, the struct laid out by com.basic.G (fields "st_<n>_name") and the
// plain object form (fields "name"), by matching field names without the "st_<n>_" prefix.
package com.xm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.basic.G;

final class SimStruct {

	private SimStruct() {
	}

	/** Field name without the "st_<n>_" prefix and a "_<n>" suffix. */
	static String strip(String name) {
		return name.replaceFirst("^st_\\d+_", "").replaceFirst("_\\d+$", "");
	}

	static List<Field> fields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : cls.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				list.add(f);
			}
		}
		return list;
	}

	static Field field(Class<?> cls, String stripped) {
		for (Field f : fields(cls)) {
			if (strip(f.getName()).equals(stripped)) {
				return f;
			}
		}
		return null;
	}

	/** The only array field of a struct, or null. */
	private static Field onlyArray(Class<?> cls) {
		List<Field> fs = fields(cls);
		if (fs.size() == 1 && fs.get(0).getType().isArray()) {
			return fs.get(0);
		}
		return null;
	}

	static Object newInstance(Class<?> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets the field named (without prefix) name of obj, converting the value; false if absent. */
	static boolean set(Object obj, String name, Object value) {
		Field f = field(obj.getClass(), name);
		if (f == null) {
			return false;
		}
		try {
			Object v = convert(value, f.getType(), f.get(obj));
			if (v != null || !f.getType().isPrimitive()) {
				f.set(obj, v);
			}
			return true;
		} catch (IllegalAccessException e) {
			return false;
		}
	}

	/** The value of the field named (without prefix) name, or null. */
	static Object get(Object obj, String name) {
		Field f = field(obj.getClass(), name);
		if (f == null) {
			return null;
		}
		try {
			return f.get(obj);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/** Copies every field of src whose name dst also has (nested structs and arrays too). */
	static void copy(Object src, Object dst) {
		if (src == null || dst == null) {
			return;
		}
		if (src.getClass().isArray() || dst.getClass().isArray()) {
			Object s = src.getClass().isArray() ? src : arrayOf(src);
			if (s == null) {
				return;
			}
			if (dst.getClass().isArray()) {
				convert(s, dst.getClass(), dst);
			} else {
				Field df = onlyArray(dst.getClass());
				if (df != null) {
					try {
						df.set(dst, convert(s, df.getType(), df.get(dst)));
					} catch (IllegalAccessException e) {
					}
				}
			}
			return;
		}
		for (Field df : fields(dst.getClass())) {
			Field sf = field(src.getClass(), strip(df.getName()));
			if (sf == null) {
				continue;
			}
			try {
				Object v = convert(sf.get(src), df.getType(), df.get(dst));
				if (v != null || !df.getType().isPrimitive()) {
					df.set(dst, v);
				}
			} catch (IllegalAccessException e) {
			}
		}
	}

	private static Object arrayOf(Object struct) {
		Field f = onlyArray(struct.getClass());
		try {
			return f == null ? null : f.get(struct);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/** value converted to type t; cur is the destination's present value (filled in place). */
	static Object convert(Object value, Class<?> t, Object cur) {
		if (value == null) {
			return t.isPrimitive() ? null : (t == String.class ? null : cur);
		}
		if (t == boolean.class || t == Boolean.class) {
			if (value instanceof Boolean) return value;
			if (value instanceof Number) return ((Number) value).longValue() != 0;
			return null;
		}
		if (t.isPrimitive() || Number.class.isAssignableFrom(t)) {
			Number n;
			if (value instanceof Number) {
				n = (Number) value;
			} else if (value instanceof Boolean) {
				n = ((Boolean) value) ? 1 : 0;
			} else {
				return null;
			}
			if (t == int.class || t == Integer.class) return n.intValue();
			if (t == long.class || t == Long.class) return n.longValue();
			if (t == short.class || t == Short.class) return n.shortValue();
			if (t == byte.class || t == Byte.class) return n.byteValue();
			if (t == float.class || t == Float.class) return n.floatValue();
			if (t == double.class || t == Double.class) return n.doubleValue();
			if (t == char.class) return (char) n.intValue();
			return null;
		}
		if (t == String.class) {
			if (value instanceof String) return value;
			if (value instanceof byte[]) return G.ToString((byte[]) value);
			return String.valueOf(value);
		}
		if (t == byte[].class) {
			byte[] dst = cur instanceof byte[] ? (byte[]) cur : null;
			if (value instanceof String) {
				if (dst == null) {
					return ((String) value).getBytes();
				}
				G.SetValue(dst, (String) value);
				return dst;
			}
			if (value instanceof byte[]) {
				byte[] src = (byte[]) value;
				if (dst == null) {
					return src.clone();
				}
				java.util.Arrays.fill(dst, (byte) 0);
				System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
				return dst;
			}
			return cur;
		}
		if (t.isArray()) {
			Object src = value.getClass().isArray() ? value : arrayOf(value);
			if (src == null) {
				return cur;
			}
			Class<?> ct = t.getComponentType();
			int n = Array.getLength(src);
			Object dst = cur != null ? cur : Array.newInstance(ct, n);
			int m = Math.min(n, Array.getLength(dst));
			for (int i = 0; i < m; i++) {
				Object d = Array.get(dst, i);
				if (d == null && !ct.isPrimitive() && ct != String.class && !ct.isArray()) {
					d = newInstance(ct);
				}
				Object v = convert(Array.get(src, i), ct, d);
				if (v != null || !ct.isPrimitive()) {
					Array.set(dst, i, v);
				}
			}
			return dst;
		}
		Object dst = cur != null ? cur : newInstance(t);
		if (dst != null) {
			copy(value, dst);
		}
		return dst;
	}

	/** A copy of a config object (struct or object form, or an array of them). */
	static Object snapshot(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj.getClass().isArray()) {
			Object dst = Array.newInstance(obj.getClass().getComponentType(), Array.getLength(obj));
			return convert(obj, obj.getClass(), dst);
		}
		Object dst = newInstance(obj.getClass());
		copy(obj, dst);
		return dst;
	}
}
