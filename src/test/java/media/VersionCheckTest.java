package media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenravio.sankuo.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;

/** At start the app compares the stored save version with 3 and clears its files when they differ. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	GameHarness<GameActivity> h;

	@After
	public void stopScripts() {
		Kit.stop(h);
	}

	/** The "clearversion" store: one entry, "version" = n. */
	static byte[] store(int version) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		out.writeInt(1);
		out.writeUTF("version");
		out.writeByte(2);
		out.writeInt(version);
		return bo.toByteArray();
	}

	/** Files the app keeps under its base folder: a save, the version store and a downloaded update. */
	static File[] startWith(int version) throws IOException {
		File base = GameHarness.baseDir();
		GameHarness.put("0001.te", new byte[] {1});
		File[] kept = {new File(base, "slot1"), new File(base, "update/0001.te")};
		Files.write(kept[0].toPath(), new byte[] {2});
		Files.write(new File(base, "clearversion").toPath(), store(version));
		return kept;
	}

	@Test
	public void anotherVersionClearsTheCache() throws IOException {
		File[] files = startWith(2);
		h = GameHarness.start(GameActivity.class);
		assertEquals("false false", files[0].exists() + " " + files[1].exists());
		assertArrayEquals(store(3), Files.readAllBytes(new File(GameHarness.baseDir(), "clearversion").toPath()));
	}

	@Test
	public void sameVersionKeepsTheCache() throws IOException {
		File[] files = startWith(3);
		h = GameHarness.start(GameActivity.class);
		assertEquals("true true", files[0].exists() + " " + files[1].exists());
	}
}
