/*
 * JUnit tests that write WAV files into a temporary folder, run Converter.convert on them, and
 * read the result back with AudioSystem. They cover copying bytes unchanged, format changes,
 * silence removal, very long files, Ogg round trips, bad input, name patterns, output folders and
 * backups.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 16-bit tone of the given frames, the same on every channel. */
	static byte[] tone(int frames, int channels) {
		byte[] d = new byte[frames * channels * 2];
		for(int i = 0, o = 0; i < frames; i++) {
			// A 440 Hz sine at amplitude 10000 for a 44100 Hz rate, written little-endian and the
			// same on every channel; frame 0 is sin(0) = 0.
			short v = (short) (10000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
			for(int c = 0; c < channels; c++, o += 2) {
				d[o] = (byte) v;
				d[o + 1] = (byte) (v >> 8);
			}
		}
		return d;
	}

	File wav(String name, int channels, int rate, int bits, byte[] data) throws IOException {
		File f = new File(tmp.getRoot(), name);
		try(OutputStream o = new WavOutputStream(new FileOutputStream(f), channels, rate, bits)) {
			o.write(data);
		}
		return f;
	}

	static Settings settings() {
		Settings s = new Settings();
		// With backup off, converting over an existing file does not move it into
		// Converter.backupsDir.
		s.backup = false;
		return s;
	}

	File convert(File source, String target, Settings s) throws Exception {
		File t = new File(tmp.getRoot(), target);
		Converter.convert(source, t, s, 1, 1, null);
		return t;
	}

	static AudioInputStream read(File f) throws Exception {
		return AudioSystem.getAudioInputStream(f);
	}

	@Test
	public void wavKeepsBytesOrChangesFormat() throws Exception {
		byte[] data = tone(1000, 2);
		File src = wav("a.wav", 2, 44100, 16, data);
		try(AudioInputStream out = read(convert(src, "same.wav", settings()))) {
			// The default settings keep the source format, so the converted data is the same
			// bytes.
			assertArrayEquals(data, out.readAllBytes());
		}
		Settings s = settings();
		s.bits = 8;
		s.channels = 1;
		s.sampleRate = 22050;
		try(AudioInputStream out = read(convert(src, "small.wav", s))) {
			AudioFormat f = out.getFormat();
			assertEquals(8, f.getSampleSizeInBits());
			assertEquals(1, f.getChannels());
			assertEquals(22050, f.getSampleRate(), 0);
			// Halving the rate turns 1000 frames into 500, and at one byte per mono 8-bit frame
			// that is 500 bytes.
			assertEquals(500, out.readAllBytes().length);
		}
	}

	@Test
	public void wavStreamMayCloseTwice() throws Exception {
		File f = new File(tmp.getRoot(), "twice.wav");
		try(OutputStream o = new WavOutputStream(new FileOutputStream(f), 1, 8000, 16)) {
			o.write(new byte[2]);
			// The try block closes the stream a second time; the file must still be a 44-byte
			// header plus the 2 data bytes.
			o.close();
		}
		assertEquals(46, f.length());
	}

	@Test
	public void mixesMonoToStereoAnd8BitTo16() throws Exception {
		File src = wav("m.wav", 1, 8000, 8, new byte[] {(byte) 128, (byte) 192, (byte) 64});
		Settings s = settings();
		s.bits = 16;
		s.channels = 2;
		try(AudioInputStream out = read(convert(src, "s.wav", s))) {
			// 8-bit 128, 192 and 64 become 0, 16384 (bytes 0, 64) and -16384 (bytes 0, -64), each
			// written to both channels.
			assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 64, 0, 64, 0, -64, 0, -64}, out.readAllBytes());
		}
	}

	@Test
	public void removesSilenceKeepingOneFrameOfEachRun() throws Exception {
		// 40 stereo 16-bit frames of 4 bytes: silence, the tone in frames 10 to 29, then silence.
		byte[] data = new byte[4 * 40];
		byte[] t = tone(20, 2);
		System.arraycopy(t, 0, data, 4 * 10, t.length);
		// Byte 2 is the right channel's low byte, so frame 10 is no longer all zeros.
		data[4 * 10 + 2] = 100;	// the first frame of the tone would be silent on its own
		Settings s = settings();
		s.removeSilence = true;
		byte[] expected = new byte[4 * 22];
		// Frames 9 to 30 are expected: the last frame of the leading silence, the 20 tone frames
		// and the first frame of the trailing silence.
		System.arraycopy(data, 4 * 9, expected, 0, expected.length);
		try(AudioInputStream out = read(convert(wav("s.wav", 2, 44100, 16, data), "cut.wav", s))) {
			assertArrayEquals(expected, out.readAllBytes());
		}
		// a capture that ends before the requested end frame is trimmed up to what arrived
		File shortCut = new File(tmp.getRoot(), "short.wav");
		AudioFileOutputLine line = new AudioFileOutputLine(shortCut, FileFormat.WAV, 0, 2, 44100, 16, 8192, true);
		line.start();
		line.write(data, 0, data.length);
		line.close(0, 50);
		try(AudioInputStream out = read(shortCut)) {
			assertArrayEquals(expected, out.readAllBytes());
		}
		// A file with no frames converts to a file with no frames.
		try(AudioInputStream out = read(convert(wav("empty.wav", 2, 44100, 16, new byte[0]), "empty-cut.wav", s))) {
			assertEquals(0, out.readAllBytes().length);
		}
	}

	@Test(timeout = 30000)
	public void convertsClipsOfMoreFramesThanAFloatCounts() throws Exception {
		// Floats hold every integer only up to 2^24, so 2^24 + 100 mono 8-bit frames go past that;
		// the repeating byte pattern shows any frame that is lost or doubled.
		byte[] data = new byte[(1 << 24) + 100];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		try(AudioInputStream out = read(convert(wav("long.wav", 1, 44100, 8, data), "long-out.wav", settings()))) {
			assertArrayEquals(data, out.readAllBytes());
		}
	}

	@Test
	public void oggRoundTrip() throws Exception {
		for(int channels = 1; channels <= 2; channels++) {
			Settings s = settings();
			s.format = FileFormat.OGG_VORBIS;
			// 22050 frames at 22050 Hz is one second of tone.
			File ogg = convert(wav(channels + ".wav", channels, 22050, 16, tone(22050, channels)), channels + ".ogg", s);
			try(AudioInputStream out = read(convert(ogg, channels + "-back.wav", settings()))) {
				assertEquals(channels, out.getFormat().getChannels());
				assertEquals(22050, out.getFormat().getSampleRate(), 0);
				byte[] pcm = out.readAllBytes();
				// The frame count may differ from 22050 by up to 2048 frames after lossy coding.
				assertEquals(22050, pcm.length / 2 / channels, 2048);
				int peak = 0;
				for(int i = 0; i < pcm.length; i += 2)
					peak = Math.max(peak, Math.abs(AudioMixer.joinShort(pcm[i + 1], pcm[i])));
				// The tone's amplitude is 10000, so a peak above 5000 shows the decoded sound is
				// not near silence.
				assertTrue("peak " + peak, peak > 5000);
			}
		}
	}

	@Test
	public void notAudioThrows() throws Exception {
		File text = new File(tmp.getRoot(), "text.wav");
		Files.write(text.toPath(), "not audio".getBytes());
		try {
			convert(text, "out.wav", settings());
			fail();
		} catch(UnsupportedAudioFileException expected) {
		}
	}

	@Test
	public void convertsNames() {
		Hashtable<String, NameElement> elements = new Hashtable<String, NameElement>();
		for(NameElement n : WavConv.nameElements)
			elements.put(n.getSymbol(), n);
		Settings s = settings();
		s.bits = 8;
		s.channels = 1;
		s.sampleRate = 22050;
		// The expected name shows %n as the name without its last extension, %x as wav, %s as the
		// source extension in lower case, %b, %r and %c as the settings, %q as 0.5, %i as the
		// index passed, and %z and a trailing 5% left as written.
		s.name = "%n-%x-%s-%b-%q-%r-%c-%i %z 5%";
		assertEquals("a.b-wav-ogg-8-0.5-22050-1-3 %z 5%", Converter.convertName(elements, "a.b.OGG", s, 3));
	}

	@Test
	public void oggOfWholeBlocksConverts() throws Exception {
		Settings s = settings();
		s.format = FileFormat.OGG_VORBIS;
		File ogg = convert(wav("b.wav", 2, 44100, 16, tone(102400, 2)), "b.ogg", s);
		OggInputStream in = new OggInputStream(new FileInputStream(ogg));
		int length = 0;
		for(int r; (r = in.read(new byte[4096], 0, 4096)) > 0; ) length += r;
		in.close();
		// The encoded tone is expected to decode to a whole number of 4096-byte reads, so the last
		// read of decoded bytes ends on a block boundary.
		assertEquals("decoded length is whole 4096-byte blocks", 0, length % 4096);
		try(AudioInputStream out = read(convert(ogg, "b-back.wav", settings()))) {
			// Converting must keep every decoded byte, including the full last block.
			assertEquals(length, out.readAllBytes().length);
		}
	}


	@Test
	public void createsOutputFolders() throws Exception {
		// The folder "out 1" does not exist yet, so convert has to create it.
		File out = convert(wav("a.wav", 1, 8000, 16, tone(10, 1)), "out 1/a.wav", settings());
		assertTrue(out.isFile());
	}

	@Test
	public void movesReplacedFileToBackups() throws Exception {
		// mkdir is true only when it created the folder, and only then does the finally block
		// remove it.
		boolean made = Converter.backupsDir.mkdir();
		File backup = new File(Converter.backupsDir, "old.wav");
		assertFalse(backup.exists());
		try {
			File old = wav("old.wav", 1, 8000, 16, new byte[2]);
			Settings s = settings();
			s.backup = true;
			convert(wav("a.wav", 1, 8000, 16, tone(10, 1)), "old.wav", s);
			// The backup holds the old file of 44 + 2 bytes, and the new file is 44 + 10 * 2 = 64
			// bytes.
			assertEquals(46, backup.length());
			assertEquals(64, old.length());
		} finally {
			backup.delete();
			if(made) Converter.backupsDir.delete();
		}
	}
}
