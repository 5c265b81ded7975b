/*
 * Converts each selected audio file as its own task on a fixed thread pool. It names each output
 * from the settings' template and reports every result to a shared ProgressMonitor. Each task
 * decodes the source, backs up or overwrites an existing target, and plays the clip into an
 * AudioMixer bound to an AudioFileOutputLine. The task then waits until the mixer has been
 * disposed. run blocks until all tasks end, then waits on the barrier given to the monitor before
 * it shows the report.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class Converter {
	static final File backupsDir = new File("backups");
	
	public static void run(final Settings s) {
		final CyclicBarrier barrier = new CyclicBarrier(2);
		final ProgressMonitor progressMonitor = new ProgressMonitor(barrier);
		System.out.println("Creating backups directory if it does not exist");
		backupsDir.mkdir();
		int nprocs = Runtime.getRuntime().availableProcessors();
		System.out.println("Configuring thread pool: " + nprocs + " threads");
		final Hashtable<String, NameElement> nameElements = new Hashtable<String, NameElement>();
		for(NameElement n : WavConv.nameElements) {
			nameElements.put(n.getSymbol(), n);
		}
		final AtomicInteger indexer = new AtomicInteger();
		ExecutorService exec = Executors.newFixedThreadPool(nprocs);
		System.out.println("Converting files");
		for(final File f : s.files) {
			exec.submit(new Runnable() {
				@Override
				public void run() {
					// Indexes start at 1 and follow the order in which tasks begin running, which
					// need not match the order of s.files.
					int index = indexer.incrementAndGet();
						String newName = convertName(nameElements, f.getName(), s, index);
						try {
							convert(f, new File(f.getParentFile(), newName), s, index, s.files.length, progressMonitor);
							progressMonitor.complete(f.getName(), newName, index, s.files.length);
						} catch (Exception e) {
							progressMonitor.fail(f.getName(), newName, index, s.files.length, e);
						}
				}
			});
		}
		try {
			exec.shutdown();
			exec.awaitTermination(100, TimeUnit.DAYS);
			System.out.println("All tasks completed");
			// The barrier has two parties, so this blocks until a second await arrives on the
			// barrier that ProgressMonitor was given.
			barrier.await();
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println("Disposing progress frame");
		progressMonitor.closeProgressFrame();
		progressMonitor.showReport(s);
		System.out.println("System exit");
		WavConv.dummyFrame.setVisible(false);
		WavConv.dummyFrame.dispose();
	}
	protected static String convertName(Hashtable<String, NameElement> nameElements, String fname, Settings s, int index) {
		// Copies the template, replacing each percent sign plus character that names a known
		// element with that element's text. A percent sign is held back until the next character
		// shows whether it starts a placeholder; unmatched and trailing ones are kept. With only
		// %n known, "%%n" gives "%" followed by the %n text, and "50%" stays "50%".
		char lc = ' ';
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < s.name.length(); i++) {
			char c = s.name.charAt(i);
			boolean rep = false;
			if(lc == '%') {
				NameElement e = nameElements.get("" + lc + c);
				if(e == null) b.append(lc);
				else {
					b.append(e.getNameElement(s, fname, index));
					rep = true;
				}
			}
			if(c != '%' && !rep) b.append(c);
			lc = c;
		}
		if(lc == '%') b.append(lc);
		return b.toString();
	}
	/**
	 * Blocks until the stop listener's thread has finished disposing the mixer, whether disposal
	 * succeeded or failed, and throws what disposal threw.
	 */
	protected static void convert(final File source, final File target, Settings s, final int index, final int maxIndex, final ProgressMonitor progressMonitor) throws Exception {
		final JavaSoundClip clip;
		// The suffix check is case-sensitive, so any name not ending in lowercase .ogg is loaded
		// as WAV.
		if(source.getName().endsWith(".ogg")) {
			clip = JavaSoundClip.loadOgg(source);
		} else {
			clip = JavaSoundClip.loadWav(source);
		}
		if(target.exists()) {
			if(s.backup) {
				File bak = new File(backupsDir, target.getName());
				System.out.println("Moving " + target.getName() + " to backups");
				moveFile(target, bak);
			} else {
				System.out.println("Overwriting " + target.getName());
			}
		}
		// A setting of 0 keeps the source clip's value, and Ogg Vorbis output is always 16-bit
		// whatever s.bits holds.
		int channels = s.channels == 0 ? clip.channels : s.channels;
		int bits = s.format == FileFormat.OGG_VORBIS ? AudioOutputLine.PCM_SIGNED_SHORT :
					(s.bits == 0 ? clip.bitsPerSample : s.bits);
		int sampleRate = s.sampleRate == 0 ? clip.frameRate : s.sampleRate;
		final AudioOutputLine line = new AudioFileOutputLine(target, s.format, s.quality, channels, sampleRate, bits, 8192, s.removeSilence);
		final AudioMixer mixer = new AudioMixer(line);
		clip.attachTo(mixer);
		// The two parties are this thread and the ender thread. start holds the frame returned by
		// play and end holds the frame given to the stop listener; both are passed to
		// mixer.dispose.
		final CyclicBarrier barrier = new CyclicBarrier(2);
		final AtomicLong start = new AtomicLong(), end = new AtomicLong();
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		clip.setStopListener(new JavaSoundStopListener() {
			@Override
			public void soundStopped(JavaSoundClip c, long framePosition) {
				end.set(framePosition);
				Thread ender = new Thread() {
					@Override
					public void run() {
						try {
							mixer.dispose(start.get(), end.get());
						} catch (Exception e) {
							failure.set(e);
						} finally {
							try {
								barrier.await();
							} catch(Throwable t) {
								t.printStackTrace();
							}
						}
					}
				};
				// Non-daemon, so the JVM stays up until disposal and the barrier wait finish.
				ender.setDaemon(false);
				ender.start();
			}
		});
		start.set(clip.play());
		barrier.await();
		if(failure.get() != null) throw failure.get();
	}
	private static void moveFile(File from, File to) throws IOException {
		// Fall back to copying when renaming fails
		boolean r = from.renameTo(to);
		if(!r) {
			// Deletes any target still present, then copies 256 bytes at a time until read reports
			// end of stream.
			if(to.exists()) to.delete();
			FileInputStream is = new FileInputStream(from);
			FileOutputStream os = new FileOutputStream(to);
			while(true) {
				byte[] buf = new byte[256];
				int read = is.read(buf);
				if(read <= 0) break;
				os.write(buf, 0, read);
			}
			is.close();
			os.close();
		}
	}
}
