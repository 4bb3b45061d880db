// Stand-in for the browser's Java plug-in: it does the host's part for one applet (TiffyApplet, PrintBarcode).
package javaplugin.standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import netscape.javascript.JSObject;

/**
 * Runs an applet as the plug-in does for an {@code <applet>} tag: {@code AppletHost <applet class> [name=value ...]}
 * creates the applet, gives it a stub with those parameters ({@code width} and {@code height} size the window,
 * 400x300 by default), the document base (system property {@code host.documentBase}, else the current folder) and
 * this page as its context, puts it in a window, calls init and start. Then it does what the page and the user
 * would: presses the applet's first button if it has one, calls the public no-argument method that
 * {@code page.call} names (e.g. zoomIn), writes what the window shows to the PNG file {@code host.snapshot}, waits
 * {@code host.seconds}, and calls stop and destroy. The page's script {@code readValueFromTask('...')}, reached
 * through {@link JSObject}, answers the value {@code page.readValueFromTask}. Run it without the module
 * jdk.jsobject (e.g. {@code --limit-modules java.desktop}) so that the stand-in JSObject is the one loaded.
 */
public class AppletHost extends JSObject implements AppletContext, AppletStub {

	private final Applet applet;
	private final Map<String, String> parameters;
	private final URL documentBase;
	private final Map<String, InputStream> streams = new HashMap<>();
	private boolean active;

	AppletHost(Applet applet, Map<String, String> parameters, URL documentBase) {
		this.applet = applet;
		this.parameters = parameters;
		this.documentBase = documentBase;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		URL documentBase = new URL(System.getProperty("host.documentBase", new File("").toURI().toString()));
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		AppletHost host = new AppletHost(applet, parameters, documentBase);
		applet.setStub(host);
		Frame frame = new Frame(args[0]);
		applet.setPreferredSize(new Dimension(Integer.parseInt(parameters.getOrDefault("width", "400")),
				Integer.parseInt(parameters.getOrDefault("height", "300"))));
		frame.add(applet);
		applet.init();
		frame.pack();
		frame.setVisible(true);
		host.active = true;
		applet.start();
		Robot robot = new Robot();
		settle(robot);
		AbstractButton button = findButton(applet);
		if (button != null) {
			EventQueue.invokeAndWait(button::doClick);
		}
		String call = System.getProperty("page.call");
		if (call != null) {
			applet.getClass().getMethod(call).invoke(applet);
			settle(robot);
		}
		String snapshot = System.getProperty("host.snapshot");
		if (snapshot != null) {
			ImageIO.write(robot.createScreenCapture(new Rectangle(applet.getLocationOnScreen(), applet.getSize())),
					"png", new File(snapshot));
		}
		Thread.sleep(1000L * Integer.getInteger("host.seconds", 0));
		host.active = false;
		applet.stop();
		applet.destroy();
		frame.dispose();
		System.exit(0);
	}

	private static void settle(Robot robot) {
		robot.waitForIdle();
		robot.delay(500);
		robot.waitForIdle();
	}

	private static AbstractButton findButton(Component component) {
		if (component instanceof AbstractButton) {
			return (AbstractButton) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				AbstractButton button = findButton(child);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	// the page's script, as PrintBarcode calls it through JSObject

	@Override
	public Object eval(String script) {
		System.out.println("page: " + script);
		if (!script.startsWith("readValueFromTask(")) {
			throw new IllegalArgumentException("The page has no script " + script);
		}
		return System.getProperty("page.readValueFromTask", "");
	}

	// AppletStub

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public URL getDocumentBase() {
		return documentBase;
	}

	@Override
	public URL getCodeBase() {
		return applet.getClass().getProtectionDomain().getCodeSource().getLocation();
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext: a page that holds this one applet

	@Override
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	@Override
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String name) {
		return name.equals(parameters.get("name")) ? applet : null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singleton(applet));
	}

	@Override
	public void showDocument(URL url) {
		System.out.println("page: show " + url);
	}

	@Override
	public void showDocument(URL url, String target) {
		System.out.println("page: show " + url + " in " + target);
	}

	@Override
	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	@Override
	public InputStream getStream(String key) {
		return streams.get(key);
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
