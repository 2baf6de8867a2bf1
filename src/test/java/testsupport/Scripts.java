package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds packed .cs script files in the engine's format (see PackedData.load): a length prefix,
 * then the payload XORed with the decimal text of that length. Each routine has a name, a table
 * of constant strings, a table of numbers and its code words ((arg << 5) | op).
 */
public final class Scripts {
	private final List<Routine> routines = new ArrayList<>();

	public static final class Routine {
		final String name;
		final List<String> consts = new ArrayList<>();
		final List<Integer> nums = new ArrayList<>();
		final List<Integer> code = new ArrayList<>();

		Routine(String name) {
			this.name = name;
		}

		/** Index of the constant string, added on first use. */
		public int c(String s) {
			int i = consts.indexOf(s);
			if (i < 0) {
				consts.add(s);
				i = consts.size() - 1;
			}
			return i;
		}

		public int n(int value) {
			nums.add(value);
			return nums.size() - 1;
		}

		/** Appends one instruction; ops that take a signed value get it biased by 1024. */
		public Routine op(int op, int v) {
			code.add((((v + 1024) & 2047) << 5) | op);
			return this;
		}

		/** Appends one instruction whose argument is an absolute pc or unused. */
		public Routine raw(int op, int arg) {
			code.add((arg << 5) | op);
			return this;
		}

		public int pc() {
			return code.size();
		}

		public Routine pushInt(int v) {
			return (v >= -1024 && v < 1024) ? op(2, v) : op(3, n(v));
		}

		public Routine pushStr(String s) {
			return op(4, c(s));
		}

		/** Global name = value on top of the stack: the caller pushes the value in between. */
		public Routine setGlobal(String name, Runnable pushValue) {
			pushStr(name).op(2, 1);
			pushValue.run();
			return op(8, -2);
		}

		public Routine setGlobalInt(String name, int value) {
			return setGlobal(name, () -> pushInt(value));
		}

		public Routine setGlobalStr(String name, String value) {
			return setGlobal(name, () -> pushStr(value));
		}

		/** Calls a function with the given number of already pushed arguments; leaves its result. */
		public Routine call(String fn) {
			return op(2, 0).op(13, c(fn));
		}

		/** Calls a builtin by its hash through a made-up name with the same hash and digit. */
		public Routine builtin(int hash, int argc) {
			return call(alias(hash, argc));
		}

		public Routine pop() {
			return raw(9, 0);
		}

		public Routine ret() {
			return raw(14, 0);
		}

		/** One frame's wait: the thread goes on next frame. */
		public Routine waitFrame() {
			return builtin(1252859529, 0).pop();
		}
	}

	public Routine routine(String name) {
		Routine r = new Routine(name);
		routines.add(r);
		return r;
	}

	/** A name that is not a real one but has the given hash and ends in the argument digit. */
	public static String alias(int hash, int digit) {
		long t = ((long) hash - 48 - digit) * 0xBDEF7BDFL & 0xFFFFFFFFL;
		long[] p = {31L * 31 * 31 * 31, 31L * 31 * 31, 31L * 31, 31L, 1L};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length; i++) {
			sb.append((char) (i == 0 ? t / p[i] : t / p[i] % 31));
		}
		String s = sb.append((char) ('0' + digit)).toString();
		if (s.hashCode() != hash) {
			throw new IllegalStateException("alias of " + hash);
		}
		return s;
	}

	public byte[] build() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			List<String> pool = new ArrayList<>();
			for (Routine r : routines) {
				for (String s : r.consts) {
					if (!pool.contains(s)) {
						pool.add(s);
					}
				}
			}
			out.writeShort(routines.size());
			for (Routine r : routines) {
				writeStr(out, r.name);
			}
			out.writeShort(pool.size());
			for (String s : pool) {
				writeStr(out, s);
			}
			out.writeShort(routines.size());
			for (Routine r : routines) {
				out.writeShort(r.consts.size());
				for (String s : r.consts) {
					out.writeShort(pool.indexOf(s));
				}
			}
			out.writeShort(routines.size());
			for (Routine r : routines) {
				out.writeShort(r.nums.size());
				for (int v : r.nums) {
					out.writeInt(v);
				}
			}
			out.writeShort(routines.size());
			for (Routine r : routines) {
				out.writeShort(r.code.size());
				for (int w : r.code) {
					out.writeShort(w);
				}
			}
			byte[] plain = bo.toByteArray();
			byte[] key = String.valueOf(plain.length).getBytes();
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			new DataOutputStream(file).writeInt(plain.length);
			for (int i = 0; i < plain.length; i++) {
				file.write(plain[i] ^ key[i % key.length]);
			}
			return file.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeStr(DataOutputStream out, String s) throws IOException {
		out.writeShort(s.length());
		out.writeChars(s);
	}
}
