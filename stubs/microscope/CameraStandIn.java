/*
 * Stand-in for the microscope's camera, a device that can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the path the live visor polls with a PNG image. Each answer is a new
 * frame, its colour stepping on, so polling shows a live picture.
 *
 * Alone: java stubs/microscope/CameraStandIn.java [port]   (prints the URL for the app's
 * setting -Dmicroscope.snapshot.url)
 */
package microscope;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class CameraStandIn {
	public static final String PATH = "/SkyEye/image.snapshot";
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;

	private final HttpServer server;
	private int frames;

	/** Starts serving on the port given, or on a free one for 0. */
	public CameraStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			byte[] png = frame();
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** How many frames have been served. */
	public synchronized int frames() {
		return frames;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized byte[] frame() throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x206020 + (frames % 64) * 0x020002;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		frames++;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		CameraStandIn camera = new CameraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(camera.url());
	}
}
