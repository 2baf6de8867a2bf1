/*
 * Loads a packed resource into four tables (names, string groups, int arrays and short arrays) and
 * implements MemItem so MemoryManager can charge and later release its memory. load reads a
 * length-prefixed payload and passes it, with the bytes of the length's decimal text, to
 * ScriptUtil.xorBytes. It then parses the sections in a fixed order from the result. dispose drops
 * the tables and returns the recorded size to the budget.
 */
package engine6.engine.detail;

import engine6.adapter.AdaResource;
import engine6.common.ScriptUtil;
import engine6.engine.EngineException;
import engine6.engine.MemoryManager;
import engine6.engine.ScriptThread;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class PackedData implements MemItem {

	public String[] names;
	public String[][] groups;
	public int[][] ints;
	public short[][] shorts;

	public String resourceName;
	public int size;

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isReleasable() {
		// Releasable only while ScriptThread reports no function under this resource name.
		return !ScriptThread.hasFunction(resourceName);
	}

	@Override
	public void dispose() {
		names = null;
		groups = null;
		ints = null;
		shorts = null;
		MemoryManager.addBudget(size);
		size = 0;
	}

	@Override
	public boolean equals(Object that) {
		// Compares the resource name with the argument, so a PackedData equals its own resource
		// name string.
		return resourceName.equals(that);
	}

	public static PackedData load(String res) {
		final PackedData data = new PackedData();
		try {
			DataInputStream fis = new DataInputStream(AdaResource
					.getResourceContent(res));
			final int dataSize = fis.readInt();
			final byte[] key = String.valueOf(dataSize).getBytes();
			// Twice the payload length is reserved while the raw buffer is alive and is given back
			// by addBudget once parsing ends; the lasting charge is totalSize.
			MemoryManager.allocate(dataSize * 2);
			byte[] data0 = new byte[dataSize];
			fis.readFully(data0);
			fis.close();
			ScriptUtil.xorBytes(data0, key);
			fis = new DataInputStream(new ByteArrayInputStream(data0));
			final short size = fis.readShort();
			int totalSize = 0;
			final String[] names = new String[size];
			for (int i = 0; i < size; ++i) {
				final String str = ScriptUtil.readString(fis);
				names[i] = str;
				// Each string is charged two bytes per char plus 40, so a 5-char name costs 50.
				final int size0 = str.length() * 2 + 40;
				totalSize += size0;
				MemoryManager.allocate(size0);
			}
			// Shared string pool: each group entry is a short index into it, not an inline string.
			final short strCnt2 = fis.readShort();
			final String[] strs2 = new String[strCnt2];
			for (int i = 0; i < strCnt2; ++i) {
				final String str = ScriptUtil.readString(fis);
				strs2[i] = str;
				final int size0 = str.length() * 2 + 40;
				totalSize += size0;
				MemoryManager.allocate(size0);
			}
			final short cnt1 = fis.readShort();
			final String[][] groups = new String[cnt1][];
			for (int i = 0; i < cnt1; ++i) {
				final short cnt2 = fis.readShort();
				final int size0 = 2 * cnt2;
				totalSize += size0;
				MemoryManager.allocate(size0);
				final String[] group = new String[cnt2];
				groups[i] = group;
				for (short j = 0; j < cnt2; ++j) {
					final String str = strs2[fis.readShort()];
					group[j] = str;
				}
			}
			final short cnt3 = fis.readShort();
			final int[][] ints = new int[cnt3][];
			for (int i = 0; i < cnt3; ++i) {
				final short cnt4 = fis.readShort();
				final int size0 = 4 * cnt4;
				MemoryManager.allocate(size0);
				totalSize += size0;
				final int[] data2 = new int[cnt4];
				ints[i] = data2;
				for (short j = 0; j < cnt4; ++j) {
					data2[j] = fis.readInt();
				}
			}
			final short cnt5 = fis.readShort();
			final short[][] shorts = new short[cnt5][];
			for (int i = 0; i < cnt5; ++i) {
				final short cnt6 = fis.readShort();
				final int size0 = 2 * cnt6;
				MemoryManager.allocate(size0);
				totalSize += size0;
				final short[] group = new short[cnt6];
				shorts[i] = group;
				for (short j = 0; j < cnt6; ++j) {
					group[j] = fis.readShort();
				}
			}
			fis.close();
			MemoryManager.addBudget(dataSize * 2);
			data.names = names;
			data.groups = groups;
			data.ints = ints;
			data.shorts = shorts;
			data.resourceName = res;
			data.size = totalSize;
		} catch (Exception ex) {
			// Any read, decode or budget failure becomes EngineException code 1 naming the
			// resource.
			throw new EngineException(1, "Don't load " + res);
		}
		return data;
	}

}
