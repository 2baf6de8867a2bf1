/*
 * Keeps engine settings as script globals that ScriptThread holds, with typed getters that fall
 * back to false, 0 or null when a key is undefined, plus a lazily filled table of 64 system
 * colors. Every setter writes into the single sharedScriptObj and then defines the global from it,
 * so that object is reused by each set call.
 */
package engine6.engine;

import engine6.engine.detail.Color4;
import engine6.engine.detail.ScriptObj;

public final class GsConfig {
	/**
	 * Slots stay null until first read or written; getSystemColor and setSystemColor both create a
	 * zero color on demand, and an index outside 0..63 throws.
	 */
	public static Color4[] systemColors = new Color4[64];
	public static ScriptObj sharedScriptObj;

	public static boolean getBoolean(String key) {
		ScriptObj val = ScriptThread.getGlobal(key);
		if (val != null)
			return val.getBol();
		return false;
	}

	public static int getNumber(String key) {
		ScriptObj val = ScriptThread.getGlobal(key);
		if (val != null)
			return val.getNum();
		return 0;
	}

	public static ScriptObj getScriptObj(String key) {
		return ScriptThread.getGlobal(key);
	}

	public static String getString(String key) {
		ScriptObj val = ScriptThread.getGlobal(key);
		if (val != null)
			return val.getStr();
		return null;
	}

	public static Color4 getSystemColor(int idx) {
		if (systemColors[idx] == null)
			systemColors[idx] = new Color4(0);
		return systemColors[idx];
	}

	public static void remove(String key) {
		ScriptThread.removeGlobal(key);
	}

	public static void setBoolean(String key, boolean val) {
		// The same object is mutated for every set call before defineGlobal receives it.
		sharedScriptObj.setBol(val);
		ScriptThread.defineGlobal(key, sharedScriptObj);
	}

	public static void setNumber(String key, int val) {
		sharedScriptObj.setNum(val);
		ScriptThread.defineGlobal(key, sharedScriptObj);
	}

	public static void setString(String key, String val) {
		sharedScriptObj.setStr(val);
		ScriptThread.defineGlobal(key, sharedScriptObj);
	}

	public static void setSystemColor(int idx, int argb) {
		if (systemColors[idx] == null)
			systemColors[idx] = new Color4(0);
		systemColors[idx].setArgb(argb);
	}

	static {
		systemColors[0] = new Color4(0);
		systemColors[1] = new Color4(16777215);
		sharedScriptObj = new ScriptObj();
	}
}
