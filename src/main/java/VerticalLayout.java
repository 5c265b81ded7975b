/*
 * Lays out a container's visible children in one column from the top, each at its preferred height
 * and with vgap between them. preferredLayoutSize adds the heights and takes the widest child, and
 * layoutContainer walks the same children to place them.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components from top to bottom, each at its preferred height.
 */
public class VerticalLayout implements LayoutManager {
	/**
	 * Horizontal alignments: LEFT keeps each component's preferred width at the left edge, BOTH
	 * stretches it to the container's width. TOP is the only vertical anchor.
	 */
	public static final int TOP = 1, LEFT = 2, BOTH = 3;
	private final int vgap, alignment;
	public VerticalLayout(int vgap, int alignment) {
		this(vgap, alignment, TOP);
	}
	public VerticalLayout(int vgap, int alignment, int anchor) {
		this.vgap = vgap;
		this.alignment = alignment;
	}
	public void addLayoutComponent(String name, Component comp) {
	}
	public void removeLayoutComponent(Component comp) {
	}
	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		// Starting at -vgap puts a gap only between children, n - 1 gaps for n; with no visible
		// child Math.max turns -vgap into 0.
		int width = 0, height = -vgap;
		for(Component c : parent.getComponents()) {
			if(!c.isVisible()) continue;
			Dimension d = c.getPreferredSize();
			width = Math.max(width, d.width);
			height += vgap + d.height;
		}
		return new Dimension(width + in.left + in.right, Math.max(0, height) + in.top + in.bottom);
	}
	public Dimension minimumLayoutSize(Container parent) {
		// The layout asks for its preferred size as its minimum.
		return preferredLayoutSize(parent);
	}
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right;
		int y = in.top;
		for(Component c : parent.getComponents()) {
			if(!c.isVisible()) continue;
			Dimension d = c.getPreferredSize();
			// Any alignment other than BOTH keeps the preferred width, cut to the container's
			// inner width.
			c.setBounds(in.left, y, alignment == BOTH ? width : Math.min(d.width, width), d.height);
			y += d.height + vgap;
		}
	}
}
