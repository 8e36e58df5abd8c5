package net.fennero.drcApplet;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the XML that the device sends on the connection, one document with the root "drc" whose
 * children arrive over time. Each "view" starts a new screen and each "update" builds on the last
 * screen of its view; the "text", "icon" and "value" elements inside them fill the screen, and
 * the closing tag hands it to the applet.
 */
public class DRCAppletSAX_XMLHandler extends DefaultHandler {

	private DRCConnection drcConnection = null;

	private DRCApplet drcApplet = null;

	private Thread parserThread = null;

	private DRCAppletEvent appletEvent = null;

	/**
	 * The id of the open text, icon or value element, whose characters are collected below.
	 */
	private String elementId = null;

	private StringBuilder characters = new StringBuilder();

	public DRCAppletSAX_XMLHandler(DRCConnection connection, DRCApplet applet) {
		drcConnection = connection;
		drcApplet = applet;
	}

	/**
	 * Parses on a thread of its own, so each screen shows as it arrives. Call it once connected.
	 */
	public void startParsing() {
		parserThread = new Thread(new Runnable() {
			public void run() {
				InputStream inputStream = drcConnection.getInputStream();
				if (inputStream == null) {
					return;
				}
				try {
					SAXParserFactory.newInstance().newSAXParser().parse(inputStream,
							DRCAppletSAX_XMLHandler.this);
				} catch (Exception e) {
					// Once disconnected the connection has no stream, and the parse that the
					// disconnection ended is no error.
					if (drcConnection.getInputStream() != null) {
						e.printStackTrace();
					}
				}
			}
		}, "DRC XML parser");
		parserThread.start();
	}

	/**
	 * Waits for the parse to end; the connection has to be disconnected first.
	 */
	public void close() {
		try {
			if (parserThread != null) {
				parserThread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		characters.setLength(0);
		elementId = attributes.getValue("id");
		if (qName.equals("view")) {
			appletEvent = new DRCAppletEvent();
			appletEvent.setId(Integer.parseInt(elementId));
			appletEvent.setScreenId(attributes.getValue("screenId"));
		} else if (qName.equals("update")) {
			DRCAppletEvent lastEvent = drcApplet.getLastEventFromView(Integer.parseInt(elementId));
			if (lastEvent == null) {
				lastEvent = new DRCAppletEvent();
				lastEvent.setId(Integer.parseInt(elementId));
			}
			appletEvent = new DRCAppletEvent(lastEvent);
		} else if (qName.equals("text")) {
			appletEvent.newText(elementId, attributes.getValue("flags"),
					getInt(attributes, "cpos", -1));
		} else if (qName.equals("icon")) {
			appletEvent.newIcon(elementId, attributes.getValue("text"));
		} else if (qName.equals("value")) {
			appletEvent.newValue(elementId, getInt(attributes, "min", Integer.MIN_VALUE),
					getInt(attributes, "max", Integer.MAX_VALUE));
		}
	}

	public void characters(char[] ch, int start, int length) {
		characters.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("view") || qName.equals("update")) {
			drcApplet.processDRCAppletEvent(appletEvent);
		} else if (qName.equals("text")) {
			appletEvent.getScreenText(elementId).setValue(characters.toString());
		} else if (qName.equals("icon")) {
			appletEvent.getScreenIcon(elementId).setValue(characters.toString());
		} else if (qName.equals("value")) {
			appletEvent.getScreenValue(elementId).setValue(Integer.parseInt(characters.toString().trim()));
		}
	}

	private int getInt(Attributes attributes, String name, int missing) {
		String value = attributes.getValue(name);
		return (value != null) ? Integer.parseInt(value) : missing;
	}
}
