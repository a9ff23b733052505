import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Shared test harness: boots the MicroEmulator device in-process without a window (as
 * org.microemu.app.Headless does, with an in-memory record store), creates GameMidlet in a MIDlet
 * context WITHOUT startApp (so the game thread never runs), and drives GameCanvas.frame/draw itself:
 * 50 ms per frame, each frame drawn on a 176x220 mutable image. Test classes use
 * {@code @RunWith(GameHarness.Fresh.class)} so that every test starts with fresh game statics.
 */
public class GameHarness {
	/**
	 * Every frame is drawn on this 176x220 image, so the draw code runs in each test.
	 */
	static Image screen;

	/**
	 * Runs each test method in a class loader of its own that loads the default-package classes (the
	 * game, the test class and this harness) anew, so each test begins as a first start of the game.
	 * The emulator (org.microemu, javax.microedition) is shared: it boots once per JVM.
	 */
	public static class Fresh extends BlockJUnit4ClassRunner {
		/**
		 * Set on the runner built inside the per-test loader. That runner runs the method directly
		 * instead of reloading again.
		 */
		private final boolean inner;

		public Fresh(Class c) throws InitializationError {
			this(c, false);
		}

		Fresh(Class c, boolean inner) throws InitializationError {
			super(c);
			this.inner = inner;
		}

		protected Statement methodBlock(final FrameworkMethod method) {
			if (inner) {
				return super.methodBlock(method);
			}
			return new Statement() {
				public void evaluate() throws Throwable {
					// The game classes and the test classes are found through their own code
					// sources, which may be different directories.
					URL[] urls = { GameState.class.getProtectionDomain().getCodeSource().getLocation(),
							GameHarness.class.getProtectionDomain().getCodeSource().getLocation() };
					ClassLoader loader = new URLClassLoader(urls, GameHarness.class.getClassLoader()) {
						protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
							// Classes with a package (emulator, JUnit, JDK) go to the parent
							// loader, so they are shared. Default-package classes are defined
							// again here, child first.
							if (name.indexOf('.') >= 0) {
								return super.loadClass(name, resolve);
							}
							// A class can be defined only once per loader, so one already defined
							// is reused.
							Class c = findLoadedClass(name);
							return c != null ? c : findClass(name);
						}
					};
					// A runner for the reloaded test class, marked inner so it does not reload
					// once more.
					Fresh wasAirborne = new Fresh(loader.loadClass(getTestClass().getName()), true);
					try {
						// The reloaded class has FrameworkMethod objects of its own, so the method
						// is matched by name. @Test methods take no arguments, so names are
						// unique.
						for (Object m : wasAirborne.getTestClass().getAnnotatedMethods(Test.class)) {
							if (((FrameworkMethod) m).getName().equals(method.getName())) {
								wasAirborne.methodBlock((FrameworkMethod) m).evaluate();
							}
						}
					} finally {
						// Lets this test's classes go: the emulator keeps its MIDlets (and players) until destroyed.
						MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
						MIDletBridge.setCurrentMIDlet(null);
					}
				}
			};
		}
	}

	/** Starts the game from the start: a new GameMidlet, saved data wiped (a first start), GameCanvas.start() (state 2 next frame). */
	static void boot() {
		try {
			// The emulator is booted only once per JVM. Later boots skip this part and reuse it.
			if (MIDletBridge.getMicroEmulator() == null) {
				Field f = Headless.class.getDeclaredField("emulator");
				f.setAccessible(true);
				Common emulator = (Common) f.get(new Headless());
				// "--rms memory" keeps the record store in memory rather than on disk.
				emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
						new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
				f = Common.class.getDeclaredField("jad");
				f.setAccessible(true);
				// A relative path: the tests must run from the directory that holds
				// GameMidlet.jad. The jad supplies the MIDlet properties, such as MIDlet-Version.
				FileInputStream in = new FileInputStream("GameMidlet.jad");
				((Manifest) f.get(emulator)).read(in);
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// What Common.startMidlet does, minus startApp.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		new GameMidlet();
		MIDletBridge.setThreadMIDletContext(null);
		MIDletBridge.setCurrentMIDlet(GameMidlet.instance);
		screen = Image.createImage(176, 220);
		// A fixed seed makes anything the game draws from random repeat the same way in every run.
		GameState.random.setSeed(1);
		freshSave();
		GameCanvas.start();
	}

	/** Wipes the record store and saveData, then loads it as on a first start (the defaults). */
	static void freshSave() {
		try {
			// Fails when no store exists yet, as on the first boot; that failure is ignored.
			RecordStore.deleteRecordStore("profile");
		} catch (Exception e) {
		}
		Arrays.fill(GameState.saveData, (byte) 0);
		GameState.loadSaveData();
	}

	static void frame(int pressed, int held) {
		GameCanvas.frame(pressed, held, 50);
		GameCanvas.draw(screen.getGraphics());
	}

	/** n frames with no key. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame(0, 0);
		}
	}

	/** n frames that also take 50 ms of wall time each, for the code that waits on System.currentTimeMillis(). */
	static void realFrames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			long t = System.currentTimeMillis();
			frame(0, 0);
			// Tops each frame up to 50 ms of wall time. A frame that already took 50 ms or more
			// still sleeps 1 ms.
			Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - t)));
		}
	}

	/** The keys pressed in one frame and held in n frames, then one frame released. */
	static void hold(int bits, int n) {
		// n frames in all with the keys held, the first of them also pressed. n = 1 gives a press
		// frame and a release frame.
		frame(bits, bits);
		for (int i = 1; i < n; i++) {
			frame(0, bits);
		}
		frame(0, 0);
	}

	/** One frame with the keys pressed (and held), then one frame released. */
	static void press(int bits) {
		hold(bits, 1);
	}

	/** Runs frames until GameState.currentState == state (none if it is already); fails after maxFrames. Returns the frames run. */
	static int untilState(int state, int maxFrames) {
		int i = 0;
		for (; GameState.currentState != state; i++) {
			// With maxFrames 0, the wait fails unless the state is already reached.
			if (i == maxFrames) {
				Assert.fail("state " + state + " not reached in " + maxFrames + " frames; state is " + GameState.currentState);
			}
			frame(0, 0);
		}
		return i;
	}

	/** boot(), then splash (2) -> loader (3) -> sound prompt (32, left soft key: yes) -> title (4, fire) -> main menu (5). */
	static void toMainMenu() {
		boot();
		untilState(2, 5);
		untilState(32, 400);
		press(0x2000);
		untilState(4, 100);
		frames(5);
		press(0x40000);
		untilState(5, 100);
	}
}
