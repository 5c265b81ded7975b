/*
 * Collects every written byte in memory and emits nothing until close. On close it writes a
 * 44-byte PCM WAV header (a RIFF chunk, a 16-byte fmt chunk and a data chunk header) to the
 * wrapped stream, followed by the buffered bytes. The header needs the total data length, which is
 * why everything is buffered first. The channel count, sample rate and bits per sample passed to
 * the constructor go into the fmt fields unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A thin stream that buffers its input then writes a WAV file.
 */
public class WavOutputStream extends FilterOutputStream {

  private final int channels, sampleRate, bitsPerSample;
  private ByteArrayOutputStream tempBuffer;
  /**
   * One-byte scratch array reused by write(int) so single bytes go through the array path.
   */
  private final byte[] dummy = new byte[1];

  public WavOutputStream(OutputStream output, int channels, int sampleRate, int bitsPerSample) {
    super(output);
    this.channels = channels;
    this.sampleRate = sampleRate;
    this.bitsPerSample = bitsPerSample;
    tempBuffer = new ByteArrayOutputStream();
  }

  @Override
  public void write(int val) throws IOException {
	dummy[0] = (byte)val;
	write(dummy);
  }

  @Override
  public void write(byte[] input) throws IOException {
    write(input, 0, input.length);
  }

  @Override
  public void write(byte[] input, int offset, int length) throws IOException {
    // Every write overload ends here; nothing reaches the wrapped stream before close.
    tempBuffer.write(input, offset, length);
  }

  @Override
  public void close() throws IOException {
    // A null buffer marks the stream as closed, so a second close does nothing.
    if(tempBuffer == null) return;  // already closed
    DataOutputStream dataOut = new DataOutputStream(out);

    tempBuffer.flush();
    tempBuffer.close();
    byte[] byteBuffer = tempBuffer.toByteArray();
    tempBuffer = null;
    int size = byteBuffer.length;

    // Header
    dataOut.writeBytes("RIFF");
    // RIFF size counts the 36 header bytes after this field plus the data: 1000 data bytes give
    // 1036.
    dataOut.write(littleInt(36 + size));
    dataOut.writeBytes("WAVE");
    dataOut.writeBytes("fmt ");
    dataOut.write(littleInt(16));  // Chunk size
    dataOut.write(littleShort(1));  // PCM Audio format
    dataOut.write(littleShort(channels)); // Channels
    dataOut.write(littleInt(sampleRate));
    // Byte rate, e.g. 44100 Hz, 2 channels, 16 bits gives 44100*2*16/8 = 176400.
    dataOut.write(littleInt((sampleRate*channels*bitsPerSample) / 8)); // bytes per second
    // Bytes per sample frame: 2 channels of 16 bits give 4.
    dataOut.write(littleShort((channels*bitsPerSample) / 8));  // block align
    dataOut.write(littleShort(bitsPerSample));
    dataOut.writeBytes("data");
    dataOut.write(littleInt(size));
    dataOut.write(byteBuffer);
    dataOut.flush();
    dataOut.close();
    
    super.close();
  }

  /**
   * Little-endian order as WAV requires: 0x12345678 becomes bytes 78 56 34 12.
   */
  public static byte[] littleInt(int value) {
    return new byte[] {
        (byte)(value & 0xFF),
        (byte)((value >> 8) & 0xFF),
        (byte)((value >> 16) & 0xFF),
        (byte)(value >>> 24),
    };
  }

  /**
   * Keeps only the low 16 bits, low byte first; higher bits are dropped.
   */
  public static byte[] littleShort(int value) {
    return new byte[] {
        (byte)(value & 0xFF),
        (byte)((value >> 8) & 0xFF),
    };
  }

}
