/*
 * JUnit tests of WavConv's settings file: writing Settings and reading them back gives equal
 * values, and a file of other text makes readSettings throw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class WavConvTest {
	static final File settingsFile = new File("settings.dat");

	@After
	public void deleteSettings() {
		settingsFile.delete();
	}

	@Test
	public void writesAndReadsSettings() {
		Settings s = new Settings();
		s.files = new File[] {new File("a.wav"), new File("b.ogg")};
		s.filter = 2;
		s.format = FileFormat.OGG_VORBIS;
		s.quality = 0.7f;
		s.name = "%n-%i.%x";
		WavConv.writeSettings(s);
		Settings read = WavConv.readSettings();
		assertEquals(s.toString(), read.toString());
		// Files and filter are compared on their own as well as through toString.
		assertArrayEquals(s.files, read.files);
		assertEquals(2, read.filter);
	}

	@Test
	public void unreadableSettingsAreAnError() throws Exception {
		Files.write(settingsFile.toPath(), "not settings".getBytes());
		try {
			WavConv.readSettings();
			fail();
		} catch(RuntimeException expected) {
		}
	}
}
