/*
 * Maps member names from a comma-separated list to their positions in that list. The constructor
 * stores each trimmed name's hash code and sorts the hashes ascending, carrying the original
 * positions in indices, so indexOf can binary-search a hash and return that position; members are
 * matched by hash alone.
 */
package engine6.engine.detail;

import engine6.engine.EngineException;

public class NameIndex {

	public final String name;
	public int[] hashes;
	public int[] indices;

	public NameIndex(String name, String string) {
		// Splits on ", " when the text contains any space, otherwise on ",".
		String[] split = string.split(string.indexOf(" ") >= 0 ? ", " : ",");
		hashes = new int[split.length];
		indices = new int[split.length];
		for (int i = 0; i < split.length; ++i) {
			hashes[i] = split[i].trim().hashCode();
			indices[i] = i;
		}
		// Pairwise compare-and-swap sort: hashes {30,10,20} become {10,20,30}, with indices
		// {1,2,0}.
		for (int i = 0, length = split.length; i < length - 1; ++i) {
			for (int j = i + 1; j < length; ++j) {
				swap(i, j);
			}
		}
		this.name = name;
	}

	public final void swap(int i, int j) {
		final int a = hashes[i];
		final int b = hashes[j];
		if (a > b) {
			hashes[i] = b;
			hashes[j] = a;
			final int index = indices[i];
			indices[i] = indices[j];
			indices[j] = index;
		}
	}

	@Override
	public boolean equals(Object that) {
		return name.equals((String) that);
	}

	public int indexOf(String member) {
		final int hashCode = member.hashCode();
		int start = 0;
		int end = hashes.length - 1;
		while (end >= start) {
			int mid = (end - start >> 1) + start;
			final int midHashCode = hashes[mid];
			if (hashCode == midHashCode) {
				return indices[mid];
			}
			if (hashCode > midHashCode) {
				start = mid + 1;
			} else {
				end = mid - 1;
			}
		}
		throw new EngineException(4, "Don't find member: " + member);
	}

}
