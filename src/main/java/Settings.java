/*
 * Serializable set of conversion options with their defaults; toString renders them as the text at
 * the top of the conversion report, headed by the output format and either its quality or its bit
 * depth.
 */
import java.io.File;
import java.io.Serializable;

public class Settings implements Serializable {
	private static final long serialVersionUID = -8729570451526399740L;

	File [] files={new File("")};
	int filter = 0;
	int channels = 0;
	int bits = 0;
	int sampleRate = 0;
	boolean removeSilence;
	String name = "%n.%x";
	FileFormat format = FileFormat.WAV;
	float quality = 0.5f;
	boolean backup = true;
	
	
	@Override
	public String toString() { 
		return ((format == FileFormat.OGG_VORBIS
				?"Ogg Vorbis(q="+this.quality+")"
				:"RIFF Wave file(bits="+this.bits+")")+'\n')
				+ ("channels: "+ this.channels +'\n')
				+ ("bits: "+ this.bits    +'\n')
				+ ("sampleRate: "+ this.sampleRate +'\n')
				+ ("removeSilence: "+ this.removeSilence +'\n')
				+ ("name: "+ this.name +'\n')
				+ ("backup: "+ this.backup);
	}
}
