/*
 * Example of the applet host's part, for the JDKs that no longer run applets: it starts DRCApplet
 * the way a browser would, from a page at http://HOST/ with the parameter drcPort=PORT.
 *
 *   java -cp target/classes examples/AppletHost.java HOST PORT
 *
 * Closing the window stops the applet, which disconnects from the device.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

import net.fennero.drcApplet.DRCApplet;

public class AppletHost {

	public static void main(final String[] args) throws Exception {
		final URL documentBase = new URL("http://" + args[0] + "/");
		final DRCApplet drcApplet = new DRCApplet();
		drcApplet.setStub(new AppletStub() {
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
				return name.equals("drcPort") ? args[1] : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		drcApplet.init();
		JFrame jframe = new JFrame("DRCApplet on http://" + args[0] + "/");
		jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		jframe.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				drcApplet.stop();
			}
		});
		// The size that a page's applet tag would give.
		drcApplet.setPreferredSize(new Dimension(600, 400));
		jframe.getContentPane().add(drcApplet);
		jframe.pack();
		jframe.setVisible(true);
		drcApplet.start();
	}
}
