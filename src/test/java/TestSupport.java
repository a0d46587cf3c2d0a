import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.Injected;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

import com.nokia.mid.ui.DirectUtils;

/**
 * Starts MicroEmulator's headless device in the test class's JVM (Surefire gives each class its
 * own), and builds the screens and stages that the tests draw on and play.
 */
class TestSupport {

	static final String[] device = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320"};

	/** The device alone: MicroEmulator's launcher runs, the game does not. */
	static void device() {
		Headless.main(device);
	}

	/** The game, started as MicroEmulator starts a MIDlet. */
	static void startMidlet() {
		String[] args = new String[device.length + 1];
		System.arraycopy(device, 0, args, 0, device.length);
		args[device.length] = "cMIDlet";
		Headless.main(args);
	}

	/** Loads a class as MicroEmulator loads a MIDlet's classes, with its resource calls rewritten. */
	static Class midletClass(String name) throws Exception {
		MIDletClassLoader loader = new MIDletClassLoader(TestSupport.class.getClassLoader());
		loader.addClassURL(name);
		loader.addClassURL("TestSupport");
		loader.disableClassPreporcessing(Injected.class);
		MIDletResourceLoader.classLoader = loader;
		return loader.loadClass(name);
	}

	/** A mutable image filled with color that the game's Graphics draws on. */
	static Image screen(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		Game.graphics = g;
		Game.directGraphics = DirectUtils.getDirectGraphics(g);
		return image;
	}

	/** An image whose pixel (x, y) is coloured x << 16 | y << 8 | 1: a copy of it tells where it came from. */
	static Image coordinates(int width, int height) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = 0xFF000000 | x << 16 | y << 8 | 1;
			}
		}
		return Image.createRGBImage(pixels, width, height, false);
	}

	static int source(int x, int y) {
		return x << 16 | y << 8 | 1;
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/**
	 * Loads the game's resources once, then plays a stage of the given size in tiles whose
	 * records are {kind, level, sprite, state, x, y}, through Game.startStage.
	 */
	static void stage(int width, int height, int[][] records) throws Exception {
		if (Game.level == null) {
			Game.loadResources();
		}
		byte[] data = new byte[4 + records.length * 19];
		Actor.writeShort(data, 0, width);
		Actor.writeShort(data, 2, height);
		for (int i = 0; i < records.length; i++) {
			int off = 4 + i * 19;
			for (int b = 0; b < 4; b++) {
				data[off + b] = (byte) records[i][b];
			}
			Actor.writeShort(data, off + 7, records[i][4]);
			Actor.writeShort(data, off + 9, records[i][5]);
		}
		Game.stageData[0] = data;
		Game.stageLength[0] = data.length;
		Game.startStage(0);
	}
}
