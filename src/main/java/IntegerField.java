/*
 * A Swing text field that holds an Integer limited to min..max. Its NumberFormatter, built once
 * per field, parses plain digits and checks the bounds, and listeners added through
 * addValuePropertyChangeListener hear each committed value.
 */
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

/**
 * A text field holding an Integer within min..max. Text that is not a number or is out of range
 * is not committed, and the field goes back to its last valid value.
 */
public class IntegerField extends JFormattedTextField {
	private static final long serialVersionUID = 2468135790246813579L;
	public IntegerField(int min, int max, int value, int columns) {
		super(formatter(min, max));
		setValue(value);
		setColumns(columns);
	}
	private static NumberFormatter formatter(int min, int max) {
		NumberFormat format = NumberFormat.getIntegerInstance();
		// Without grouping, 1000 shows as 1000 rather than with a separator, and the text typed is
		// parsed the same way.
		format.setGroupingUsed(false);
		NumberFormatter f = new NumberFormatter(format);
		// This makes the committed value an Integer, matching the Integer passed to setValue.
		f.setValueClass(Integer.class);
		// The formatter rejects a value below min or above max.
		f.setMinimum(min);
		f.setMaximum(max);
		return f;
	}
	/**
	 * The listener gets the new Integer each time an edit is committed.
	 */
	public void addValuePropertyChangeListener(PropertyChangeListener l) {
		addPropertyChangeListener("value", l);
	}
}
