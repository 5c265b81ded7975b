import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**stores a clip of sampled sound with various settings for playback and
 * located within a specific AudioMixer
 * @see AudioMixer
 * 
 *
 */
public class JavaSoundClip {
	public JavaSoundClip(String fname,byte[] data, int frameRate, int bitsPerSample, int nChannels) {
		super();
		
		this.fname = fname;
		this.channels = nChannels;
		this.dataArray = data;
		this.frameRate = frameRate;
		this.bitsPerSample = bitsPerSample;
		// Integer math truncates. For example, 4000 bytes of 16-bit stereo gives 4000*8/2/16 =
		// 1000 frames. A channel or bit count of zero throws ArithmeticException.
		this.numFrames = ((data.length*8)/nChannels)/bitsPerSample;
		this.stdFrequency = 1;
		this.gain = 1;
		this.pan = 0;
		this.lGain = 1;
		this.rGain = 1;
		this.frequency = stdFrequency;
		this.currentFramePos = 0;
		this.isPlaying = false;
		this.isLooping = false;
		this.listNext = null;
		this.listPrev = null;
	}
	
	public void attachTo(AudioMixer line){
		this.myLine = line;
		// Clip frames advanced per mixer frame. For example, a 22050 Hz clip on a 44100 Hz mixer
		// gives 0.5. This also resets any frequency set before attaching.
		this.stdFrequency =((float) this.frameRate)/line.frameRate;
		this.frequency = this.stdFrequency;
	}
	/**Creates a new JavaSoundClip sharing this one's data array and
	 * attached to the same mixer.
	 * @see java.lang.Object#clone()
	 */
	public JavaSoundClip clone(){
		// Shares dataArray but starts with fresh playback state, so the copy can play alongside
		// the original.
		JavaSoundClip c = new JavaSoundClip(fname, dataArray, frameRate, bitsPerSample, channels);
		if(myLine!= null){
			c.attachTo(myLine);
		}
		return c;
	}
	
	/**Plays the clip back from the beginning.
	 * @return the mixer position returned when playback starts, or -1 if the clip was already playing
	 */
	public synchronized long play( ){
		long linePos = -1;
		// Always rewinds, so calling play on a playing clip restarts it without registering it
		// with the mixer again.
		currentFramePos = 0;
		if(!isPlaying)
			linePos = myLine.play(this);
		isPlaying = true;
		return linePos;
	}
	
	/**Stops the sound clip if it is currently playing.
	 */
	public synchronized void stop( ){
		if(isPlaying){
			currentFramePos =0;
			isPlaying = false;
		}
	}
	
	/**Changes the frequency that the sound plays back at.
	 * @param   frequency     the frequency multiplier, 1 = normal frequency, 0.5 = half frequency, 2 = double frequency, etc.
	 */
	public void setFrequency(float frequency){
		// Scaled by stdFrequency, so 1 plays at the clip's own pitch whatever the mixer rate.
		this.frequency = stdFrequency*frequency;
	}
	
	/**Changes the pan of the audio playback- tells how much to distribute sound between the left (pan closer to -1) or right speaker (pan closer to 1)
	 * @param   aPan     -1 (100% left) to 1 (100% right), tells left-right balance of sound. 
	 */
	public void setPan(float aPan){
		this.pan = aPan;
		updateVolume();
	}

	/**Changes the volume of the audio playback.
	 * @param   aGain     a value from 0 (nearly inaudible) to 1 (fully loud).
	 */
	public void setVolume(float aGain){
		this.gain = aGain;
		updateVolume();
	}
	
	private void updateVolume(){
		// Pan 0 gives both sides full gain. Pan 0.5 gives left gain*0.5 and right gain*1. Only the
		// side away from the pan is reduced.
		this.lGain = gain * Math.min(1,1-pan);
		this.rGain = gain * Math.min(1,1+pan);
	}
	
	/**
	 *<code>true</code> if this sound clip should loop around 
	 * back to the beginning automatically when it reaches the
	 * end of the clip. Set this before calling @see play() or
	 * within a StopListener
	 * @see #setStopListener
	 * @see JavaSoundStopListener#soundStopped(JavaSoundClip, long)
	 */
	public void setLooping(boolean l){
		isLooping = l;
	}

	public float getSecondLength(){
		int bytes = dataArray.length;
		int bytesPerFrame = (this.bitsPerSample*this.channels)/8;
		int framesPerSecond = this.frameRate;
		// For example, 176400 bytes of 16-bit stereo (4 bytes per frame) at 44100 Hz is 1.0
		// second.
		return ((float)bytes)/bytesPerFrame/framesPerSecond;
	}

	/**
	 * set a JavaSoundStopListener on this clip to know when we stop (reach the end of the clip)
	 * @param l
	 */
	public synchronized void setStopListener(JavaSoundStopListener l){
		this.stopListener = l;
	}
	
	public void loop(float volume, float pan, float frequency){
		// Settings are applied before play, so the first mixed frame already uses them.
		setLooping(true);
		setVolume(volume);
		setPan(pan);
		setFrequency(frequency);
		this.play();
	}
	
	public void play(float volume, float pan, float frequency){
		setLooping(false);
		setVolume(volume);
		setPan(pan);
		setFrequency(frequency);
		this.play();
	}

	public void dispose() {
		this.stop();
	}
	final String fname;	//the filename of the clip, used for display purposes
	final int frameRate;		//the number of frames per second of the clip
	final int bitsPerSample;	//the number of bits in each clip sample, either 8 or 16
	final int channels;		//the number of channels in the clip. usually 1 and shouldn't be more than 2
	final byte[] dataArray;		//this contains the actual data
	final int numFrames;
	float stdFrequency;
	/**
	 * Kept as a double so non-integer frequencies can step through frames fractionally; a float
	 * stops counting at 2^24 frames.
	 */
	double currentFramePos;	//this tells us where in the dataArray we are playing from
	boolean isPlaying;
	boolean isLooping;
	float frequency;	//current frequency multiplier
	float pan;		//the audio pan (should be from -1(left) to 1 (right
	float gain;		//our general gain, not accounting for pan
	float lGain;	//the left  gain accounting for pan
	float rGain;	//the right gain accounting for pan
	JavaSoundClip listNext, listPrev; //a link list of currently playing sounds for this clip
	JavaSoundStopListener stopListener; //a listener for when we reach the end
	private AudioMixer myLine;	//the line that this clip is sent to
	
	public static JavaSoundClip loadWav(File f) throws IOException, UnsupportedAudioFileException{
		AudioInputStream ais = AudioSystem.getAudioInputStream(f);
		
		//get the data from the WAV
		ByteArrayOutputStream aos = new ByteArrayOutputStream(1024*256);
		
		aos.reset();
		byte data[] = new byte[4096];
		boolean doneReading = false;
		// Reads until end of stream, however many short reads come first.
		try {
			while(!doneReading){
				int r = ais.read(data,0, data.length);
				if(r == -1){
					doneReading = true;
					break;
				}
				aos.write(data,0,r);
			}
		} finally {
			ais.close();
		}
		byte[] dataArray = aos.toByteArray();	//store our data tempararily
		
		AudioFormat formatType = ais.getFormat();
		JavaSoundClip clip = new JavaSoundClip(f.getName(), dataArray, (int)formatType.getSampleRate(), 
				formatType.getSampleSizeInBits(), formatType.getChannels());
				
		
		// Unsupported encodings are only logged; the clip is still returned holding the undecoded
		// bytes.
		if( formatType.getEncoding() ==AudioFormat.Encoding.ULAW || 
				formatType.getEncoding() ==AudioFormat.Encoding.ALAW ){
			System.err.println(formatType.getEncoding() + " not implemented: " + f);
			
			//TODO - decode these formats..
		}else if( formatType.getEncoding() ==AudioFormat.Encoding.PCM_SIGNED &&
					formatType.getSampleSizeInBits() == 8){
			System.err.println( formatType.getEncoding() +" 8 bit not implemented: " + f);
			
			//TODO - decode these 8bit formats..
		}else if( formatType.getEncoding() ==AudioFormat.Encoding.PCM_UNSIGNED &&
					formatType.getSampleSizeInBits() == 16){
			System.err.println( formatType.getEncoding() +" 16 bit not implemented: " + f);
			
			//TODO - decode these unsigned 16bit formats..
		}
		return clip;
	}
	public static JavaSoundClip loadOgg(File f) throws IOException{
		OggInputStream ois = new OggInputStream(new FileInputStream(f));
		
		//get the decoded data from the OGG
		ByteArrayOutputStream aos = new ByteArrayOutputStream(1024*256);
		
		aos.reset();
			
		byte data[] = new byte[4096];
		boolean doneReading = false;
		try {
			while(!doneReading){
				int r = ois.read(data,0, data.length);
				// Stops after the first read that does not fill the whole buffer.
				doneReading = (r!=data.length || r<0);
				if(r > 0) aos.write(data,0,r);
			}
		} finally {
			ois.close();
		}
		byte[] dataArray = aos.toByteArray();	//store our data tempararily
		
		// format 2 is stereo, anything else is treated as mono
		JavaSoundClip clip = new JavaSoundClip(f.getName(), dataArray, 
				ois.getRate(), AudioOutputLine.PCM_SIGNED_SHORT, 
				ois.getFormat()==2?2:1);
		
		return clip;
	}
	
}
