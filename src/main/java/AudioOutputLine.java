/*
 * Contract for a PCM sink: report its format, start, take byte writes, then close given a start
 * and end frame.
 */
import java.io.IOException;

public interface AudioOutputLine {
	public static final int BUFFER_SIZE_DEFAULT = -1, PCM_SIGNED_SHORT = 16, PCM_UNSIGNED_BYTE = 8;
	public int getChannels();
	public int getSampleRate();
	public int getBitsPerSample();
	public int getBufferSize();
	
	public void start();
	public void write(byte[] buffer, int offset, int length);
	public void close(long startFrame, long endFrame) throws IOException;
}
