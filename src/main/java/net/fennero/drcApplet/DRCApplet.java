/*
 * Shows a remote device's screens as HTML and sends key and button codes back to it, either
 * embedded as an applet or in its own window. Both init methods build the same content pane and a
 * key listener, then create a TCP connection and a SAX handler over it, which is given this
 * object. start opens the connection and begins parsing, and stop reverses this. Each parsed event
 * goes to processDRCAppletEvent, which stores it per view id and builds the combined HTML under
 * the updater lock. The edit pane is then updated on the event dispatch thread through the
 * updater.
 */
package net.fennero.drcApplet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class DRCApplet extends JApplet {

	private static final long serialVersionUID = -5747714309998650122L;

	private JPanel jContentPane = null;

	private JEditorPane pane = null;
	
	private String currentViewText = null;

	private String statusViewText = null;
	
	private String totalHtmlText = null;
	
	private DRCConnection drcConnection = null;

	private DRCAppletSAX_XMLHandler drcHandler = null;

	private String hostName = null;

	private HashMap<String, DRCAppletEvent> views = new HashMap<String, DRCAppletEvent>();
	
	/**
	 * Takes the pending HTML and clears it under the same lock the producer uses, so if several
	 * invokeLater calls queue up between repaints, the first applies the newest text and the later
	 * ones find null and do nothing.
	 */
	private Runnable updater = new Runnable() {
		public void run() {
			synchronized (updater) {
				if (totalHtmlText != null) {
					pane.setText(totalHtmlText);
					totalHtmlText = null;
					repaint();
				}
			}
		}
	};
	private JPanel buttonsPanel = null;

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	public void init() {
		this.setSize(600, 400);
		this.setContentPane(getJContentPane());
		// Host comes from the page's document base and the port from the "drcPort" applet
		// parameter; parseInt throws if that parameter is missing or not a number.
		drcConnection = new DRCTCPConnection(this.getDocumentBase().getHost(),
				Integer.parseInt(getParameter("drcPort")));
		drcHandler = new DRCAppletSAX_XMLHandler(drcConnection, this);

		// Registered on both the applet and the edit pane so a key release is sent whichever of
		// the two has focus.
		KeyListener keyListener = new KeyAdapter() {
			public void keyReleased(KeyEvent keyEvent) {
				drcConnection.sendDRCCode(keyEvent.getKeyCode());
			}
		};
		this.addKeyListener(keyListener);
		this.pane.addKeyListener(keyListener);
	}

	/**
	 * Standalone variant: same setup as init() but with an explicit host and port, and when the
	 * host is not null the applet is wrapped in its own frame with a menu for opening text output
	 * windows.
	 */
	public void init(String hostN, int port) {
		this.setSize(600, 400);
		this.setContentPane(getJContentPane());
		hostName = hostN;

		drcConnection = new DRCTCPConnection(hostName, port, null);
		drcHandler = new DRCAppletSAX_XMLHandler(drcConnection, this);

		KeyListener keyListener = new KeyAdapter() {
			public void keyReleased(KeyEvent keyEvent) {
				drcConnection.sendDRCCode(keyEvent.getKeyCode());
			}
		};
		this.addKeyListener(keyListener);
		this.pane.addKeyListener(keyListener);

		if (hostName != null) {
			JFrame jframe = new JFrame("DMP in " + hostName);
			// Closing the main window ends the whole process, unlike the output windows, which
			// only dispose themselves.
			jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			JMenuBar jMenuBar = new JMenuBar();
			JMenuItem jMenuItem = new JMenuItem("DRC");
			jMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// DISPOSE_ON_CLOSE makes this frame emit WINDOW_CLOSED, which detaches its
					// text area from the connection unless a window opened later has replaced it.
					// Each menu click opens a new window whose area replaces the one set before.
					final JTextArea jTextArea = new JTextArea(30, 40);
					JFrame jframeText = new JFrame("DRC output " + hostName) {
						private static final long serialVersionUID = 1L;

						protected void processWindowEvent(WindowEvent e) {
							if (e.getID() == WindowEvent.WINDOW_CLOSED && drcConnection instanceof DRCTCPConnection
									&& ((DRCTCPConnection) drcConnection).getTextArea() == jTextArea) {
								setTextArea(null);
							}
							super.processWindowEvent(e);
						}
					};
					jframeText.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					JScrollPane jscroll = new JScrollPane(jTextArea,
							JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					jTextArea.setEditable(false);
					jframeText.getContentPane().add(jscroll);
					jframeText.pack();
					jframeText.setVisible(true);
					setTextArea(jTextArea);
				}
			});
			jMenuItem.setActionCommand("DRC");
			jMenuBar.add(jMenuItem);
			jframe.setJMenuBar(jMenuBar);
			// The frame is packed around the applet, so its preferred size sets the window size.
			this.setPreferredSize(new Dimension(600,400));
			jframe.getContentPane().add(this);
			jframe.pack();
			jframe.setVisible(true);
		}
	}

	public void start() {
		super.start();
		// The connection is opened before the handler starts parsing; stop undoes these two steps
		// in the same order.
		drcConnection.connect();
		drcHandler.startParsing();
	}

	public void stop() {
		drcConnection.disconnect();
		drcHandler.close();
		super.stop();
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(new JScrollPane(getPane()), BorderLayout.CENTER);
			jContentPane.add(getButtonsPanel(), BorderLayout.EAST);
		}
		return jContentPane;
	}

	/**
	 * This method initializes pane
	 * 
	 * @return javax.swing.JEditorPane
	 */
	private JEditorPane getPane() {
		if (pane == null) {
			pane = new JEditorPane();
			pane.setEditable(false);
			pane.setName("pane");
			pane.setFont(new Font("Arial", Font.PLAIN, 10));
			pane.setAutoscrolls(true);
			pane.setContentType("text/html");
		}
		return pane;
	}

	/**
	 * Replaces any earlier event with the same id in the views map, keyed by the id's decimal
	 * string. Status events update the status text and every other id updates the current text.
	 * The result is the current text, then "<hr>", then the status text, or whichever one exists
	 * alone: current "A" with status "S" gives "A<hr>S", and status alone gives "S". The pane
	 * itself is only touched later by the updater on the event dispatch thread.
	 */
	public void processDRCAppletEvent(DRCAppletEvent appletEvent) {
		StringBuilder strBuilder = new StringBuilder();
		synchronized (views) {
			if (views.get(Integer.toString(appletEvent.getId())) != null) {
				views.remove(Integer.toString(appletEvent.getId()));
			}
			views.put(Integer.toString(appletEvent.getId()), appletEvent);
		}
		synchronized (updater) {
			if (appletEvent.getId() == DRCAppletEvent.ID_STATUS) {
				statusViewText = appletEvent.getHtmlScreenString();
			} else {
				currentViewText = appletEvent.getHtmlScreenString();
			}
			if (currentViewText != null) {
				strBuilder.append(currentViewText);
			}
			if (statusViewText != null) {
				strBuilder.append((currentViewText != null) ? "<hr>" + statusViewText : statusViewText);
			}
			strBuilder.trimToSize();
			totalHtmlText = strBuilder.toString();
		}
		SwingUtilities.invokeLater(updater);
	}

	/**
	 * Returns the latest event stored for that view id, or null if none has arrived yet.
	 */
	public DRCAppletEvent getLastEventFromView(int view) {
		synchronized (views) {
			return views.get(Integer.toString(view));
		}
	}

	/**
	 * Does nothing unless the connection is a DRCTCPConnection; passing null detaches the current
	 * output area.
	 */
	protected void setTextArea(JTextArea jText) {
		if (drcConnection instanceof DRCTCPConnection) {
			((DRCTCPConnection) drcConnection).setTextArea(jText);
		}
	}

	/**
	 * This method initializes buttonsPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonsPanel() {
		// Builds the panel once and reuses it afterwards: three stacked rows of DRCCommandButtons,
		// each sending its fixed code when clicked.
		JPanel jpanelAux = null;
		JPanel jpanelAuxBig = null;
		if (buttonsPanel == null) {
			buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new GridLayout(3,1));
			// Line 0
			jpanelAuxBig = new JPanel();
			jpanelAuxBig.setLayout(new GridLayout(4, 1));
			jpanelAuxBig.add(new DRCCommandButton("Info", 186));
			jpanelAuxBig.add(new DRCCommandButton("Settings", 219));
			jpanelAux = new JPanel();
			jpanelAux.setLayout(new GridLayout(1, 2));
			jpanelAux.add(new DRCCommandButton(":-)", 45));
			jpanelAux.add(new DRCCommandButton(":-(", 46));
			jpanelAuxBig.add(jpanelAux);
			jpanelAuxBig.add(new DRCCommandButton("Favourites", 171));
			buttonsPanel.add(jpanelAuxBig);
			// Line 1
			jpanelAux = new JPanel();
			jpanelAux.setLayout(new BorderLayout());
			// The arrow buttons send the arrow keys' codes, so they match what the key listener sends
			// for those keys.
			jpanelAux.add(new DRCCommandButton("<", KeyEvent.VK_LEFT), BorderLayout.WEST);
			jpanelAux.add(new DRCCommandButton(">", KeyEvent.VK_RIGHT), BorderLayout.EAST);
			jpanelAux.add(new DRCCommandButton("^", KeyEvent.VK_UP), BorderLayout.NORTH);
			jpanelAux.add(new DRCCommandButton("v", KeyEvent.VK_DOWN), BorderLayout.SOUTH);
			jpanelAux.add(new DRCCommandButton("Home", 172), BorderLayout.CENTER);
			buttonsPanel.add(jpanelAux);
			// Line 2
			jpanelAuxBig = new JPanel();
			jpanelAuxBig.setLayout(new GridLayout(3, 1));
			jpanelAux = new JPanel();
			jpanelAux.setLayout(new GridLayout(1, 3));
			jpanelAux.add(new DRCCommandButton("|<", 177));
			jpanelAux.add(new DRCCommandButton("|| >", 179));
			jpanelAux.add(new DRCCommandButton(">|", 191));
			jpanelAuxBig.add(jpanelAux);
			jpanelAux = new JPanel();
			jpanelAux.setLayout(new GridLayout(1, 3));
			jpanelAux.add(new DRCCommandButton("Stop", 178));
			jpanelAux.add(new DRCCommandButton("Repeat", 192));
			jpanelAux.add(new DRCCommandButton("Shuffle", 220));
			jpanelAuxBig.add(jpanelAux);
			jpanelAux = new JPanel();
			jpanelAux.setLayout(new GridLayout(1, 2));
			jpanelAux.add(new DRCCommandButton("VolDown", 174));
			jpanelAux.add(new DRCCommandButton("VolUp", 175));
			jpanelAuxBig.add(jpanelAux);
			buttonsPanel.add(jpanelAuxBig);
		}
		return buttonsPanel;
	}

	/**
	 * A button that sends a fixed code over the shared connection on each click, the same path
	 * that key releases use.
	 */
	private class DRCCommandButton extends JButton {

		private static final long serialVersionUID = -866466975104849556L;

		int command = 0;

		public DRCCommandButton(String name, final int drcCommand) {
			super(name);
			this.command = drcCommand;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					drcConnection.sendDRCCode(DRCCommandButton.this.command);
				}
			});
		}

	}

	/**
	 * This method is used to show the DRCApplet from the user command line.
	 * 
	 * @param args -
	 *            user arguments
	 */
	public static void main(String[] args) {
		// A null host, which the dialog returns on cancel, skips startup and lets main return.
		String hostN = (args.length > 0) ? args[0] : JOptionPane.showInputDialog("Please, enter the host name or IP");
		if (hostN != null) {
			DRCApplet drcApplet = new DRCApplet();
			// Port 10100 is fixed for the command-line path.
			drcApplet.init(hostN, 10100);
			drcApplet.start();
			// The main thread then waits on this literal; nothing in this file notifies it, so
			// main stays blocked while the windows run.
			String monitor = "M";
			synchronized (monitor) {
				try {
					monitor.wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
