/*
 * Decodes Ogg Vorbis with JOrbis into 16-bit signed little-endian PCM. nextPage feeds 4096-byte
 * chunks of the input to the sync state until a whole page comes out. The constructor reads pages
 * until the three header packets fill info, which gives getRate and getFormat their values. read
 * then copies bytes out of pcm and calls decode whenever pcm runs out; decode takes ready PCM from
 * the DSP state, otherwise feeds it the next packet, and reads a new page when the stream has no
 * packet left.
 */
import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes an Ogg Vorbis stream with JOrbis into 16-bit signed little-endian interleaved PCM.
 */
public class OggInputStream {
	private final InputStream in;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final DspState dsp = new DspState();
	private final Block block;
	private byte[] pcm = new byte[0];	//decoded bytes not read yet, from pcmPos on
	private int pcmPos;

	/**
	 * Reads the three Vorbis headers, so the rate and format are known at once.
	 */
	public OggInputStream(InputStream in) throws IOException {
		this.in = in;
		sync.init();
		if(!nextPage()) throw new IOException("Not an Ogg stream");
		stream.init(page.serialno());
		stream.pagein(page);
		info.init();
		Comment comment = new Comment();
		comment.init();
		// A page may hold fewer than three header packets, so a result of 0 reads another page and
		// tries again without counting.
		for(int headers = 0; headers < 3; ) {
			int p = stream.packetout(packet);
			if(p == 0) {
				if(!nextPage()) throw new IOException("Ogg Vorbis headers end early");
				stream.pagein(page);
			} else if(p < 0 || info.synthesis_headerin(comment, packet) < 0) {
				throw new IOException("Not an Ogg Vorbis stream");
			} else {
				headers++;
			}
		}
		dsp.synthesis_init(info);
		block = new Block(dsp);
	}

	/**
	 * Fills the whole range unless the stream ends first.
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while(n < len && (pcmPos < pcm.length || decode())) {
			int r = Math.min(len - n, pcm.length - pcmPos);
			System.arraycopy(pcm, pcmPos, b, off + n, r);
			pcmPos += r;
			n += r;
		}
		// A read of len 0 returns 0, and -1 comes only when bytes were wanted and none were left.
		return n == 0 && len > 0 ? -1 : n;
	}

	/**
	 * Decodes the next PCM into pcm.
	 * @return false at the end of the stream
	 */
	private boolean decode() throws IOException {
		// synthesis_pcmout puts one float array per channel in samples[0], and the channel's first
		// unread sample is at index[c].
		float[][][] samples = new float[1][][];
		int[] index = new int[info.channels];
		while(true) {
			int frames = dsp.synthesis_pcmout(samples, index);
			if(frames > 0) {
				pcm = new byte[frames * info.channels * 2];
				pcmPos = 0;
				for(int i = 0, o = 0; i < frames; i++) {
					for(int c = 0; c < info.channels; c++, o += 2) {
						// Samples near -1..1 are scaled to 16 bits: 1.0 gives 32767, -0.5 gives
						// -16383, and anything outside that range is clamped.
						int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) (samples[0][c][index[c] + i] * 32767)));
						pcm[o] = (byte) v;
						pcm[o + 1] = (byte) (v >> 8);
					}
				}
				// This tells the DSP state the frames have been taken, so the next pcmout returns
				// fresh frames.
				dsp.synthesis_read(frames);
				return true;
			}
			int p = stream.packetout(packet);
			if(p > 0) {
				// A packet that fails synthesis is skipped; a negative packetout result, which
				// marks a gap, just loops to the next packet.
				if(block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
			} else if(p == 0) {
				if(!nextPage()) return false;
				stream.pagein(page);
			}
		}
	}

	private boolean nextPage() throws IOException {
		// pageout gives 1 for a whole page, 0 when it needs more bytes, and a negative value after
		// skipping bytes that were not a page.
		for(int p; (p = sync.pageout(page)) != 1; ) {
			if(p < 0) continue;	//bytes skipped up to the next page
			int i = sync.buffer(4096);
			int r = in.read(sync.data, i, 4096);
			// The end of the input ends the page search, even if a partial page is buffered.
			if(r <= 0) return false;
			sync.wrote(r);
		}
		return true;
	}

	public int getRate() {
		return info.rate;
	}

	/**
	 * @return the channel count: 2 for stereo, 1 for mono
	 */
	public int getFormat() {
		return info.channels;
	}

	public void close() throws IOException {
		in.close();
	}
}
