package net.fennero.drcApplet;

import java.io.InputStream;

/**
 * The link to the DMP: it carries the DRC codes to the device and brings back the XML in which
 * the device sends its screens.
 */
public interface DRCConnection {

	/**
	 * Opens the link. A failure is reported, not thrown.
	 */
	public void connect();

	public void disconnect();

	public void sendDRCCode(int code);

	/**
	 * The XML sent by the device, for DRCAppletSAX_XMLHandler to parse; null while not connected.
	 */
	public InputStream getInputStream();
}
