/*
 * Keeps named key-value stores of ScriptObj values in memory and persists each one to a file of
 * the same name. select sets the name that the other calls act on and must come first; otherwise
 * they throw EngineException code 2, which deleteSelected swallows. loadStore replaces the
 * in-memory map with one read from the file. saveStore writes a map back as a count followed by
 * UTF keys and tagged values.
 */
package engine6.extend;

import engine6.adapter.AdaResource;
import engine6.common.HashMap;
import engine6.common.ObjVector;
import engine6.engine.EngineException;
import engine6.engine.detail.ScriptObj;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

public class DataStore {

	public static HashMap stores = new HashMap();
	public static String selectedName;

	public static void checkSelected() {
		if (selectedName == null) {
			throw new EngineException(2, "Haven't select data");
		}
	}

	public static boolean exists() {
		checkSelected();
		// Reloads from the file, discarding any unsaved values under this name.
		return loadStore(selectedName);
	}

	public static void deleteSelected() {
		try {
			checkSelected();
			stores.remove(selectedName);
			AdaResource.deleteFile(selectedName);
		} catch (Exception ex) {
			// nothing selected or delete failed: ignored
		}
	}

	public static boolean save() {
		checkSelected();
		return saveStore(selectedName);
	}

	public static boolean select(String fileName) {
		if (fileName == null) {
			throw new EngineException(2, "Data name isn't null");
		}
		selectedName = fileName;
		return AdaResource.fileIsExist(fileName);
	}

	public static ScriptObj getValue(String key) {
		checkSelected();
		return (ScriptObj) ((HashMap) stores.get(selectedName))
				.get(key);
	}

	public static void setValue(String key, ScriptObj value) {
		checkSelected();
		HashMap map = (HashMap) stores.get(selectedName);
		if (map == null) {
			map = new HashMap();
			stores.put(selectedName, map);
		}
		// Stores a new ScriptObj built from value rather than the caller's object.
		map.put(key, new ScriptObj(value));
	}

	public static void removeValue(String key) {
		checkSelected();
		((HashMap) stores.get(selectedName)).remove(key);
	}

	public static boolean saveStore(String fileName) {
		final HashMap hashMap = (HashMap) stores.get(fileName);
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
					7168);
			final DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			final Enumeration keys = hashMap.keys();
			dataOutputStream.writeInt(hashMap.size());
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				dataOutputStream.writeUTF(key);
				writeValue((ScriptObj) hashMap.get(key),
						dataOutputStream);
			}
			AdaResource.setFileContent(fileName,
					byteArrayOutputStream.toByteArray(), false);
			return true;
		} catch (Exception ex) {
			// Any failure, including a name with no store, yields false.
			return false;
		}
	}

	public static boolean loadStore(String fileName) {
		final HashMap map = new HashMap();
		// The empty map is registered before the existence check, so a missing file still leaves a
		// store that setValue and saveStore can use; a read failure keeps the entries read before
		// it.
		stores.put(fileName, map);
		if (!AdaResource.fileIsExist(fileName)) {
			return false;
		}
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					AdaResource.getFileContent(fileName));
			final int n = dataInputStream.readInt();
			for (int i = 0; i < n; ++i) {
				final String key = dataInputStream.readUTF();
				final ScriptObj value = new ScriptObj();
				readValue(value, dataInputStream);
				map.put(key, value);
			}
			dataInputStream.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void writeValue(ScriptObj value, DataOutputStream os) {
		try {
			// Tags are 1 boolean, 2 int, 3 UTF string, and 5 array, written as a short count
			// followed by each element recursively; any other type is written as a bare 0, which
			// readValue turns into a cleared value.
			switch (value.type()) {
			default:
				os.writeByte(0);
				break;
			case 5: {
				os.writeByte(5);
				final ObjVector array = value.getAry();
				os.writeShort(array.size());
				for (int i = 0; i < array.size(); ++i) {
					writeValue((ScriptObj) array.get(i), os);
				}
				break;
			}
			case 1:
				os.writeByte(1);
				os.writeBoolean(value.getBol());
				break;
			case 2:
				os.writeByte(2);
				os.writeInt(value.getNum());
				break;
			case 3: {
				os.writeByte(3);
				os.writeUTF(value.getStr());
				break;
			}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static void readValue(ScriptObj value, DataInputStream is) {
		try {
			byte tag = is.readByte();
			switch (tag) {
			case 1:
				value.setBol(is.readBoolean());
				return;
			case 2:
				value.setNum(is.readInt());
				return;
			case 3:
				value.setStr(is.readUTF());
				return;
			case 5: {
				// Read unsigned, so counts up to 65535 round-trip.
				final int n = is.readUnsignedShort();
				final ObjVector array = new ObjVector();
				for (int i = 0; i < n; ++i) {
					final ScriptObj item = new ScriptObj();
					readValue(item, is);
					array.append(item);
				}
				value.setAry(array);
				break;
			}
			default:
				value.clear();
				break;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		// The cast is unchecked and erased, so a checked IOException leaves unwrapped; the
		// RuntimeException return type lets callers write throw rethrow(t) and end the branch.
		throw (T) thrown;
	}

}
