/*
 * A mutable double wrapped for scripts, with static operations that write their result into a
 * target Num. Operands come through toNumber, which reads a wrapped Num, parses a String, or falls
 * back to the ScriptObj's number.
 */
package engine6.extend;

import engine6.engine.detail.ScriptObj;

import java.math.BigDecimal;

public class Num {

	public static StringBuffer buffer = new StringBuffer();

	public double value;

	public Num(String str) {
		super();
		value = Double.parseDouble(str);
	}

	public Num(int val) {
		super();
		value = val;
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}

	public static int toInt(Num num) {
		// The cast truncates toward zero: -2.7 gives -2.
		return (int) num.value;
	}

	public static void assign(Num num, ScriptObj obj) {
		num.value = toNumber(obj);
	}

	public static void add(Num num, ScriptObj obj0, ScriptObj obj1) {
		num.value = toNumber(obj0) + toNumber(obj1);
	}

	public static void subtract(Num num, ScriptObj obj0, ScriptObj obj1) {
		num.value = toNumber(obj0) - toNumber(obj1);
	}

	public static void multiply(Num num, ScriptObj obj0, ScriptObj obj1) {
		num.value = toNumber(obj0) * toNumber(obj1);
	}

	public static void divide(Num num, ScriptObj obj0, ScriptObj obj1) {
		// Division follows double rules, so dividing by zero gives infinity or NaN rather than
		// throwing.
		num.value = toNumber(obj0) / toNumber(obj1);
	}

	public static void addAssign(Num num, ScriptObj obj) {
		num.value += toNumber(obj);
	}

	public static void subtractAssign(Num num, ScriptObj obj) {
		num.value -= toNumber(obj);
	}

	public static void multiplyAssign(Num num, ScriptObj obj) {
		num.value *= toNumber(obj);
	}

	public static void divideAssign(Num num, ScriptObj obj) {
		num.value /= toNumber(obj);
	}

	public static String format(Num num, int count) {
		String str = String.valueOf(num.value);
		// From 1.0E7 up and below 0.001 the double text is in scientific notation: it is written
		// out plainly, 1.5E7 as "15000000.0".
		if (str.indexOf('E') >= 0) {
			final BigDecimal plain = new BigDecimal(str);
			str = plain.setScale(Math.max(plain.scale(), 1)).toPlainString();
		}
		// Truncates, never rounds, to count decimals and pads with zeros: "3.14159" with 2 gives
		// "3.14", "2.5" with 3 gives "2.500", and a count of 0 or less drops the point and
		// everything after it.
		final int length = str.length();
		buffer.setLength(0);
		for (int i = 0, limit = length; i < limit; ++i) {
			if (i >= length) {
				buffer.append('0');
			} else {
				final char ch = str.charAt(i);
				if (ch == '.') {
					if (count > 0) {
						// Moves the limit past the string's end when more decimals are asked for
						// than exist.
						limit = i + count + 1;
					} else {
						break;
					}
				}
				buffer.append(ch);
			}
		}

		return buffer.toString();
	}

	public static double toNumber(ScriptObj obj) {
		final Object obj0 = obj.getObj();
		if (obj0 != null && obj0 instanceof Num) {
			return ((Num) obj0).value;
		}

		if (obj0 != null && obj0 instanceof String) {
			// An unparsable string throws NumberFormatException.
			return new Num((String) obj0).value;
		}

		return obj.getNum();
	}

}
