package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Hosts the game's MIDlet in this JVM with MicroEmulator's headless emulator, and acts as the
 * phone: presses keys, paints the screen and reads the screen's state.
 */
public class Emulator {

	/* MicroEmulator's key codes */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/* screen ids of GameScreen */
	public static final int MENU = 3, HELP = 5, OPTIONS = 6, GAME = 10, FINISH = 89, ERROR = 99;

	public static GameScreen screen;
	public static Image frame;

	/* starts the MIDlet and waits for its screen */
	public static GameScreen launch(String rms) {
		// With the system class loader, the game's classes are the ones on the test class path, so
		// their static fields can be read directly.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "unnamed.Main"});
		waitFor("the game screen", new Check() {
			public boolean ok() {
				return Main.currentMidlet != null && Display.getDisplay(Main.currentMidlet).getCurrent() instanceof GameScreen;
			}
		});
		screen = (GameScreen) Display.getDisplay(Main.currentMidlet).getCurrent();
		// 128 x 160 is the screen size every pixel check assumes.
		frame = Image.createImage(128, 160);
		return screen;
	}

	/* starts the MIDlet and waits for the flashing press-key text */
	public static GameScreen start() {
		return start("memory");
	}

	public static GameScreen start(String rms) {
		launch(rms);
		waitFor("the flashing title", new Check() {
			public boolean ok() {
				return GameScreen.isFlashing && ((Boolean) get("requestSecondLogoDisplayed")).booleanValue();
			}
		});
		return screen;
	}

	/* from the title through the sound prompt to the main menu */
	public static void toMainMenu(boolean music) {
		start();
		press(FIRE);
		// LEFT toggles the sound prompt's choice when the stored setting differs from the one
		// wanted.
		if (GameScreen.isEnabledMusic != music) {
			press(LEFT);
		}
		press(FIRE);
	}

	public static void waitForMusic(final boolean playing) {
		waitFor("the player", new Check() { public boolean ok() { return (GameScreen.playerMusic.getState() == Player.STARTED) == playing; } });
	}

	public static FrameOfScenario currentFrame() {
		return (FrameOfScenario) get("currentFrame");
	}

	public static int frameId() {
		return currentFrame().id;
	}

	/* from the main menu, a new game played to the arcade frame 070 */
	public static void toArcade() {
		select("TEXT_MENU_MAIN_START");
		// Bounded at 20 presses. At frame 4 the second choice is taken while none is selected.
		for (int i = 0; i < 20 && frameId() != 70; ++i) {
			if (frameId() == 4 && getInt("playerTextSelected") == 0) {
				press(RIGHT);
			}
			press(FIRE);
		}
	}

	/* stops an aiming pass with FIRE when the marker is at the centre, or far from it */
	public static void aim(final boolean centre) {
		waitFor("the marker", new Check() {
			public boolean ok() {
				int offset = Math.abs(getInt("arrowHudOffset"));
				// An offset of 8 or more counts as far from the centre.
				return centre ? offset == 0 : offset >= 8;
			}
		});
		press(FIRE);
	}

	public interface Check {
		boolean ok();
	}

	public static void waitFor(String what, Check check) {
		// Fails after 10 s, polling every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/* paints the screen as the phone would; a paint also lets the next key through */
	public static Image paint() {
		screen.paint(frame.getGraphics());
		return frame;
	}

	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		paint().getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/* counts the pixels of a colour in a row of the painted screen */
	public static int count(int color, int y) {
		return count(paint(), color, y);
	}

	public static int count(Image image, int color, int y) {
		int[] rgb = new int[128];
		image.getRGB(rgb, 0, 128, 0, y, 128, 1);
		int n = 0;
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] & 0xffffff) == color) {
				++n;
			}
		}
		return n;
	}

	/* presses a key and waits until the screen change, field animation or icon slide it starts is over */
	public static void press(int key) {
		paint();
		screen.keyPressed(key);
		paint();
		// The pause lets an animation set its flags before the wait below checks them. Without it,
		// the wait could pass at once.
		sleep(150);
		waitFor("animations", new Check() {
			public boolean ok() {
				// In the menu, the slide is over only when the selection has reached its
				// destination and the offset is 0.
				return !GameScreen.isAnimationFieldResizeInProgress && !GameScreen.isSleeping
						&& (getInt("currentScreen") != MENU || getInt("itemSelected") == getInt("itemDest") && getInt("itemOffset") == 0);
			}
		});
		paint();
	}

	/* moves right through the icon menu to the item with this label and selects it */
	public static void select(String label) {
		// At most six moves right. Labels compare by array identity.
		for (int i = 0; i < 6 && label(label) != ((int[][]) get("itemsNonWrap"))[getInt("itemSelected")]; ++i) {
			press(RIGHT);
		}
		press(FIRE);
	}

	public static int[] label(String name) {
		return (int[]) get(name);
	}

	public static Object get(String name) {
		return get(screen, name);
	}

	public static int getInt(String name) {
		return ((Integer) get(name)).intValue();
	}

	/* a field of a screen, which may be one of another class loader */
	public static Object get(Object target, String name) {
		try {
			// Looks the field up on the target's own class, so a screen from another class loader
			// works too.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Object call(Object target, String method, Class type, Object arg) throws Exception {
		// A null type means a method without parameters.
		Method m = type == null ? target.getClass().getDeclaredMethod(method) : target.getClass().getDeclaredMethod(method, new Class[] {type});
		m.setAccessible(true);
		return m.invoke(target, type == null ? new Object[0] : new Object[] {arg});
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end, which stops the copy.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/* records as DataOutputStream.writeUTF writes them, the form of the game's .JUTF files */
	public static byte[] records(String[] lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < lines.length; ++i) {
			out.writeUTF(lines[i]);
		}
		return bytes.toByteArray();
	}

	/**
	 * A new game screen whose classes are loaded anew, so that it reads the resource given here
	 * (null: missing) in place of the shipped one. The MIDP classes and Main stay shared.
	 */
	public static Object screenWith(final String resource, final byte[] data) throws Exception {
		ClassLoader loader = new ClassLoader(Emulator.class.getClassLoader()) {
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only GameScreen and its nested classes, which share the name prefix, are defined
				// anew. Everything else comes from the parent, so MIDP and Main stay shared.
				if (!name.startsWith("unnamed.GameScreen")) {
					return super.loadClass(name, resolve);
				}
				Class c = findLoadedClass(name);
				if (c == null) {
					try {
						byte[] code = readAll(getParent().getResourceAsStream(name.replace('.', '/') + ".class"));
						c = defineClass(name, code, 0, code.length);
					} catch (IOException ex) {
						throw new ClassNotFoundException(name, ex);
					}
				}
				return c;
			}

			public InputStream getResourceAsStream(String name) {
				if (name.equals(resource)) {
					// The name must equal the requested one exactly. Null data makes the resource
					// missing.
					return data == null ? null : new ByteArrayInputStream(data);
				}
				return super.getResourceAsStream(name);
			}
		};
		// The constructor runs inside the new loader, so it reads the replaced resource.
		return loader.loadClass("unnamed.GameScreen").newInstance();
	}

	public static void set(String name, Object value) {
		try {
			// Uses the shared GameScreen class, so this works only on the screen that launch
			// found.
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(screen, value);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
