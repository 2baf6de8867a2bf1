/*
 * Prints a message prefixed with the bracketed ScriptUtil.currentTimeSeconds value, reusing one
 * shared buffer.
 */
package engine6.extend;

import engine6.common.ScriptUtil;

public class Logger {

	public static StringBuffer buffer = new StringBuffer();

	public static void log(String message) {
		buffer.setLength(0);
		buffer.append("[").append(ScriptUtil.currentTimeSeconds())
				.append("] ").append(message);
		System.out.println(buffer.toString());
	}
}
