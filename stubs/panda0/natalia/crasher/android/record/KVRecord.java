// Replacement: one key/value row of KeyValueDB, with the args <-> value encoding.
package panda0.natalia.crasher.android.record;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A stored pair. A value made from args is a JSON array of String.valueOf of every arg, key
 * included, so getArgsFromValue gives the same strings back.
 */
public class KVRecord {

	private final String key;
	private final String value;

	public KVRecord(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public static String getValueFromArgs(Object[] args) {
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(String.valueOf(arg));
		}
		return array.toString();
	}

	/** The strings of a value made by getValueFromArgs; an empty array if it is not one. */
	public static Object[] getArgsFromValue(String value) {
		try {
			JSONArray array = new JSONArray(value);
			Object[] args = new Object[array.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = array.getString(i);
			}
			return args;
		} catch (JSONException e) {
			return new Object[0];
		}
	}
}
