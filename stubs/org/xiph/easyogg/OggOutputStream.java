/*
 * Stand-in for the easyogg library's OggOutputStream, which no package registry serves: only the
 * members this program uses. The encoding is done by oggenc from Debian's vorbis-tools, which
 * reads the raw 16-bit little-endian PCM written here.
 */
package org.xiph.easyogg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes the 16-bit signed little-endian PCM written to it as Ogg Vorbis into the wrapped
 * stream; close finishes the file and closes that stream.
 */
public class OggOutputStream extends OutputStream {
	private final OutputStream out;
	private final Process encoder;
	private final Thread copier;
	private IOException copyError;

	/**
	 * @param format OggEncoding.FORMAT_MONO16 or OggEncoding.FORMAT_STEREO16
	 * @param quality 0.0 to 1.0
	 */
	public OggOutputStream(OutputStream out, int format, int sampleRate, float quality) throws IOException {
		this.out = out;
		encoder = new ProcessBuilder("oggenc", "--quiet", "--raw", "--raw-bits=16", "--raw-endianness=0",
				"--raw-chan=" + format, "--raw-rate=" + sampleRate, "--quality=" + quality * 10, "--output=-", "-")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		copier = new Thread("oggenc output") {
			@Override
			public void run() {
				try(InputStream in = encoder.getInputStream()) {
					in.transferTo(OggOutputStream.this.out);
				} catch(IOException e) {
					copyError = e;
				}
			}
		};
		copier.start();
	}

	@Override
	public void write(int b) throws IOException {
		encoder.getOutputStream().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		encoder.getOutputStream().write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		try {
			encoder.getOutputStream().close();
			copier.join();
			int exit = encoder.waitFor();
			if(copyError != null) throw copyError;
			if(exit != 0) throw new IOException("oggenc exited with " + exit);
		} catch(InterruptedException e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}
}
