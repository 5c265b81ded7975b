/*
 * An undecorated, empty JFrame shown centred on screen when it is built, carrying only a title and
 * an icon.
 */
import java.awt.Image;

import javax.swing.JFrame;

class DummyFrame extends JFrame {
	private static final long serialVersionUID = 7352482929863268204L;
	DummyFrame(String title, Image iconImage) {
		super(title);
		this.setUndecorated(true);
		this.setVisible(true);
		this.setLocationRelativeTo(null);
		this.setIconImage(iconImage);
	}
}
