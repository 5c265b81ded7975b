/**
 * Callback receiving the clip that stopped and a long position.
 */
public interface JavaSoundStopListener{
	public void soundStopped(JavaSoundClip clip, long linePos);
}
