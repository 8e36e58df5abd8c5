/*
 * Stand-in for the DMP, the network media player that DRCApplet remote-controls; it is not the
 * device's software. Run it as a single-file program:
 *
 *   java stubs/DMPDevice.java [port] screens1.xml [screens2.xml ...]
 *
 * It listens on port 10100 (or the port given) and serves one connection at a time. On each
 * connection it writes "<drc>" and the first file's XML, then prints each line that it reads as the
 * DRC code received and answers each one with the next file, while there is one.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DMPDevice {

	public static void main(String[] args) throws Exception {
		int port = 10100;
		int first = 0;
		if (args.length > 0 && args[0].matches("[0-9]+")) {
			port = Integer.parseInt(args[0]);
			first = 1;
		}
		if (args.length <= first) {
			System.err.println("Usage: java stubs/DMPDevice.java [port] screens1.xml [screens2.xml ...]");
			System.exit(1);
		}
		try (ServerSocket serverSocket = new ServerSocket(port)) {
			System.out.println("DMP stand-in listening on port " + port);
			while (true) {
				try (Socket socket = serverSocket.accept()) {
					System.out.println("Connection from " + socket.getRemoteSocketAddress());
					OutputStream output = socket.getOutputStream();
					output.write("<drc>".getBytes(StandardCharsets.UTF_8));
					int next = first;
					output.write(Files.readAllBytes(Paths.get(args[next++])));
					output.flush();
					BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(),
							StandardCharsets.UTF_8));
					String line;
					while ((line = input.readLine()) != null) {
						System.out.println("DRC code received: " + line);
						if (next < args.length) {
							output.write(Files.readAllBytes(Paths.get(args[next++])));
							output.flush();
						}
					}
				} catch (Exception e) {
					System.out.println("Connection error: " + e);
				}
				System.out.println("Connection closed");
			}
		}
	}
}
