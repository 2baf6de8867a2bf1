/*
 * Drives one game session: the constructor runs edition.cs, fits the configured logical screen to
 * the device and writes the fitted size back into GsConfig, then starts the subsystems, loads key
 * mappings and calls restartGame. Scenes are ScriptInvokers, with the live one in currentScene and
 * paused ones on sceneStack; changeScene pushes or disposes, and popScene resumes the last pushed.
 * Each updateFrame advances key timers, steps the scripts once and clears per-frame input, while
 * paintFrame resets GL state and applies the scale before rendering. Device touch coordinates are
 * divided by the same scale to reach game coordinates.
 */
package engine6.engine;

import android.opengl.GLES20;
import engine6.adapter.AdaContext;
import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaManager;
import engine6.adapter.AdaResource;
import engine6.common.ObjQueue;
import engine6.common.ObjVector;
import engine6.engine.detail.ScriptObj;
import engine6.extend.Actor;

import java.util.Enumeration;

public abstract class GsManager implements AdaManager {
	public ScriptInvoker rootScene;
	public ScriptInvoker currentScene;
	public ObjQueue sceneStack;
	public AdaContext context;
	public boolean paused;
	public boolean exiting;
	public float scaleX;
	public float scaleY;
	/**
	 * Shared result buffer for toGameCoords; only the first two slots are written.
	 */
	public int[] touchPoint;
	/**
	 * Accelerometer axes times ten, truncated: 9.81 becomes 98.
	 */
	public int[] gravity;
	public boolean inputEnabled;
	public boolean touchEnabled;
	public long startTime;
	public static int frameCount;

	public static int getFrameCount() {
		return frameCount;
	}

	public static void advanceFrame() {
		frameCount++;
	}

	public GsManager(AdaContext context) {
		this.touchPoint = new int[4];
		this.gravity = new int[3];
		this.inputEnabled = true;
		this.touchEnabled = true;
		this.sceneStack = new ObjQueue();
		this.context = context;
		this.rootScene = new ScriptInvoker(this);
		AdaResource.useUpdate(true);
		// edition.cs must run before the fit below, because it defines ScreenW and ScreenH, which
		// the fit reads.
		loadScriptFile("edition.cs");
		int[] screenSize = context.getScreenSize();
		float w = screenSize[0];
		float h = screenSize[1];
		float cfgW = GsConfig.getNumber("ScreenW");
		float cfgH = GsConfig.getNumber("ScreenH");
		float ratio = w / h;
		float cfgRatio = cfgW / cfgH;
		// Fit the configured size to the screen, capping the logical size at 1024x600
		if (ratio <= cfgRatio) {
			this.scaleX = w / cfgW;
			cfgH = h / this.scaleX;
			if (cfgH > 600.0F) {
				this.scaleX = this.scaleY = h / 600.0F;
				cfgH = 600.0F;
				cfgW = 600.0F * ratio;
			} else {
				this.scaleY = this.scaleX;
			}
		} else {
			this.scaleY = h / cfgH;
			cfgW = w / this.scaleY;
			if (cfgW > 1024.0F) {
				this.scaleY = this.scaleX = w / 1024.0F;
				cfgW = 1024.0F;
				cfgH = 1024.0F / ratio;
			} else {
				this.scaleX = this.scaleY;
			}
		}
		// The truncated logical size replaces the configured one, so scripts see the fitted
		// dimensions.
		GsConfig.setNumber("ScreenW", (int) cfgW);
		GsConfig.setNumber("ScreenH", (int) cfgH);
		ScriptThread.step();
		MemoryManager.resetBudget();
		SpriteImage.initialize();
		MusicTrack.initCache();
		this.loadKeyMappings();
		this.restartGame();
	}

	/**
	 * With push set, the current scene is kept paused on the stack for popScene; otherwise it is
	 * disposed before the new scene is created.
	 */
	public void changeScene(String sceneName, boolean push) {
		if (this.currentScene != null) {
			if (push) {
				this.sceneStack.appendLast(this.currentScene);
				this.currentScene.pause();
			} else
				this.currentScene.dispose();
		}
		this.currentScene = this.createScene(sceneName);
	}

	public void popScene() {
		// An empty stack means there is no scene to return to, so the manager is destroyed and
		// currentScene is left alone.
		if (this.sceneStack.size() < 1) {
			this.destroy();
			return;
		}
		if (this.currentScene != null)
			this.currentScene.dispose();
		ScriptInvoker scene = (ScriptInvoker) this.sceneStack.removeLast();
		scene.resume();
		this.currentScene = scene;
		this.context.skipPaint(2);
	}

	public void setTouchEnabled(boolean enabled) {
		this.touchEnabled = enabled;
		this.resetInputs();
	}

	public final void loadScriptFile(String filename) {
		// Each script file runs in a fresh thread on rootScene, starting at its Main_0 function.
		ScriptThread st = ScriptThread.spawn(this.rootScene, 0, 0, 0, true);
		st.load(filename);
		st.call("Main_0", null);
	}

	@Override
	public void destroyEGL(AdaEGL11 egl) {
		DrawCommands.reset();
		SpriteImage.releaseResources(egl);
		TextRenderer.clearTextures(egl);
	}

	public void exitGame() {
		this.context.exitApplication();
		this.exiting = true;
	}

	public int getGravityX() {
		return this.gravity[0];
	}

	public int getGravityY() {
		return this.gravity[1];
	}

	@Override
	public int getFramePerSecond() {
		return GsConfig.getNumber("FramesPerSecond");
	}

	@Override
	public void gravityChanged(float x, float y, float z) {
		this.gravity[0] = (int) (x * 10.0F);
		this.gravity[1] = (int) (y * 10.0F);
		this.gravity[2] = (int) (z * 10.0F);
	}

	public int getGravityZ() {
		return this.gravity[2];
	}

	@Override
	public void hideNotify() {
		if (this.isActive())
			MusicTrack.setMuted(true);
		else
			MusicTrack.pauseAll();
		this.resetInputs();
		DrawCommands.reset();
		this.paused = true;
	}

	public float getScaleY() {
		return this.scaleY;
	}

	public float getScaleX() {
		return this.scaleX;
	}

	public final void loadKeyMappings() {
		// KeyArray and ActArray must already be defined by the loaded scripts; both are read into
		// int arrays and then removed from the globals.
		ObjVector keyAry = GsConfig.getScriptObj("KeyArray").getAry();
		int cnt = keyAry.size();
		int[] keyCodes = new int[cnt];
		for (int i = 0; i < cnt; ++i) {
			ScriptObj so = (ScriptObj) keyAry.get(i);
			keyCodes[i] = so.getNum();
		}
		GsConfig.remove("KeyArray");
		ObjVector actionAry = GsConfig.getScriptObj("ActArray").getAry();
		int actionCnt = actionAry.size();
		int[] actionCodes = new int[actionCnt];
		for (int i = 0; i < actionCnt; ++i) {
			ScriptObj so = (ScriptObj) actionAry.get(i);
			actionCodes[i] = so.getNum();
		}
		GsConfig.remove("ActArray");
		KeyState.setMappings(keyCodes, actionCodes);
	}

	@Override
	public void keyPressed(int keyCode) {
		if (this.inputEnabled) {
			this.dispatchKey(keyCode, true);
		}
	}

	@Override
	public void keyReleased(int keyCode) {
		if (this.inputEnabled)
			this.dispatchKey(keyCode, false);
	}

	@Override
	public void paintFrame(AdaEGL11 egl) {
		egl.setPerspectiveAngle(0.0F);
		egl.setDefaultProgram();
		egl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		egl.glDisable(GLES20.GL_STENCIL_TEST);
		egl.glColorMask(true, true, true, true);
		egl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		egl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
		egl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		egl.loadIdentity();
		SpriteImage.deleteAllBuffers(egl);
		// Scaling is skipped at 1:1; DrawCommands and the scene then draw in logical coordinates.
		if (this.scaleX != 1 || this.scaleY != 1) {
			egl.scale(this.scaleX, this.scaleY, 1.0F);
		}
		DrawCommands.render(egl);
		this.paintScene(egl);
	}

	@Override
	public void pointerDragged(int x, int y) {
		if (this.touchEnabled) {
			int[] point = this.toGameCoords(x, y);
			TouchTracker.onPointerMove(point[0], point[1]);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		if (this.touchEnabled) {
			int[] point = this.toGameCoords(x, y);
			TouchTracker.onTouch(point[0], point[1], true);
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		if (this.touchEnabled) {
			int[] point = this.toGameCoords(x, y);
			TouchTracker.onTouch(point[0], point[1], false);
		}
	}

	public void restartGame() {
		this.startTime = System.currentTimeMillis();
		this.clearSceneStack(true);
		// Keys are collected first and removed afterwards, so the table is not changed while it is
		// being enumerated.
		Enumeration en = ScriptThread.globals.keys();
		ObjVector keys = new ObjVector();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			// Only keys whose first character is above 'Z' (code 90), such as lowercase or
			// underscore names, are cleared; uppercase-led settings like ScreenW survive a
			// restart.
			if (key.charAt(0) > 90)
				keys.append(key);
		}
		for (int i = 0; i < keys.size(); ++i)
			ScriptThread.removeGlobal((String) keys.get(i));
		this.loadScriptFile("config.cs");
		this.changeScene(this.getStartScriptName(), false);
	}

	@Override
	public void showNotify() {
		if (this.isActive())
			MusicTrack.setMuted(false);
		else
			MusicTrack.resumeAll();
		this.resetInputs();
		DrawCommands.reset();
		this.paused = false;
	}

	@Override
	public void updateFrame() {
		if (this.exiting)
			return;
		// While hidden, frames still run if the subclass reports itself active.
		if (!this.paused || this.isActive()) {
			KeyState.advanceKeyTimers();
			TouchTracker.onIdle();
			try {
				advanceFrame();
				DrawCommands.reset();
				ScriptThread.step();
			} catch (Exception e) {
				e.printStackTrace();
				StringBuffer log = new StringBuffer("Call function stack :\r\n");
				ObjVector callNames = ScriptThread.currentCallNames();
				for (int i = 0; i < callNames.size(); ++i) {
					log.append(callNames.get(i)).append("\r\n");
				}
				// The script call stack, one name per line, is put ahead of the original exception
				// text so the failure shows where in the scripts it happened.
				throw new EngineException(4, log.append(e.toString()).toString());
			}
			// These per-frame flags are cleared only after the scripts have stepped, so each frame
			// sees the presses from that frame.
			TouchTracker.clearGesture();
			KeyState.clearPressedFlags();
			Actor.resetCurrent();
		}
	}

	public boolean requestPlatform(String url) {
		return this.context.platformRequest(url);
	}

	public ScriptInvoker getCurrentScene() {
		return this.currentScene;
	}

	public void clearSceneStack(boolean includeCurrent) {
		ObjVector scenes = new ObjVector();
		// Scenes are disposed oldest first, with the current scene last when includeCurrent is
		// set.
		while (this.sceneStack.size() > 0)
			scenes.append(this.sceneStack.removeFirst());
		if (includeCurrent && this.currentScene != null) {
			scenes.append(this.currentScene);
			this.currentScene = null;
		}
		for (int i = 0; i < scenes.size(); ++i) {
			ScriptInvoker sc = (ScriptInvoker) scenes.get(i);
			sc.dispose();
		}
	}

	public void setInputEnabled(boolean enabled) {
		this.inputEnabled = enabled;
		this.resetInputs();
	}

	public String platformProperty(String key) {
		return (String) this.context.getProperty(key);
	}

	public abstract ScriptInvoker createScene(String sceneName);

	public abstract void paintScene(AdaEGL11 egl);

	public boolean active = true;

	public void setActive(boolean active) {
		this.active = active;
	}

	public abstract boolean isActive();

	public abstract String getStartScriptName();

	/**
	 * The same touchPoint array is returned on every call, so callers must read it before the next
	 * call. Example: at scale 1.5, point (300, 150) becomes (200, 100).
	 */
	public final int[] toGameCoords(int x, int y) {
		if (this.scaleX != 1 || this.scaleY != 1) {
			x = (int) (x / this.scaleX);
			y = (int) (y / this.scaleY);
		}
		this.touchPoint[0] = x;
		this.touchPoint[1] = y;
		return this.touchPoint;
	}

	public final void dispatchKey(int keyCode, boolean isPress) {
		int idx;
		// Digit keys '0'..'9' map to indices 10..19, '*' to 20 and '#' to 21
		if (keyCode >= 48 && keyCode <= 57) {
			idx = keyCode - 38;
		} else if (keyCode == 35) {
			idx = 21;
		} else if (keyCode == 42) {
			idx = 20;
		} else {
			// An index of 0 means the key is unmapped and is ignored; in the same way, an action
			// index of 0 means the key has no linked action.
			idx = KeyState.getKeyIndex(keyCode);
			if (idx == 0)
				return;
		}
		KeyState.setKeyState(idx, isPress);
		int aIdx = KeyState.getActionIndex(idx);
		if (aIdx == 0)
			return;
		// The linked action slot mirrors the press or release of the physical key.
		KeyState.setKeyState(aIdx, isPress);
	}

	public final void resetInputs() {
		KeyState.reset();
		TouchTracker.reset();
	}
}
