package net.fennero.drcApplet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;

/**
 * DRC connection over a TCP socket. Each DRC code goes out in decimal followed by a newline, and
 * what the device sends is read through getInputStream(), which also appends it to the text area
 * while one is set.
 */
public class DRCTCPConnection implements DRCConnection {

	private String host = null;

	private int port = -1;

	private volatile JTextArea textArea = null;

	private volatile Socket socket = null;

	private volatile InputStream inputStream = null;

	private volatile PrintStream outputStream = null;

	public DRCTCPConnection(String hostName, int portNumber) {
		this(hostName, portNumber, null);
	}

	public DRCTCPConnection(String hostName, int portNumber, JTextArea jTextArea) {
		host = hostName;
		port = portNumber;
		textArea = jTextArea;
	}

	public void connect() {
		try {
			socket = new Socket(host, port);
			outputStream = new PrintStream(socket.getOutputStream(), true);
			inputStream = new FilterInputStream(socket.getInputStream()) {
				public int read() throws IOException {
					int character = super.read();
					if (character >= 0) {
						appendToTextArea(new byte[] { (byte) character }, 0, 1);
					}
					return character;
				}

				public int read(byte[] buffer, int offset, int length) throws IOException {
					int count = super.read(buffer, offset, length);
					if (count > 0) {
						appendToTextArea(buffer, offset, count);
					}
					return count;
				}
			};
		} catch (IOException e) {
			// The window stays empty, and the codes of the buttons go nowhere.
			System.err.println("Cannot connect to " + host + ":" + port + ": " + e);
		}
	}

	public void disconnect() {
		Socket socketAux = socket;
		socket = null;
		inputStream = null;
		outputStream = null;
		if (socketAux != null) {
			try {
				socketAux.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendDRCCode(int code) {
		PrintStream outputAux = outputStream;
		if (outputAux != null) {
			// The stream flushes at the newline.
			outputAux.print(code + "\n");
		}
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	/**
	 * With null the text area is detached, and nothing more is appended.
	 */
	public void setTextArea(JTextArea jTextArea) {
		textArea = jTextArea;
	}

	private void appendToTextArea(byte[] buffer, int offset, int count) {
		JTextArea textAreaAux = textArea;
		if (textAreaAux != null) {
			textAreaAux.append(new String(buffer, offset, count, StandardCharsets.UTF_8));
		}
	}
}
