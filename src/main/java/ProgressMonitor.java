/*
 * Shows a progress dialog during batch conversion and a final report. The constructor schedules
 * dialog creation on the Swing event thread and releases a CyclicBarrier from a helper thread once
 * the dialog is visible. complete updates the centred status text, fail queues errors,
 * closeProgressFrame disposes the dialog, and showReport drains the queued errors into a message
 * box.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ProgressMonitor{
	private volatile JPanel progressPanel = null;
	private volatile JDialog progressFrame = null;
	private volatile  String progressString = "initializing...";
	/**
	 * Thread-safe queue, so failures reported from worker threads are collected for showReport.
	 */
	private volatile LinkedBlockingQueue<Exception> failures = new LinkedBlockingQueue<Exception>();
	public ProgressMonitor(final CyclicBarrier onDialogCreatedBarrier){
		// Must be constructed off the event thread; the dialog itself is built later through
		// invokeLater.
		if(SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("This is not the EDT");
		Runnable dialogInit = new Runnable(){
			public void run() {
					progressFrame = new JDialog(WavConv.dummyFrame);
					progressPanel = new JPanel(){
						private static final long serialVersionUID = -5108697594428725725L;

						@Override
						protected void paintComponent(Graphics g){

							g.setColor(getBackground());
							g.fillRect(0, 0, getWidth(), getHeight() );
							
							g.setColor(Color.BLACK);
							Font font = new Font("Monospaced",Font.PLAIN,12);
							g.setFont(font);
							String str = progressString;
							Rectangle2D r =  g.getFontMetrics().getStringBounds(str, g);
			               
							// Centres the text: with width 640 and a 200-pixel string whose bounds
							// start at x 0, drawing starts at 220; subtracting r.getY(), which is
							// negative above the baseline, lowers the baseline so the text sits
							// mid-height.
							g.drawString(str, (int) (getWidth()/2 - r.getX() - r.getWidth()/2.), (int) (getHeight()/2 - r.getY() - r.getHeight()/2.) );
							
						}
					};
					progressPanel.setPreferredSize(new Dimension(640,64));
					progressFrame.add(progressPanel);
					progressFrame.pack();
					progressFrame.setLocationRelativeTo(null);
					progressFrame.setVisible(true);
					System.out.println("Process dialog created");
					
					// Awaits the barrier on a separate thread so the event thread is not blocked
					// while the other parties arrive.
					Thread t = new Thread(){
						public void run(){
							try {
								onDialogCreatedBarrier.await();
							} catch ( Exception e) {
								e.printStackTrace(); 
							} 
						}
					};
					t.start();
			}
		};
		SwingUtilities.invokeLater(dialogInit);
	}

	public void fail(String oldFile, String newFile, int index, int totalJobs, Exception e) {
		System.err.println("Conversion failed:");
		System.err.println(index+"/"+totalJobs + " - " + oldFile + "->" + newFile);
		failures.add(new RuntimeException("Conversion of " +oldFile +" to " + newFile + " failed: \n"+e.toString(),e));
		e.printStackTrace();
	}
	
	public void complete(String oldFile, String newFile, int index, int totalJobs) {
		// Free memory is shown as a percentage of the maximum heap, e.g. 32 MB free of 128 MB
		// gives 25%.
		progressString = ("FreeMem="+(int) (100*Runtime.getRuntime().freeMemory()/Runtime.getRuntime().maxMemory())+"%"
				 + " - "+ index+'/'+totalJobs + " - " + oldFile + "->" + newFile);
		System.out.println(progressString);
		System.gc();
		// The panel is null until the event thread has run dialog creation, and again after
		// closeProgressFrame.
		if(progressPanel != null)
			progressPanel.repaint();
		
	}

	public void closeProgressFrame() {
		progressFrame.setVisible(false);
		progressFrame.dispose();
		progressFrame = null;
		progressPanel = null;
		progressString = null;
	}

	public void showReport(Settings s) {
		System.out.println("Creating report");
		JPanel p;
		p = new JPanel(new VerticalLayout(0,VerticalLayout.LEFT,VerticalLayout.TOP));
		JTextArea jt = new JTextArea(s.toString()+'\n');
		jt.setOpaque(false);
		jt.setEditable(false);
		int type = JOptionPane.PLAIN_MESSAGE;
		
		if(!failures.isEmpty()){
			jt.append("The following errors were encountered during conversion: \n");
			type = JOptionPane.ERROR_MESSAGE;
			Exception e = null;
			// poll removes each entry, so the queue is left empty after the report.
			while((e = failures.poll())!= null){
				jt.append(e.getMessage()+"\n");
			}
		}else{
			jt.append("All operations completed without errors\n");
		}
		
		p.add(jt);

		JScrollPane r = new JScrollPane(p);
		System.out.println("Displaying report");
		
    	JOptionPane.showMessageDialog(null,
    			r,
    			"Report",
    			type);
	}
	
}
