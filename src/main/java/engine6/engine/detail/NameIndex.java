package engine6.engine.detail;

import engine6.engine.EngineException;

public class NameIndex {

	public final String name;
	public int[] hashes;
	public int[] indices;

	/**
	 * Splits on ", " when the text contains any space, otherwise on ",". Each trimmed name is
	 * keyed by its String.hashCode.
	 */
	public NameIndex(String name, String string) {
		String[] split = string.split(string.indexOf(" ") >= 0 ? ", " : ",");
		final int[] hashes0 = new int[split.length];
		final int[] indices0 = new int[split.length];
		for (int i = 0; i < split.length; ++i) {
			hashes0[i] = split[i].trim().hashCode();
			indices0[i] = i;
		}
		hashes = hashes0;
		indices = indices0;
		// Exchange sort that orders hashes ascending and moves the original positions in indices
		// along with them. For "b, a" the hashes [98, 97] become [97, 98] and indices becomes [1,
		// 0].
		for (int i = 0, length = split.length; i < length - 1; ++i) {
			for (int j = i + 1; j < length; ++j) {
				swap(i, j);
			}
		}
		this.name = name;
	}

	public final void swap(int i, int j) {
		final int[] hashes0 = hashes;
		final int a = hashes0[i];
		final int b = hashes0[j];
		if (a > b) {
			hashes0[i] = b;
			hashes0[j] = a;
			final int[] indices0 = indices;
			final int aa = indices0[i];
			indices0[i] = indices0[j];
			indices0[j] = aa;
		}
	}

	@Override
	public boolean equals(Object that) {
		return name.equals((String) that);
	}

	/**
	 * Binary search on hash alone. It returns the name's position in the original list, so
	 * indexOf("a") above gives 1. A missing name throws EngineException code 4.
	 */
	public int indexOf(String name0) {
		final int hashCode = name0.hashCode();
		final int[] hashes0 = hashes;
		int start = 0;
		int end = hashes0.length - 1;
		while (end >= start) {
			// Shift binds looser than minus, so this is (end - start) / 2 + start.
			int mid = (end - start >> 1) + start;
			final int hashCode0 = hashes0[mid];
			if (hashCode == hashCode0) {
				return indices[mid];
			}
			if (hashCode > hashCode0) {
				start = mid + 1;
			} else {
				end = mid - 1;
			}
		}
		throw new EngineException(4, "Don't find member: " + name0);
	}

}
