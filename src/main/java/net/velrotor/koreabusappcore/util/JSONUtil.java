/*
 * Reads typed values from json-simple objects, converting between the numeric and boolean forms a
 * parsed document may hold. A null object, a missing key or an unhandled value type yields null, 0
 * or false rather than an exception.
 */
package net.velrotor.koreabusappcore.util;

import org.json.simple.JSONObject;

public class JSONUtil {

	public static final Integer getInteger(JSONObject jsonObject, String key) {
		if (jsonObject == null) return null;
		Object object = jsonObject.get(key);
		if (object instanceof Long) {
			// A Long narrows through intValue and wraps outside int range; a Double truncates
			// toward zero, so 3.9 gives 3 and -3.9 gives -3.
			return ((Long)object).intValue();
		} else if (object instanceof Integer) {
			return (Integer)object;
		} else if (object instanceof Double) {
			return ((Double)object).intValue();
		}
		return null;
	}
	
	public static final int getInt(JSONObject jsonObject, String key) {
		if (jsonObject == null) return 0;
		Integer integer = getInteger(jsonObject, key);
		return (integer == null ? 0 : integer);
	}

	public static final Double getDouble(JSONObject jsonObject, String key) {
		if (jsonObject == null) return null;
		Object object = jsonObject.get(key);
		if (object instanceof Long) {
			return (double)(Long)object;
		} else if (object instanceof Double) {
			return (Double)object;
		}
		return null;
	}

	public static final boolean getBoolean(JSONObject jsonObject, String key) {
		if (jsonObject == null) return false;
		Object object = jsonObject.get(key);
		if (object instanceof Integer) {
			return (Integer)object == 0 ? false : true;
		} else if (object instanceof Long) {
			// The Long is narrowed first, so 4294967296 becomes int 0 and reads as false.
			return  ((Long) object).intValue() == 0 ? false : true;
		} else if (object instanceof Boolean) {
			return (Boolean)object;
		}
		return false;
	}

	public static final String getString(JSONObject jsonObject, String key) {
		if (jsonObject == null) return null;
		// Integral numbers and booleans are rendered as text; any other type, Double included,
		// gives null.
		Object object = jsonObject.get(key);
		if (object instanceof Integer) {
			return Integer.toString((Integer)object);
		} else if (object instanceof Long) {
			return Long.toString((Long)object);
		} else if (object instanceof Boolean) {
			return Boolean.toString((Boolean)object);
		} else if (object instanceof String) {
			return (String)object;
		}
		return null;
	}

}
