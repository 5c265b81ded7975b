/*
 * Collects raw PCM bytes in memory and, on close, writes a frame range of them to a file through
 * the configured FileFormat's filter stream. start must come before write, because it creates the
 * buffer that write appends to. close cuts the bytes to the requested frames and clamps them to
 * what arrived. It can then trim near-constant frames at both ends, and it streams the rest out.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AudioFileOutputLine implements AudioOutputLine {
	int channels, sampleRate, bitsPerSample, bufferSize;
	File output;
	ByteArrayOutputStream bos;
	boolean removeSilence;
	FileFormat format;
	float quality;
	public AudioFileOutputLine(File output, FileFormat format, float quality, int channels, int sampleRate, int bitsPerSample, int bufferSize, boolean removeSilence) {
		this.format = format;
		this.quality = quality;
		this.removeSilence = removeSilence;
		this.output = output;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.bufferSize = bufferSize;
	}
	public int getChannels() {
		return channels;
	}
	public int getSampleRate() {
		return sampleRate;
	}
	public int getBitsPerSample() {
		return bitsPerSample;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public void start() {
		bos = new ByteArrayOutputStream();
	}
	/**
	 * Volatile so that a writer thread sees close has started; once this is set, write ignores
	 * further bytes.
	 */
	volatile boolean closed = false;
	public void write(byte[] bytes, int offset, int length) {
		if(!closed)
			bos.write(bytes, offset, length);
	}
	public void close(long startFrame, long endFrame) throws IOException {
		closed = true;
		bos.flush();
		bos.close();
		byte[] totalBytes = bos.toByteArray();
		bos = null;
		// Frame numbers become byte offsets by multiplying by bytes per frame: 2 channels of 16
		// bits give 4, so frames 100 to 300 map to bytes 400 to 1200.
		int startByte = (int) (startFrame * (channels * bitsPerSample / 8));
		int endByte = (int) (endFrame * (channels * bitsPerSample / 8));
		int bytes;
		// With a short capture, bytes and endByte run to the end of what arrived.
		if(totalBytes.length < endByte) {
			System.err.println("Warning: Only " + totalBytes.length + " bytes written, expected " + endByte + " bytes");
			bytes = totalBytes.length - startByte;
			endByte = totalBytes.length;
		} else {
			bytes = endByte - startByte;
		}
		// Reached when startFrame lies past the captured bytes or after endFrame.
		if(bytes < 0) throw new IOException("Programmer error");
		// Both scans use the last frame's start as one end. The leading scan runs forward from
		// startByte, and the trailing one runs backward to the advanced startByte. An endByte off
		// a frame boundary, as after a capture that ends mid-frame, makes the helpers throw.
		if(removeSilence && bytes > 0) {
			int rem1;
			if(bitsPerSample == PCM_SIGNED_SHORT) rem1 = getSilentBytes16(totalBytes, startByte, endByte - 2 * channels, channels);
			else rem1 = getSilentBytes8(totalBytes, startByte, endByte - channels, channels);
			startByte += rem1;
			bytes -= rem1;
			int rem2;
			if(bitsPerSample == PCM_SIGNED_SHORT) rem2 = getSilentBytes16(totalBytes, endByte - 2 * channels, startByte, channels);
			else rem2 = getSilentBytes8(totalBytes, endByte - channels, startByte, channels);
			endByte -= rem2;
			bytes -= rem2;
			System.out.println("Removed " + rem1 + " leading bytes and " + rem2 + " trailing bytes.");
		}
		System.out.println("Captured " + bytes + " bytes, writing to: " + output.getAbsolutePath());
		OutputStream fout = null;
		try {
			// Creates any missing parent directories; the absolute form gives a parent even for a
			// bare file name.
			output.getAbsoluteFile().getParentFile().mkdirs();
			fout = format.filter(new FileOutputStream(output), quality, channels, sampleRate, bitsPerSample);
			// Writes in chunks of at most 1024 bytes, so 2500 bytes go out as 1024, 1024 and 452.
			for(int i = 0; i < bytes; i += 1024)
				fout.write(totalBytes, startByte + i, Math.min(bytes - i, 1024));
			fout.close();
			// Cleared after a successful close, so the finally block closes the stream only when
			// writing failed.
			fout = null;
			System.out.println("Finished writing " + output.getName());
		} finally {
			if(fout != null)
				try {fout.close();} catch (Throwable e) {e.printStackTrace();}
		}
	}
	/**
	 * Counts frames at one end whose samples stay within 64 of that end's first frame. For
	 * multichannel audio, only the first two channels are checked, and the smaller count wins. One
	 * frame is kept: the count leaves out the end's first frame.
	 */
	private int getSilentBytes16(byte[] totalBytes, int startByte, int endByte, int channels) {
		int bytesPerFrame = 2 * channels;
		if(!((startByte % bytesPerFrame) == 0) || !((endByte % bytesPerFrame) == 0)) {
			throw new RuntimeException("Programmer error: Debug: " + startByte + ", " + endByte + ", " + channels);
		}
		// Stride of one frame, positive when scanning forward and negative when scanning backward;
		// equal offsets give zero and nothing to remove.
		byte dir = (byte) (bytesPerFrame * Math.signum(endByte - startByte));
		if(dir == 0) return 0;
		if(channels == 1) return bytesPerFrame * getSilentFrames16(totalBytes, startByte, endByte, dir);
		else return bytesPerFrame * Math.min(getSilentFrames16(totalBytes, startByte, endByte, dir), getSilentFrames16(totalBytes, startByte + 2, endByte + 2, dir));
	}
	private int getSilentFrames16(byte[] totalBytes, int startByte, int endByte, int stride) {
		short cmp = AudioMixer.joinShort(totalBytes[startByte + 1], totalBytes[startByte]);
		int remFrames = 0;
		// Each pass reads the frame one stride ahead and stops before reaching endByte, which is
		// never compared. For mono with stride 2, a scan from 0 to 6 can count only the frames at
		// 2 and 4.
		for(int ind = startByte; ind + stride != endByte; ) {
			short q = AudioMixer.joinShort(totalBytes[ind + stride + 1], totalBytes[ind + stride]);
			if(Math.abs(q - cmp) < 64) {
				ind += stride;
				remFrames++;
			} else {
				break;
			}
		}
		return Math.abs(remFrames);
	}
	private int getSilentBytes8(byte[] totalBytes, int startByte, int endByte, int channels) {
		int bytesPerFrame = channels;
		if(!((startByte % bytesPerFrame) == 0) || !((endByte % bytesPerFrame) == 0)) {
			throw new RuntimeException("Programmer error: Debug: " + startByte + ", " + endByte + ", " + channels);
		}
		byte dir = (byte) (channels * Math.signum(endByte - startByte));
		if(dir == 0) return 0;
		if(channels == 1) return bytesPerFrame * getSilentFrames8(totalBytes, startByte, endByte, dir);
		else return bytesPerFrame * Math.min(getSilentFrames8(totalBytes, startByte, endByte, dir), getSilentFrames8(totalBytes, startByte + 1, endByte + 1, dir));
	}
	private int getSilentFrames8(byte[] totalBytes, int startByte, int endByte, int stride) {
		// Samples are read unsigned, 0 to 255, and differences below 2 continue the run.
		int cmp = totalBytes[startByte] & 0xFF;
		int remFrames = 0;
		for(int ind = startByte; ind + stride != endByte; ) {
			int q = totalBytes[ind + stride] & 0xFF;
			if(Math.abs(q - cmp) < 2) {
				ind += stride;
				remFrames++;
			} else {
				break;
			}
		}
		return Math.abs(remFrames);
	}
}
