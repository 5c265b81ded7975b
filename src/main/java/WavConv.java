/*
 * Reads saved settings, shows a multi-select audio file chooser and then a configuration dialog,
 * saves the settings and starts the conversion. Every dialog listener writes straight into one
 * shared Settings object, and that object is later serialized and passed to Converter.run. All of
 * the GUI work runs on the Swing event thread through invokeLater. Cancelling either dialog ends
 * the process. The nameElements table maps "%" symbols in the output-name pattern to values built
 * from the settings, the file name and the processing index, and it also fills the help text.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WavConv {
	/**
	 * Placeholder table for output names: each element supplies a symbol, a description used by
	 * the help button, and a value computed from the Settings, the source file name and the file's
	 * processing index. Array order is the order the help dialog lists them in.
	 */
	public static NameElement[] nameElements;
	static {
		nameElements = new NameElement[] {
			new NameElement() {
				public String getSymbol() {return "%n";}
				public String getDescription() {return "The simple file name, without file extension";}
				public String getNameElement(Settings s, String file, int index) {
					// Strips only the last extension, so "test.wav" yields "test".
					return getSimpleName(file);
				}
			},
			new NameElement() {
				public String getSymbol() {return "%x";}
				public String getDescription() {return "The extension(\"wav\" or \"ogg\", no dot) of the target format";}
				public String getNameElement(Settings s, String file, int index) {
					return s.format.extension;
				}
			},
			new NameElement() {
				public String getSymbol() {return "%s";}
				public String getDescription() {return "The file extension of the original source file, with no dot.";}
				public String getNameElement(Settings s, String file, int index) {
					// Lowercased, so "a.WAV" yields "wav"; a name without a dot yields an empty
					// string.
					return getExtension(file);
				}
			},
			new NameElement() {
				public String getSymbol() {return "%b";}
				public String getDescription() {return "The number of bits per sample, as written in the configuration";}
				public String getNameElement(Settings s, String file, int index) {
					return String.valueOf(s.bits);
				}
			},
			new NameElement() {
				public String getSymbol() {return "%q";}
				public String getDescription() {return "The quality setting, as written in the configuration";}
				public String getNameElement(Settings s, String file, int index) {
					return String.valueOf(s.quality);
				}
			},
			new NameElement() {
				public String getSymbol() {return "%r";}
				public String getDescription() {return "The sample rate, as written in the configuration";}
				public String getNameElement(Settings s, String file, int index) {
					return String.valueOf(s.sampleRate);
				}
			},
			new NameElement() {
				public String getSymbol() {return "%c";}
				public String getDescription() {return "The number of channels, as written in the configuration";}
				public String getNameElement(Settings s, String file, int index) {
					return String.valueOf(s.channels);
				}
			},
			new NameElement() {
				public String getSymbol() {return "%i";}
				public String getDescription() {return "The index of the file during processing.";}
				public String getNameElement(Settings s, String file, int index) {
					return String.valueOf(index);
				}
			}
		};
	}
	/**
	 * Built once at class load; if reading icon.png throws IOException, the trace is printed and
	 * the frame is created with a null image.
	 */
	protected static Frame dummyFrame;
	static {
		Image image = null; 
		try{
			image = ImageIO.read(ClassLoader.getSystemClassLoader().getResource("icon.png"));
		}catch(IOException e){
			e.printStackTrace();
		}
		dummyFrame= new DummyFrame("Bitrate Converter", image);
	}
	/**
	 * Cuts at the last dot: "archive.tar.gz" gives "archive.tar". A name with no dot comes back
	 * unchanged.
	 */
	public static String getSimpleName(final String name) {
		final String simpleName;
		final int dot = name.lastIndexOf('.');
		if(dot == -1) {
			simpleName = name;
		}else {
			simpleName = name.substring(0, dot);
		}
		return simpleName;
	}
	/**
	 * Takes the text after the last dot, lowercased: "x.OGG" gives "ogg", and "a." gives "". A
	 * name with no dot gives "".
	 */
	public static String getExtension(final String name) {
		final String extension;
		final int dot = name.lastIndexOf('.');
		if(dot == -1) {
			extension = "";
		}else {
			extension = name.substring(dot + 1, name.length()).toLowerCase();
		}
		return extension;
	}
	
	public static void main(String[] args) {
		// The whole interactive flow runs on the event thread; any exception thrown inside reaches
		// the catch at the end and is shown in an error dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					System.out.println("Setting system LaF");
					setLaF();
					System.out.println("Reading settings.dat");
					final Settings s = readSettings();	
					
					{
						System.out.println("Creating file chooser");
						JFileChooser f = new JFileChooser();
						f.setMultiSelectionEnabled(true);
						// Preselects the files remembered from the previous run.
						f.setSelectedFiles(s.files);
						ExtensionFilter af = new ExtensionFilter("Audio Files", ".wav", ".ogg");
						ExtensionFilter wf = new ExtensionFilter(".wav");
						ExtensionFilter of = new ExtensionFilter(".ogg");
						f.addChoosableFileFilter(af);
						f.addChoosableFileFilter(wf);
						f.addChoosableFileFilter(of);
						// s.filter encodes the three added filters as 0, 1 and 2; any other stored
						// value selects no filter.
						if(s.filter == 0) {
							f.setFileFilter(af);
						}else if(s.filter == 1) {
							f.setFileFilter(wf);
						}else if(s.filter == 2){
							f.setFileFilter(of);
						}else{
							f.setFileFilter(null);
						}
						System.out.println("Showing file chooser");
						final int r = f.showOpenDialog(null);
						if(r != JFileChooser.APPROVE_OPTION) {
							System.out.println("Operation canceled by user");
							System.out.println("System exit");
							// Exits before anything is written, so nothing chosen in this run is
							// saved.
							System.exit(0);
						}
						// Maps the filter the user ended on back to its code so the next run
						// restores it; 3 covers any other filter, such as the chooser's own
						// all-files entry.
						if(f.getFileFilter() == af) {
							s.filter = 0;
						}else if(f.getFileFilter() == wf) {
							s.filter = 1;
						}else if(f.getFileFilter() == of) {
							s.filter = 2;
						}else {
							s.filter = 3;
						}
						s.files = f.getSelectedFiles();
					}
					
					System.out.println("Creating configuration dialog");
					JPanel v;
					JTextField nameEditor;
					{
						v = new JPanel(new VerticalLayout(2, VerticalLayout.BOTH, VerticalLayout.TOP));

						{
							v.add(new JLabel("Choose output file format"));
							
							JPanel p = new JPanel(new BorderLayout());
							JTabbedPane tp = new JTabbedPane();
							{
								JPanel pv = new JPanel(new VerticalLayout(0, VerticalLayout.LEFT));
								{
									JPanel p0 = new JPanel(new FlowLayout(FlowLayout.LEFT));
									// 0 stands for keeping the source's bits per sample, as the
									// label beside it says.
									JComboBox<Integer> c = new JComboBox<Integer>(new Integer[] {0, 8, 16});
									c.setSelectedItem(s.bits);
									// Listeners edit s in place, so edits stay in s even if the
									// dialog is later cancelled, and the save prompt at cancel
									// then stores them.
									c.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											s.bits = (Integer)c.getSelectedItem();
										}
									});
									
									p0.add(c);
									p0.add(new JLabel("bits(0 to keep)"));
									pv.add(p0);
								}
								JLabel pcm = new JLabel("Uncompressed PCM");
								pcm.setBorder(BorderFactory.createEmptyBorder(2, 8, 6, 0));
								pv.add(pcm);
								tp.addTab(FileFormat.WAV.toString(), pv);
							}
							{
								JPanel pv = new JPanel(new VerticalLayout(0, VerticalLayout.LEFT));
								{
									JLabel b16 = new JLabel("16 bits");
									b16.setBorder(BorderFactory.createEmptyBorder(8, 12, 2, 0));
									pv.add(b16);
								}
								{
									JPanel p0 = new JPanel(new FlowLayout(FlowLayout.LEFT));
									final JLabel qualityLabel = new JLabel("quality(0.0)");
									// The slider works in integer tenths (0..10) and the initial
									// position truncates quality*10; the listener divides by 10 to
									// restore the float.
									final JSlider qualityEditor = new JSlider(0, 10, (int)(s.quality * 10));
									qualityEditor.addChangeListener(new ChangeListener() {
										public void stateChanged(ChangeEvent e) {
											s.quality = qualityEditor.getValue() / 10f;
											qualityLabel.setText("quality(" + qFormat(s.quality) + ")");
										}
									});
									qualityEditor.setPreferredSize(new Dimension(110, 20));
									// Pins the label's width to the size of the initial
									// "quality(0.0)" text so the row does not reflow as the text
									// changes.
									qualityLabel.setPreferredSize(qualityLabel.getPreferredSize());
									qualityLabel.setText("quality(" + qFormat(s.quality) + ")");
									p0.add(qualityEditor);
									p0.add(qualityLabel);
									pv.add(p0);
								}
								tp.addTab(FileFormat.OGG_VORBIS.toString(), pv);
							}
							// Tab index doubles as the FileFormat ordinal, which holds only while
							// the tabs are added in enum order (WAV first, then OGG_VORBIS); the
							// listener below maps the index back the same way.
							tp.setSelectedIndex(s.format.ordinal());
							tp.addChangeListener(new ChangeListener() {
								public void stateChanged(ChangeEvent e) {
									s.format = FileFormat.values()[tp.getSelectedIndex()];
								}
							});
							p.add(tp, BorderLayout.WEST);
							v.add(p);
						}
						{
							JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
							final IntegerField channelsEditor = new IntegerField(0, 2, s.channels, 8);
							// The value property event carries the new Integer, which is copied
							// into s.channels.
							channelsEditor.addValuePropertyChangeListener(new PropertyChangeListener() {
								public void propertyChange(PropertyChangeEvent e) {
									s.channels = (Integer)e.getNewValue();
								}
							});
							p.add(channelsEditor);
							p.add(new JLabel("channels(0 to keep)"));
							v.add(p);
						}
						{
							JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
							final IntegerField rateEditor = new IntegerField(0, 192000, s.sampleRate, 8);
							rateEditor.addValuePropertyChangeListener(new PropertyChangeListener() {
								public void propertyChange(PropertyChangeEvent e) {
									s.sampleRate = (Integer)e.getNewValue();
								}
							});
							p.add(rateEditor);
							p.add(new JLabel("sample rate(0 to keep)"));
							v.add(p);
						}
						{
							final JCheckBox silenceEditor = new JCheckBox();
							silenceEditor.setSelected(s.removeSilence);
							silenceEditor.setText("remove leading and trailing silence");
							silenceEditor.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									s.removeSilence = silenceEditor.isSelected();
								}
							});							
							v.add(silenceEditor);
						}
						{
							JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
							// The name field has no listener; its text is read once, after the
							// dialog closes.
							nameEditor = new JTextField(32);
							nameEditor.setText(s.name);
							JButton help = new JButton("help");
							help.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									StringBuilder b = new StringBuilder();
									b.append("The output file name relative to the folder of the original file.\n");
									b.append("Mnemonics may be used to insert a variable into the string:\n");
									for(NameElement n : nameElements) {
										b.append(n.getSymbol() + " - " + n.getDescription() + "\n");
									}
									b.append("\n");
									b.append("Examples: \n");
									b.append("%n-converted.wav will add \"-converted\" to the file name\n");
									b.append("e.g.  \"test.wav\" -> \"test-converted.wav\"\n");
									b.append("sound%i.wav will name new files with some unique digit\n");
									b.append("e.g.  \"a.wav\" -> \"sound1.wav\" and \"b.wav\" -> \"sound2.wav\"\n");
									b.append("\n");
									b.append("Forward slashes may be used to use a subdirectory:\n");
									b.append("myfolder %i/file.wav   - Will create a numbered folder for each file\n");
									b.append("New folders will be created without prompts.\n");
									b.append("Please refer to your file system manual for illegal characters.\n");
									JOptionPane.showMessageDialog(null, b.toString(), "Help", JOptionPane.INFORMATION_MESSAGE);
								}
							});
							p.add(new JLabel("Output file names "));
							p.add(help);
							v.add(p);
							v.add(nameEditor);
						}
						{
							final JCheckBox backupEditor = new JCheckBox();
							backupEditor.setSelected(s.backup);
							backupEditor.setText("copy replaced files into the backups folder");
							backupEditor.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									s.backup = backupEditor.isSelected();
								}
							});							
							v.add(backupEditor);
						}
					}
					System.out.println("Showing configuration dialog");
					// s.name is taken from the field whatever the answer, so the cancel path can
					// still save it.
					int r = JOptionPane.showConfirmDialog(null, v, "Configure", JOptionPane.OK_CANCEL_OPTION);
					s.name = nameEditor.getText();
					v = null;
					nameEditor = null;
					if(r != JOptionPane.OK_OPTION) {
						System.out.println("Operation canceled by user");
						// On cancel the user may still keep the edits made in the dialog by saving
						// them.
						r = JOptionPane.showConfirmDialog(null, "Would you like to save your settings for next time?", "Save settings?", JOptionPane.YES_NO_OPTION);
						if(r == JOptionPane.YES_OPTION) {
							System.out.println("Writing settings");
							writeSettings(s);
						}
						System.out.println("System exit");
						System.exit(0);
					}
					System.out.println("Writing settings");
					// Settings are saved before conversion starts, so they persist even if the
					// conversion later fails.
					writeSettings(s);
					System.out.println("Executing conversion");
					// Conversion runs on its own thread so the event thread is free; this Runnable
					// returns right after start.
					Thread t = new Thread() {
						public void run() {
							Converter.run(s);
						}
					};
					t.start();
					System.out.println("Main thread completed");
					
				}catch(Exception e) {
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Rounds to one decimal for display: 0.7f times 10 rounds to 7, and 7 / 10f prints as "0.7"
	 * instead of a float artifact.
	 */
	public static String qFormat(final float q) {
		return String.valueOf(Math.round(q * 10) / 10f);
	}
	/**
	 * Failure is rethrown unchecked and ends up in the error dialog shown by main.
	 */
	static void setLaF() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * settings.dat is resolved against the working directory. A missing file gives default
	 * Settings, while an unreadable or incompatible file throws RuntimeException. A stored null
	 * format falls back to WAV so later ordinal() and extension lookups work.
	 */
	static Settings readSettings() {
		File f = new File("settings.dat");
		if(f.exists()) {
			try(ObjectInputStream is = new ObjectInputStream(new FileInputStream(f))){
				Settings s = (Settings)is.readObject();
				if(s.format == null) s.format = FileFormat.WAV;
				return s;
			}catch(Exception e) {
				throw new RuntimeException(e);
			}
		}else {
			return new Settings();
		}
	}
	/**
	 * Overwrites settings.dat in the working directory with the serialized Settings; any failure
	 * is rethrown unchecked.
	 */
	static void writeSettings(final Settings s) {
		File f = new File("settings.dat");
		try(ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f))){
			os.writeObject(s);
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
