/*
 * Mixes the clips that are playing into the line's format on a daemon thread, one buffer of frames
 * at a time. play links a clip into a doubly linked list under this object's lock and wakes the
 * thread, which sleeps while the list is empty. The thread mixes each buffer and advances framePos
 * while holding the lock, then writes the buffer to the line after releasing it. A clip's
 * isPlaying, its links and head are shared with callers and change only under the lock. dispose
 * clears running, waits for the thread to end, and only then closes the line.
 */
import java.io.IOException;

/**
 * Mixes the playing JavaSoundClips into frames of its line's format (8-bit unsigned or 16-bit
 * signed little-endian, mono or stereo) and writes them to the line in buffers, on a thread of
 * its own. Nothing is written while no clip plays, so the first clip played starts at frame 0.
 * @see JavaSoundClip
 */
public class AudioMixer {
	final int frameRate;	//the line's sample rate; a clip's frequency is its rate over this one
	private final AudioOutputLine line;
	private final int channels, bitsPerSample, framesPerBuffer;
	private final Thread thread;
	private JavaSoundClip head;	//the first of the playing clips, linked through listNext/listPrev
	private long framePos;	//the mixer frame that the next mixed frame is written at
	private boolean running = true;

	public AudioMixer(AudioOutputLine line) {
		this.line = line;
		this.frameRate = line.getSampleRate();
		this.channels = line.getChannels();
		this.bitsPerSample = line.getBitsPerSample();
		// The frame count is the buffer's bytes over the bytes per frame; for the default 8192
		// bytes at 16-bit stereo that is 8192 / 4 = 2048 frames, and Math.max keeps at least one
		// frame when the buffer is smaller than a frame.
		int bufferSize = line.getBufferSize() == AudioOutputLine.BUFFER_SIZE_DEFAULT ? 8192 : line.getBufferSize();
		this.framesPerBuffer = Math.max(1, bufferSize / (channels * bitsPerSample / 8));
		thread = new Thread("AudioMixer") {
			@Override
			public void run() {
				mix();
			}
		};
		// As a daemon, the mixing thread does not keep the JVM alive once the other threads end.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Adds the clip to the clips playing.
	 * @return the mixer frame at which the clip's first frame is written
	 */
	public synchronized long play(JavaSoundClip clip) {
		clip.isPlaying = true;
		// A clip stopped but not yet dropped by the mixing thread is still linked.
		if(clip != head && clip.listPrev == null) {
			clip.listNext = head;
			if(head != null) head.listPrev = clip;
			head = clip;
		}
		notifyAll();
		// framePos has already been advanced past every buffer mixed so far, so the clip's first
		// frame lands in the next buffer mixed.
		return framePos;
	}

	/**
	 * Stops mixing after the last buffer has been written, then closes the line with the given
	 * frame range. Must not be called from a stop listener, which runs on the mixing thread.
	 */
	public void dispose(long startFrame, long endFrame) throws IOException, InterruptedException {
		synchronized(this) {
			running = false;
			notifyAll();
		}
		// Joining first means no write can reach the line after it is closed.
		thread.join();
		line.close(startFrame, endFrame);
	}

	/**
	 * The 16-bit signed sample made of its two bytes; little-endian data gives (data[i + 1],
	 * data[i]).
	 */
	public static short joinShort(byte high, byte low) {
		// The mask stops the low byte from sign-extending; high 0x01 and low 0xFF give 0x01FF =
		// 511, where an unmasked -1 would give -1.
		return (short) ((high << 8) | (low & 0xFF));
	}

	private void mix() {
		line.start();
		byte[] buffer = new byte[framesPerBuffer * channels * bitsPerSample / 8];
		try {
			while(true) {
				synchronized(this) {
					// The loop re-checks after each wake, so a notify that leaves the list empty
					// sends the thread back to waiting.
					while(running && head == null)
						wait();
					if(!running)
						return;
					for(int i = 0; i < framesPerBuffer; i++)
						mixFrame(buffer, i);
					framePos += framesPerBuffer;
				}
				// The write can block until the line takes the data, so it runs outside the lock
				// to keep play from waiting on it.
				line.write(buffer, 0, buffer.length);
			}
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void mixFrame(byte[] buffer, int i) {
		float left = 0, right = 0;
		for(JavaSoundClip c = head, next; c != null; c = next) {
			next = c.listNext;
			if(!c.isPlaying) {
				remove(c);
				continue;
			}
			// currentFramePos advances by the clip's frequency on every mixer frame and is
			// truncated when read, so a frequency of 0.5 reads each clip frame twice.
			if(c.currentFramePos >= c.numFrames) {
				// The listener runs on this thread while the lock is held, once for every end
				// reached, including each wrap of a looping clip, and gets the mixer frame of that
				// end.
				if(c.stopListener != null)
					c.stopListener.soundStopped(c, framePos + i);
				// A looping clip of no frames would be past its end on every frame, so it is
				// dropped like a clip that does not loop.
				if(!c.isLooping || c.numFrames == 0) {
					remove(c);
					c.isPlaying = false;
					continue;
				}
				c.currentFramePos = 0;
			}
			int bytes = c.bitsPerSample / 8;
			int offset = (int) c.currentFramePos * c.channels * bytes;
			float l = sample(c.dataArray, offset, bytes);
			float r = c.channels == 1 ? l : sample(c.dataArray, offset + bytes, bytes);
			// The sum is not limited here; put clamps it to the 16-bit range after all clips are
			// added.
			left += l * c.lGain;
			right += r * c.rGain;
			c.currentFramePos += c.frequency;
		}
		int offset = i * channels * bitsPerSample / 8;
		if(channels == 1) {
			// Mono output is the average of the two sums.
			put(buffer, offset, (left + right) / 2);
		} else {
			put(buffer, offset, left);
			put(buffer, offset + bitsPerSample / 8, right);
		}
	}

	private void remove(JavaSoundClip c) {
		if(c.listPrev == null) head = c.listNext;
		else c.listPrev.listNext = c.listNext;
		if(c.listNext != null) c.listNext.listPrev = c.listPrev;
		// Clearing both links is what lets play link the clip again later.
		c.listNext = null;
		c.listPrev = null;
	}

	/**
	 * Reads a sample on the 16-bit signed scale: 8-bit samples are unsigned.
	 */
	private static float sample(byte[] data, int offset, int bytes) {
		// 8-bit data is centred on 128 and moved to the 16-bit scale: 192 becomes 64 << 8 = 16384,
		// 64 becomes -16384.
		if(bytes == 1) return ((data[offset] & 0xFF) - 128) << 8;
		return joinShort(data[offset + 1], data[offset]);
	}

	private void put(byte[] buffer, int offset, float sample) {
		int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) sample));
		if(bitsPerSample == 8) {
			// The arithmetic shift undoes sample's scaling: 16384 >> 8 = 64, plus 128 gives 192.
			buffer[offset] = (byte) ((v >> 8) + 128);
		} else {
			buffer[offset] = (byte) v;
			buffer[offset + 1] = (byte) (v >> 8);
		}
	}
}
