/*
 * Stand-in for the PC-side service that the controller app talks to; not the real PC program. Run it as
 *   java stubs/PcHost.java IMAGE...
 * It listens on all local addresses on the app's three ports and takes the phone again after each disconnect:
 * it prints each touch record (port 32469) and each accelerometer record (port 32471) that the phone sends, and
 * on port 33779 sends the images named, PNG or JPEG, in turn as screen frames, one a second, landscape (1) when
 * an image is wider than high, else portrait (0). All integers and doubles are little-endian.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PcHost {

	interface Session {
		void run(Socket phone) throws IOException, InterruptedException;
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.err.println("usage: java stubs/PcHost.java IMAGE...");
			System.exit(2);
		}
		List<byte[]> frames = new ArrayList<byte[]>();
		for (String path : args) {
			byte[] encoded = Files.readAllBytes(new File(path).toPath());
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(encoded));
			if (image == null)
				throw new IOException(path + " is not an image");
			ByteBuffer frame = ByteBuffer.allocate(8 + encoded.length).order(ByteOrder.LITTLE_ENDIAN);
			frame.putInt(encoded.length).putInt(image.getWidth() > image.getHeight() ? 1 : 0).put(encoded);
			frames.add(frame.array());
		}
		serve(32469, PcHost::readTouches);
		serve(32471, PcHost::readSensors);
		serve(33779, phone -> sendFrames(phone, frames));
	}

	static void serve(int port, Session session) throws IOException {
		ServerSocket server = new ServerSocket(port);
		System.out.println("listening on port " + port);
		new Thread(() -> {
			while (true) {
				try (Socket phone = server.accept()) {
					System.out.println(port + ": phone connected from " + phone.getInetAddress().getHostAddress());
					session.run(phone);
				} catch (IOException | InterruptedException e) {
					System.out.println(port + ": " + e);
				}
				System.out.println(port + ": phone gone");
			}
		}).start();
	}

	// records of ints: cmd, byte length of the parameters, the parameters
	static void readTouches(Socket phone) throws IOException {
		DataInputStream in = new DataInputStream(phone.getInputStream());
		byte[] head = new byte[8];
		while (in.read(head, 0, 1) == 1) {
			in.readFully(head, 1, 7);
			ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			int cmd = header.getInt();
			int[] parameters = new int[header.getInt() / 4];
			byte[] body = new byte[parameters.length * 4];
			in.readFully(body);
			ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(parameters);
			String name = cmd == 0 ? "CONFIG rotation, width, height" : cmd == 1 ? "MULTI rotation, count, action, points" : "cmd " + cmd;
			System.out.println("touch: " + name + " " + Arrays.toString(parameters));
		}
	}

	// 32-byte records: long sensor type, doubles x, y, z
	static void readSensors(Socket phone) throws IOException {
		DataInputStream in = new DataInputStream(phone.getInputStream());
		byte[] record = new byte[32];
		while (in.read(record, 0, 1) == 1) {
			in.readFully(record, 1, 31);
			ByteBuffer data = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
			System.out.println("sensor " + data.getLong() + ": " + data.getDouble() + ", " + data.getDouble() + ", " + data.getDouble());
		}
	}

	// frames of int length, int orientation, then the encoded image
	static void sendFrames(Socket phone, List<byte[]> frames) throws IOException, InterruptedException {
		DataOutputStream out = new DataOutputStream(phone.getOutputStream());
		for (int i = 0; ; i = (i + 1) % frames.size()) {
			out.write(frames.get(i));
			out.flush();
			System.out.println("screen: sent frame " + (i + 1) + " of " + frames.size());
			Thread.sleep(1000);
		}
	}
}
