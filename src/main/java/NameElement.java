public interface NameElement {
	public String getSymbol();
	public String getDescription();
	/**
	 * Returns this element's text for one source file, given the settings and the file's index.
	 */
	public String getNameElement(Settings s, String fname, int index);
}
