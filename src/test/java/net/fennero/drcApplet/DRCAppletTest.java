/*
 * Runs DRCApplet end to end against a ServerSocket on a free port that acts as the device. The
 * test accepts the applet's connection, writes XML to it, and reads the DRC codes the applet sends
 * as lines. It then polls the pane or the output area until the expected text shows up. Each test
 * builds its own applet, and tearDown stops it and frees every frame and socket.
 */
package net.fennero.drcApplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The applet as the desktop program and an applet host start it, against a device played by the
 * test on a server socket of its own.
 */
public class DRCAppletTest {

	private ServerSocket device = null;

	private Socket deviceSocket = null;

	/**
	 * The applet's codes, one decimal number per line.
	 */
	private BufferedReader codes = null;

	private DRCApplet drcApplet = null;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which start() passes to the applet.
		device = new ServerSocket(0);
	}

	@After
	public void tearDown() throws IOException {
		// The applet is stopped before its frames and the sockets are closed. Frame.getFrames()
		// also catches the output windows that a test opens.
		if (drcApplet != null) {
			drcApplet.stop();
		}
		for (Frame frame : Frame.getFrames()) {
			frame.dispose();
		}
		if (deviceSocket != null) {
			deviceSocket.close();
		}
		device.close();
	}

	/**
	 * Starts the applet as main() does; with a null host no frame is built.
	 */
	private void start(String hostName) throws IOException {
		drcApplet = new DRCApplet();
		drcApplet.init(hostName, device.getLocalPort());
		drcApplet.start();
		// The connection is accepted only after start(), and accept() blocks until the applet's
		// connection arrives.
		accept();
	}

	private void accept() throws IOException {
		deviceSocket = device.accept();
		// Without this timeout, a code that never arrives would hang readLine() instead of failing
		// after five seconds.
		deviceSocket.setSoTimeout(5000);
		codes = new BufferedReader(new InputStreamReader(deviceSocket.getInputStream(), "UTF-8"));
	}

	private void send(String xml) throws IOException {
		deviceSocket.getOutputStream().write(xml.getBytes("UTF-8"));
		deviceSocket.getOutputStream().flush();
	}

	/**
	 * The component whose name, or whose button text, is the one given.
	 */
	private static Component find(Container container, String nameOrText) {
		// Depth-first search that returns the first match in component order, checking a component
		// before its children.
		for (Component component : container.getComponents()) {
			if (nameOrText.equals(component.getName()) || (component instanceof AbstractButton
					&& nameOrText.equals(((AbstractButton) component).getText()))) {
				return component;
			}
			if (component instanceof Container) {
				Component found = find((Container) component, nameOrText);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private JEditorPane pane() {
		return (JEditorPane) find(drcApplet, "pane");
	}

	/**
	 * Reads on the event thread, where the pane's page is replaced in one go.
	 */
	private static String waitForText(final JTextComponent component, String expected) throws Exception {
		final String[] text = new String[1];
		// Up to 100 polls 50 ms apart, about five seconds. The assertion below then reports the
		// last text read if it never matched.
		for (int i = 0; i < 100 && (text[0] == null || !text[0].contains(expected)); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					text[0] = component.getText();
				}
			});
		}
		assertTrue(text[0], text[0].contains(expected));
		return text[0];
	}

	private static AppletStub pageStub(final String drcPort) throws MalformedURLException {
		final URL documentBase = new URL("http://localhost/");
		return new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return documentBase;
			}

			public URL getCodeBase() {
				return documentBase;
			}

			public String getParameter(String name) {
				// With a null drcPort the page has no drcPort parameter at all.
				return name.equals("drcPort") ? drcPort : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		};
	}

	@Test
	public void screensShowAsTheLatestViewARuleAndTheLatestStatus() throws Exception {
		start(null);
		send("<drc><view id=\"2\" screenId=\"b1\"><text id=\"title\">Music</text>"
				+ "<text id=\"line0\">Albums</text></view>");
		// A page with only the browse view has no rule.
		assertFalse(waitForText(pane(), "Albums").contains("<hr"));
		send("<update id=\"2\"><text id=\"line0\">Artists</text></update>"
				+ "<view id=\"4\" screenId=\"s1\"><value id=\"volume\" min=\"0\" max=\"100\">40</value></view>");
		String page = waitForText(pane(), "volume");
		assertTrue(page.contains("Music"));
		assertFalse(page.contains("Albums"));
		// After the update, view 2 keeps its title "Music" and shows "Artists" instead of
		// "Albums". That view comes above the rule and the status view below it.
		assertTrue(page.indexOf("Artists") < page.indexOf("<hr"));
		assertTrue(page.indexOf("<hr") < page.indexOf("volume"));
	}

	@Test
	public void anUpdateOfAnUnseenViewStartsEmptyAndMissingAttributesTakeTheirDefaults() throws Exception {
		start(null);
		// In an edit screen a cpos of 0 would draw a cursor, and with no flags that throws.
		send("<drc><update id=\"5\"><text id=\"line0\">plain</text><text id=\"line1\"/>"
				+ "<icon id=\"repeat\">on</icon><value id=\"track\">3</value></update>");
		// Update id 5 comes with no view before it. The page still names the screen "edit", and
		// the empty line1, the bare icon and the bare value all render.
		String page = waitForText(pane(), "track");
		assertTrue(page.contains("edit"));
		assertTrue(page.contains("plain"));
		assertFalse(page.contains("["));
	}

	@Test
	public void buttonsAndReleasedKeysSendTheirCodes() throws Exception {
		start(null);
		((AbstractButton) find(drcApplet, "Info")).doClick();
		// Info sends code 186.
		assertEquals("186", codes.readLine());
		JEditorPane pane = pane();
		// The pane is not showing, so the key goes to its listeners directly.
		for (KeyListener keyListener : pane.getKeyListeners()) {
			keyListener.keyReleased(new KeyEvent(pane, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		}
		// A released key sends its key code, which for VK_LEFT is 37.
		assertEquals("37", codes.readLine());
	}

	@Test
	public void theDRCMenuOpensAWindowThatShowsTheXMLUntilItIsClosed() throws Exception {
		start("localhost");
		JFrame jframe = (JFrame) SwingUtilities.getWindowAncestor(drcApplet);
		assertEquals("DMP in localhost", jframe.getTitle());
		((JMenuItem) jframe.getJMenuBar().getComponent(0)).doClick();
		JFrame output = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().equals("DRC output localhost")) {
				output = (JFrame) frame;
			}
		}
		JTextArea area = (JTextArea) ((JScrollPane) output.getContentPane().getComponent(0)).getViewport().getView();
		send("<drc><view id=\"8\" screenId=\"first\"></view>");
		waitForText(area, "<view id=\"8\" screenId=\"first\"></view>");
		output.dispose();
		// The WINDOW_CLOSED event that detaches the area is queued by dispose().
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		send("<view id=\"8\" screenId=\"second\"></view>");
		waitForText(pane(), "second");
		// After the window is closed, XML still reaches the pane but is no longer appended to the
		// area.
		assertFalse(area.getText().contains("second"));
	}

	@Test
	public void stopClosesTheConnection() throws Exception {
		start(null);
		drcApplet.stop();
		// A null from readLine() means the device saw the end of the stream, so stop() closed the
		// socket.
		assertNull(codes.readLine());
	}

	@Test
	public void aDeviceThatIsNotThereLeavesThePaneEmptyAndNothingThrows() throws Exception {
		int port = device.getLocalPort();
		// With the server socket closed, the applet's connect fails, and the Info click afterwards
		// must not throw either.
		device.close();
		drcApplet = new DRCApplet();
		drcApplet.init(null, port);
		drcApplet.start();
		((AbstractButton) find(drcApplet, "Info")).doClick();
		assertFalse(pane().getText().contains("<table"));
	}

	@Test
	public void theAppletTakesItsHostFromThePageAndItsPortFromDrcPort() throws Exception {
		drcApplet = new DRCApplet();
		// The host comes from the page's document base, localhost, and the port comes from the
		// drcPort parameter.
		drcApplet.setStub(pageStub(Integer.toString(device.getLocalPort())));
		drcApplet.init();
		drcApplet.start();
		accept();
		((AbstractButton) find(drcApplet, "Home")).doClick();
		// Home sends code 172.
		assertEquals("172", codes.readLine());
	}

	@Test(expected = NumberFormatException.class)
	public void anAppletWithoutDrcPortDoesNotInit() throws Exception {
		DRCApplet applet = new DRCApplet();
		applet.setStub(pageStub(null));
		// init() is expected to throw NumberFormatException when drcPort is missing.
		applet.init();
	}
}
