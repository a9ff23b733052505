import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen 176x220 Canvas and the game thread: each frame takes the keys, changes the state
 * that GameEngine.setStage asked for, updates the state and draws it through
 * GameScreenRouter.handleEvent, and draws the dialog box while one is open.
 */
final class GameCanvas extends Canvas implements Runnable {
	static boolean running = true;
	/** Key bits pressed since the last frame, and held now. */
	private int pressed, held;

	GameCanvas() {
		setFullScreenMode(true);
	}

	public void run() {
		start();
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// This uses the same monitor as paint and hideNotify, so a frame never runs while the
			// screen draws.
			synchronized (this) {
				frame(pressed, held, now - last);
				pressed = 0;
			}
			last = now;
			repaint();
			// This waits for paint, so the next frame starts only after this one is on screen.
			serviceRepaints();
			try {
				// Frames aim at 50 ms, which is 20 a second. A slow frame still sleeps 1 ms.
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	/** Loads the resource index and the saved data, and asks for the first state, the splash. */
	static void start() {
		try {
			// A missing resource makes in null. The exception is swallowed, resourceIndex stays
			// null, and the game still starts.
			InputStream in = GameCanvas.class.getResourceAsStream("/INDEX");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;) {
				out.write(b);
			}
			GameState.resourceIndex = out.toByteArray();
		} catch (Exception e) {
		}
		GameState.loadSaveData();
		GameEngine.setStage(2);
	}

	/** One frame: the keys pressed since the last frame and held now, the state change, the update. */
	static void frame(int pressed, int held, long delta) {
		GameState.keysPressed = pressed;
		GameState.keysHeld = held;
		GameState.frameCounter++;
		GameState.frameDelta = delta;
		GameState.stateTimer += GameState.frameDelta;
		if (GameState.stageChanged) {
			GameState.stageChanged = false;
			// The old state ends (event 3) before the switch. The new state then starts (event 0)
			// with its timer at 0.
			GameScreenRouter.handleEvent(3);
			GameState.previousState = GameState.currentState;
			GameState.currentState = GameState.nextState;
			GameState.stateTimer = 0;
			GameScreenRouter.handleEvent(0);
		}
		// The dialog box takes the keys: a soft key or fire closes it (yes is the left soft
		// key or fire), and the screen reads the answer in this update.
		if (GameState.inDialog) {
			// 0x43020 covers fire, the left soft key, the right soft key and key 5. All but the
			// right soft key answer yes.
			if ((GameState.keysPressed & 0x43020) != 0) {
				GameState.inDialog = false;
				GameState.dialogClosed = true;
				GameState.dialogAccepted = (GameState.keysPressed & 0x42020) != 0;
			}
			// The keys are used up here, so the state below the box sees none.
			GameState.keysPressed = GameState.keysHeld = 0;
		}
		GameScreenRouter.handleEvent(1);
	}

	protected synchronized void paint(Graphics g) {
		draw(g);
	}

	/** Draws the state, the dialog box while one is open, and the soft-key icons. */
	static void draw(Graphics g) {
		GameState.graphics = g;
		GameScreenRouter.handleEvent(2);
		// The dialog box shows its text, and the words yes/no (or OK for a message) on the soft keys.
		int left = GameState.msgLeft, right = GameState.msgRight;
		if (GameState.inDialog) {
			g.setColor(0);
			g.fillRect(4, 70, 168, 80);
			g.setColor(0xFFFFFF);
			g.drawRect(4, 70, 167, 79);
			GameState.font.drawWrapped(g, GameEngine.format(GameState.texts[GameState.dialogId], "" + GameState.dialogValue), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
			GameState.msgLeft = GameState.dialogMode == 0 ? 3 : 9;
			GameState.msgRight = GameState.dialogMode == 0 ? 0 : 10;
		}
		SceneController.drawIcons(g);
		// The dialog's soft-key words are put back so they do not outlast the box.
		GameState.msgLeft = left;
		GameState.msgRight = right;
	}

	protected synchronized void hideNotify() {
		GameScreenRouter.handleEvent(6);
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		pressed |= bit;
		// keyReleased clears only held, so a tap between frames still reaches the next frame.
		held |= bit;
	}

	protected void keyReleased(int keyCode) {
		held &= ~keyBit(keyCode);
	}

	/** 1<<d for digit d, 0x400 '*', 0x800 '#', 0x1000 right soft key, 0x2000 left soft key, then up, left, right, down, fire. */
	private int keyBit(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << (keyCode - 48);
		}
		if (keyCode == 42) {
			return 0x400;
		}
		if (keyCode == 35) {
			return 0x800;
		}
		if (keyCode == -7) {
			return 0x1000;
		}
		if (keyCode == -6) {
			return 0x2000;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 0x4000;
		case LEFT:
			return 0x8000;
		case RIGHT:
			return 0x10000;
		case DOWN:
			return 0x20000;
		case FIRE:
			return 0x40000;
		}
		return 0;
	}
}
