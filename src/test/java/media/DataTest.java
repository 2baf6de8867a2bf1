package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import engine6.engine.DataTable;
import engine6.engine.EngineException;
import engine6.engine.GsConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;
import testsupport.Scripts;

/** Save data written by a script reads back from disk; data tables load from their files. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	static final int SELECT = 153060575, SET = 142479327, SAVE = 484543176, EXISTS = -863633313, GET = 357096402;
	GameHarness<Emulator> h;

	@After
	public void stopScripts() {
		Kit.stop(h);
	}

	/** Runs Main_0 to its end and returns the named globals. */
	String run(Scripts s, String... names) {
		GameHarness.putStart(s);
		h = GameHarness.start(Emulator.class).framesUntil("done", 5);
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			sb.append(' ').append(GsConfig.getScriptObj(n));
		}
		return sb.substring(1);
	}

	@Test
	public void savedValuesComeBackFromDisk() {
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		m.setGlobal("fresh", () -> m.pushStr("slot1").builtin(SELECT, 1));
		m.pushStr("gold").pushInt(1234).builtin(SET, 2).pop();
		m.pushStr("name").pushStr("Liu Bei").builtin(SET, 2).pop();
		m.raw(10, 0).op(22, 0).op(1, 1).op(23, 0).pushInt(7).op(23, 0).pushStr("x").op(23, 0);
		m.pushStr("tags").op(5, 0).builtin(SET, 2).pop();
		m.setGlobal("saved", () -> m.builtin(SAVE, 0));
		m.pushStr("gold").pushInt(9).builtin(SET, 2).pop(); // not saved: the reload drops it
		// As after a restart: the store is selected again and loaded from its file.
		m.setGlobal("found", () -> m.pushStr("slot1").builtin(SELECT, 1));
		m.setGlobal("loaded", () -> m.builtin(EXISTS, 0));
		for (String k : new String[] {"gold", "name", "tags"}) {
			m.setGlobal(k, () -> m.pushStr(k).builtin(GET, 1));
		}
		m.setGlobalInt("done", 1).ret();
		assertEquals("false true true true 1234 Liu Bei [true,7,x]",
				run(s, "fresh", "saved", "found", "loaded", "gold", "name", "tags"));
		assertTrue(new File(GameHarness.baseDir(), "slot1").isFile());
	}

	/**
	 * Version 100, a string pool, one field layout per row (0 string, 1 int, 3 byte), sorted
	 * (id, offset) pairs, then the records: a byte length per row, then the rows' fields.
	 */
	static byte[] table() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		out.writeInt(100);
		out.writeInt(2);
		for (String str : new String[] {"Guan Yu", "Zhang Fei"}) {
			out.writeShort(str.length());
			out.writeChars(str);
		}
		out.writeInt(2);
		for (int v : new int[] {2, 0, 1, 1, 3}) {
			out.writeShort(v);
		}
		for (int v : new int[] {4, 10, 0, 20, 12, 23}) {
			out.writeInt(v);
		}
		for (int[] rec : new int[][] {{6, 2, 0, 250, 7, 8}, {6, 1, 1, 300, -9}}) {
			out.writeShort(rec[0]);
			out.writeShort(rec[1]);
			out.writeShort(rec[2]);
			out.writeInt(rec[3]);
			for (int i = 4; i < rec.length; i++) {
				out.writeByte(rec[i]);
			}
		}
		return bo.toByteArray();
	}

	@Test
	public void tableRecordsLoad() throws IOException {
		GameHarness.put("0001.te", table());
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		m.setGlobal("count", () -> m.pushInt(1).builtin(-216355528, 1));
		m.setGlobal("rows", () -> m.pushInt(1).pushInt(20).op(1, 0).builtin(517353725, 3));
		m.raw(10, 0).op(22, 0).pushInt(1).op(23, 0);
		m.setGlobal("cols", () -> m.pushInt(1).pushInt(10).op(5, 0).op(1, 1).builtin(517353726, 4));
		m.setGlobalInt("done", 1).ret();
		assertEquals("2 [[Zhang Fei,300],[-9]] [[7,8]]", run(s, "count", "rows", "cols"));
	}

	/** A missing record id and a table of another version are load errors (codes 2 and 1). */
	@Test
	public void missingRecordOrWrongVersionFails() throws IOException {
		byte[] old = table();
		old[3] = 99;
		GameHarness.put("0001.te", table());
		GameHarness.put("0002.te", old);
		h = GameHarness.start(Emulator.class);
		assertEquals(2, assertThrows(EngineException.class, () -> DataTable.getRecordSimple(1, 15, false)).code);
		assertEquals(1, assertThrows(EngineException.class, () -> DataTable.itemCount(2)).code);
	}

	/** Table 0 is the file 0000.te. */
	@Test
	public void tableZeroLoads() throws Exception {
		GameHarness.put("0000.te", table());
		h = GameHarness.start(Emulator.class);
		FutureTask<Integer> count = new FutureTask<>(() -> DataTable.itemCount(0));
		Thread t = new Thread(count);
		t.setDaemon(true);
		t.start();
		assertEquals(2, (int) count.get(10, TimeUnit.SECONDS));
	}
}
