/*
 * A Swing file-chooser filter that accepts directories and files whose names end with any of the
 * given extensions, and shows its name as the description.
 */
import java.io.File;
import java.io.Serializable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFilter extends FileFilter implements Serializable {
	private static final long serialVersionUID = -3616345155445669120L;
	public final String[] extension;
	public final String name;
	public ExtensionFilter(String name, String extension) {
		this(name, new String[] { extension });
	}
	public ExtensionFilter(String extension) {
		this(extension, new String[] { extension });
	}
	public ExtensionFilter(String name, String ... extension) {
		this.name = name;
		this.extension = extension;
	}
	public ExtensionFilter(String[] extension) {
		this(toString(extension), extension);
	}
	@Override
	public boolean accept(File f) {
		// Null and directories always pass, so folders stay browsable. Names are lower-cased
		// before matching, so an extension with uppercase letters never matches.
		if(f == null) return true;
		if(f.isDirectory()) return true;
		boolean result = false;
		for(int i = 0; i < extension.length; i++) {
			if(f.getName().toLowerCase().endsWith(extension[i])) result = true;
		}
		return result;
	}
	@Override
	public String getDescription() {
		return name;
	}
	/**
	 * Joins the extensions with "|" to form the default name; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String toString(String[] extensions) {
		StringBuilder sb = new StringBuilder();
		sb.append(extensions[0]);
		for(int i = 1; i < extensions.length; i++) {
			sb.append("|");
			sb.append(extensions[i]);
		}
		return sb.toString();
	}
	public String toString() {
		return name;
	}
}
