/*
 * Output file formats, each pairing a display name and file extension with a filter that wraps a
 * raw output stream in its encoder; toString returns the display name.
 */
import java.io.IOException;
import java.io.OutputStream;

import org.xiph.easyogg.OggEncoding;
import org.xiph.easyogg.OggOutputStream;

public enum FileFormat {
	WAV("Wav", "wav" ) {
		OutputStream filter(OutputStream os, float quality, int numChannels, int sampleRate, int bits) throws IOException  {
			return new WavOutputStream(os,  numChannels, sampleRate, bits);
		}
	}, OGG_VORBIS("Ogg Vorbis", "ogg") {
		OutputStream filter(OutputStream os, float quality, int numChannels, int sampleRate, int bits) throws IOException  {
			// Exactly 2 channels selects 16-bit stereo; any other count encodes as 16-bit mono,
			// and bits is ignored.
			return new OggOutputStream(os, numChannels == 2 ? OggEncoding.FORMAT_STEREO16 : OggEncoding.FORMAT_MONO16,sampleRate, quality);
		}
	};
	FileFormat(String n, String e) {
		this.name = n;
		this.extension = e;
	}
	public final String name;
	public final String extension;
	
	public String toString() { return name;}
	abstract OutputStream filter(OutputStream os, float quality, int numChannels, int sampleRate, int bits) throws IOException;
}
