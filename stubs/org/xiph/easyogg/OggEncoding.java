/*
 * Stand-in for the easyogg library's OggEncoding, which no package registry serves: only the
 * members this program uses. The value of each format is its channel count.
 */
package org.xiph.easyogg;

public class OggEncoding {
	public static final int FORMAT_MONO16 = 1, FORMAT_STEREO16 = 2;
}
