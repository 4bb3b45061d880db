/*
 * Runs TiffyApplet and PrintBarcode end to end, each in a separate JVM started through AppletHost
 * on an Xvfb display that is started once for the whole class. Each test writes its inputs into
 * its own temp directory. It then starts the host there through host(), passing system properties
 * that name the applet call to make and the files to leave behind, and afterwards inspects those
 * files. startXvfb must run before any host() call, because host() hands the captured display name
 * to the child through DISPLAY.
 */
package com.talrarex.applets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import javaplugin.standin.AppletHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both applets run through the stand-in for the browser's Java plug-in (as bin/applet.sh runs them) on an Xvfb
 * display of their own.
 */
class AppletsTest {

	private static Process xvfb;
	private static String display;

	@TempDir
	Path dir;

	@BeforeAll
	static void startXvfb() throws Exception {
		// With -displayfd 1, Xvfb picks a free display number itself and writes it to its stdout,
		// so no fixed number is needed; -nolisten tcp keeps the display local.
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").redirectError(Redirect.DISCARD).start();
		// Blocks until Xvfb has written that one line; a number such as 99 becomes ":99".
		display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
	}

	@AfterAll
	static void stopXvfb() {
		xvfb.destroy();
	}

	@Test
	void tiffyAppletShowsTheFirstPageOfATiffZoomedIn() throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(dir.resolve("pages.tif").toFile())) {
			writer.setOutput(out);
			// Writes two pages, a wide red one and then a tall blue one, so any red pixels found
			// later prove that the first page is the one shown.
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(filled(200, 100, Color.RED), null, null), null);
			writer.writeToSequence(new IIOImage(filled(100, 200, Color.BLUE), null, null), null);
			writer.endWriteSequence();
		}
		// zoomIn is the applet method the host is asked to call, and shown.png is where the
		// window's picture is saved, relative to dir.
		host("-Dpage.call=zoomIn", "-Dhost.snapshot=shown.png", AppletHost.class.getName(), TiffyApplet.class.getName(),
				"Filename=pages.tif");

		BufferedImage shown = ImageIO.read(dir.resolve("shown.png").toFile());
		// These four values hold the bounding box of the pure red pixels; left and top start at
		// the image size and right and bottom at -1, so the first red pixel sets all four.
		int left = shown.getWidth(), top = shown.getHeight(), right = -1, bottom = -1;
		for (int x = 0; x < shown.getWidth(); x++) {
			for (int y = 0; y < shown.getHeight(); y++) {
				if ((shown.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) {
					left = Math.min(left, x);
					top = Math.min(top, y);
					right = Math.max(right, x);
					bottom = Math.max(bottom, y);
				}
			}
		}
		assertEquals("400x300", shown.getWidth() + "x" + shown.getHeight());
		// fitted to the window's width w (w/2 high), then zoomed in by 1.25 from there and cut at that width
		int width = right - left + 1;
		assertTrue(width > 350, "width " + width);
		// With a 400-pixel-wide window the fitted page is 400x200, and zoomed by 1.25 it is
		// 500x250, cut to 400 wide. The expected height is then 400/2*1.25 = 250, allowed to be
		// off by one pixel; integer division means a width of 399 gives 199*1.25 = 248.75.
		assertEquals(width / 2 * 1.25, bottom - top + 1, 1.0);
	}

	@Test
	void printBarcodePrintsTheTaskValueToTheZebraPrinter() throws Exception {
		// The readValueFromTask property gives the value the page returns to the applet; the
		// host's output records the call the applet made, which is checked below.
		String out = host("-Dzebra.folder=zebra", "-Dpage.readValueFromTask=4711-AB",
				AppletHost.class.getName(), PrintBarcode.class.getName(), "param=barcodeNo");

		assertTrue(out.contains("page: readValueFromTask('barcodeNo')"), out);
		File[] jobs = dir.resolve("zebra").toFile().listFiles();
		assertEquals(1, jobs.length);
		// Exactly one job file must be written, and its full text must match, with the task value
		// quoted inside the barcode line.
		assertEquals("\nN\nQ350,40\nB40,100,0,1A,2,1,100,B,\"4711-AB\"\nP1\n", Files.readString(jobs[0].toPath()));
	}

	@Test
	void tiffyAppletZoomsAfterThePageIsLeftAndShownAgain() throws Exception {
		ImageIO.write(filled(200, 100, Color.RED), "tiff", dir.resolve("page.tif").toFile());
		host("-Dpage.call=leaveAndReturn", "-Dhost.snapshot=shown.png", AppletHost.class.getName(),
				LeftAndShownAgain.class.getName(), "Filename=page.tif");

		// Pixel (10,10) must still show the red page after the stop, start and zoom sequence.
		assertEquals(0xFF0000, ImageIO.read(dir.resolve("shown.png").toFile()).getRGB(10, 10) & 0xFFFFFF);
	}

	/** The plug-in stops the applet when the user leaves its page and starts it again on the way back. */
	public static class LeftAndShownAgain extends TiffyApplet {
		/**
		 * The host calls this through page.call; it runs stop and start in the order the plug-in
		 * would, then zooms.
		 */
		public void leaveAndReturn() {
			stop();
			start();
			zoomIn();
		}
	}

	@Test
	void printBarcodePrintsNoLabelWithoutThePagesScriptBridge() throws Exception {
		// the JDK's own JSObject, which reaches no page
		String out = host("--add-modules=jdk.jsobject", "-Dzebra.folder=zebra", AppletHost.class.getName(),
				PrintBarcode.class.getName(), "param=barcodeNo");

		// The printer folder is never created, so no label was written.
		assertFalse(Files.exists(dir.resolve("zebra")), out);
	}

	private static BufferedImage filled(int width, int height, Color color) {
		// TYPE_INT_RGB has no alpha, so getRGB masked with 0xFFFFFF compares the plain colour;
		// dispose releases the Graphics2D.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	private String host(String... args) throws Exception {
		// The child JVM comes from the same Java home and is limited to the java.desktop module.
		// Its class path is AppletHost's code source followed by the test classes, so both the
		// host and the applets load.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--limit-modules", "java.desktop", "-cp",
				Paths.get(AppletHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
						+ Paths.get(AppletsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
		// Callers give JVM options first, then the AppletHost class, the applet class and its
		// name=value parameters.
		command.addAll(List.of(args));
		// Running in the temp dir makes relative names such as pages.tif and zebra resolve there;
		// stdout and stderr both go to host.log so that failures can show them.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("host.log").toFile());
		builder.environment().put("DISPLAY", display);
		Process process = builder.start();
		// A host still running after 60 seconds fails the test; otherwise the exit code must be 0,
		// and the log is returned for further checks.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String out = Files.readString(dir.resolve("host.log"));
		assertEquals(0, process.exitValue(), out);
		return out;
	}
}
