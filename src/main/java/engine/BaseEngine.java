/*
 * Runs a game on top of an adapter context: the context calls into it for frames, input,
 * visibility changes and GL teardown, and it forwards these to static engine services. Screens
 * form a stack, where the current screen can be paused and pushed, or disposed, when another one
 * replaces it. The constructor runs edition.cs, works out the display scale from the device size
 * and the configured logical size, starts the services, loads key mappings and then calls
 * reloadConfig. reloadConfig runs config.cs and opens the start screen. Frames are skipped once
 * exit is requested, and painting also stops while paused.
 */
package engine;

import adapter.AdaContext;
import adapter.AdaEGL11;
import adapter.AdaManager;
import adapter.AdaResource;
import common.ObjectList;
import common.ObjectStack;
import engine.detail.MappingEntry;
import extend.ExtensionHost;

import java.util.Enumeration;

public abstract class BaseEngine implements AdaManager
{
    /**
     * Holds screens that were paused by setScreen with allowPop true, so that popScreen can resume
     * them in last-in, first-out order.
     */
    private ObjectStack screenStack;
    private int[] gravity;
    private boolean keysEnabled;
    private boolean pointerEnabled;
    private boolean exitRequested;
    private boolean paused;
    
    /**
     * One shared buffer returned by scalePointer; only the first two slots are used, and each call
     * overwrites them, so callers read the point before the next pointer event.
     */
    private int[] pointerBuffer;
    private Screen currentScreen;
    
    protected AdaContext adaContext;
    /**
     * Static, so it counts update frames across all engine instances.
     */
    private static int frameCounter;
    private long startTime;
    
    /**
     * Device pixels per logical unit, set once in the constructor; 1.0 means no scaling in
     * paintFrame or scalePointer.
     */
    protected float scaleX;
    protected float scaleY;
    
    private Screen rootScreen;
    
    public abstract Screen createScreen(final String name);
    
    public abstract String getStartScreenName();
    
    public void setScreen(final String screenName, final boolean allowPop) {
        // With no current screen, nothing is pushed or disposed and the new screen simply becomes
        // current.
        if (this.currentScreen != null) {
            if (allowPop) {
                this.screenStack.push(this.currentScreen);
                this.currentScreen.pause();
            }
            else {
                this.currentScreen.dispose();
            }
        }
        this.currentScreen = this.createScreen(screenName);
    }
    
    public String getAppProperty(final String key) {
        return (String)this.adaContext.getProperty(key);
    }
    
    public void initEgl(final AdaEGL11 egl) {
    }
    
    public void clearScreens(final boolean includeCurrent) {
        final ObjectList screens = new ObjectList();
        // The stack is drained top first, so stacked screens are disposed in that order and the
        // current screen, when included, is disposed last.
        while (this.screenStack.size() > 0) {
            screens.add(this.screenStack.pop());
        }
        if (includeCurrent && this.currentScreen != null) {
            screens.add(this.currentScreen);
            this.currentScreen = null;
        }
        for (int i = 0; i < screens.size(); ++i) {
            ((Screen)screens.get(i)).dispose();
        }
    }
    
    public abstract boolean canRunInBackground();
    
    public void setKeysEnabled(final boolean enabled) {
        this.keysEnabled = enabled;
        this.resetInput();
    }
    
    public boolean openPlatformUrl(final String url) {
        return this.adaContext.platformRequest(url);
    }
    
    public void setPointerEnabled(final boolean enabled) {
        this.pointerEnabled = enabled;
        this.resetInput();
    }
    
    @Override
    public void destroyEGL(final AdaEGL11 egl) {
        SpriteManager.reset();
        Renderer.release(egl);
        EglSetup.release(egl);
    }
    
    public void popScreen() {
        // An empty stack means there is nothing to return to, so destroy is called and the current
        // screen is left as it is.
        if (this.screenStack.size() < 1) {
            this.destroy();
            return;
        }
        if (this.currentScreen != null) {
            this.currentScreen.dispose();
        }
        final Screen nextScreen = (Screen)this.screenStack.pop();
        nextScreen.resume();
        this.currentScreen = nextScreen;
        this.adaContext.skipPaint(2);
    }
    
    @Override
    public int getFramePerSecond() {
        return Config.getInt("FramesPerSecond");
    }
    
    @Override
    public void gravityChanged(final float x, final float y, final float z) {
        // Each axis is multiplied by ten and truncated toward zero, so 9.81 becomes 98 and -0.35
        // becomes -3.
        this.gravity[0] = (int)(x * 10.0f);
        this.gravity[1] = (int)(y * 10.0f);
        this.gravity[2] = (int)(z * 10.0f);
    }
    
    public Screen getCurrentScreen() {
        return this.currentScreen;
    }
    
    @Override
    public void hideNotify() {
        // Background-capable games only mute audio so that it keeps its state; other games suspend
        // it. Input is cleared and paused stops paintFrame.
        if (this.canRunInBackground()) {
            AudioManager.setMuted(true);
        }
        else {
            AudioManager.suspend();
        }
        this.resetInput();
        SpriteManager.reset();
        this.paused = true;
    }
    
    public float getScaleX() {
        return this.scaleX;
    }
    
    public float getScaleY() {
        return this.scaleY;
    }
    
    public void exit() {
        this.adaContext.exitApplication();
        this.exitRequested = true;
    }
    
    // Digits map to actions 10..19, '#' to 21 and '*' to 20; other keys go through the key table.
    private void dispatchKey(final int keyCode, final boolean pressed) {
        int action;
        if (keyCode >= 48 && keyCode <= 57) {
            // For example, keyCode 53 gives 53 + 10 - 48 = 15.
            action = keyCode + 10 - 48;
        }
        else if (keyCode == 35) {
            action = 21;
        }
        else if (keyCode == 42) {
            action = 20;
        }
        else {
            action = KeyMapper.mapKey(keyCode);
            // An action of 0 means the key table has no entry for the key, so the key is ignored.
            if (action == 0) {
                return;
            }
        }
        KeyMapper.setKeyState(action, pressed);
        // A linked action receives the same pressed state, so one physical key can drive two
        // actions.
        final int secondary = KeyMapper.getLinkedKey(action);
        if (secondary == 0) {
            return;
        }
        KeyMapper.setKeyState(secondary, pressed);
    }
    
    @Override
    public void keyPressed(final int keyCode) {
        if (!this.keysEnabled) {
            return;
        }
        this.dispatchKey(keyCode, true);
    }
    
    @Override
    public void keyReleased(final int keyCode) {
        if (!this.keysEnabled) {
            return;
        }
        this.dispatchKey(keyCode, false);
    }
    
    public int getGravityX() {
        return this.gravity[0];
    }
    
    public int getGravityY() {
        return this.gravity[1];
    }
    
    public int getGravityZ() {
        return this.gravity[2];
    }
    
    @Override
    public void paintFrame(final AdaEGL11 egl) {
        if (this.exitRequested || this.paused) {
            return;
        }
        // Fixed GL state is reset at the start of every frame, so nothing left over from the
        // previous frame carries into this one.
        egl.setPerspectiveAngle(0.0f);
        egl.setDefaultProgram();
        egl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        egl.glClear(17408);
        egl.glBlendFunc(770, 771);
        egl.glDisable(2960);
        egl.glColorMask(true, true, true, true);
        egl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        egl.loadIdentity();
        // The renderer draws before the scale is applied, so only the sprites below are drawn in
        // logical coordinates.
        Renderer.render(egl);
        if (this.scaleX != 1.0f || this.scaleY != 1.0f) {
            egl.scale(this.scaleX, this.scaleY, 1.0f);
        }
        try {
            // A sprite failure is printed and the rest of the frame still runs, including initEgl.
            SpriteManager.draw(egl);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.initEgl(egl);
    }
    
    private int[] scalePointer(final int x, final int y) {
        int transformedX = x;
        int transformedY = y;
        if (this.scaleX != 1.0f || this.scaleY != 1.0f) {
            // This maps device pixels back to logical units. With a scale of 1.5, a touch at (300,
            // 150) becomes (200, 100).
            transformedX = (int)(x / this.scaleX);
            transformedY = (int)(y / this.scaleY);
        }
        this.pointerBuffer[0] = transformedX;
        this.pointerBuffer[1] = transformedY;
        return this.pointerBuffer;
    }
    
    @Override
    public void pointerDragged(final int x, final int y) {
        if (!this.pointerEnabled) {
            return;
        }
        final int[] point = this.scalePointer(x, y);
        InputHandler.pointerMove(point[0], point[1]);
    }
    
    @Override
    public void pointerPressed(final int x, final int y) {
        if (!this.pointerEnabled) {
            return;
        }
        final int[] point = this.scalePointer(x, y);
        InputHandler.pointerEvent(point[0], point[1], true);
    }
    
    @Override
    public void pointerReleased(final int x, final int y) {
        if (!this.pointerEnabled) {
            return;
        }
        final int[] point = this.scalePointer(x, y);
        InputHandler.pointerEvent(point[0], point[1], false);
    }
    
    private void loadKeyMappings() {
        // KeyArray and ActArray are paired by index into key codes and action codes. Both are
        // removed from Config once they are read.
        final ObjectList keyMapList = Config.getArray("KeyArray").toList();
        final int[] keyCodes = new int[keyMapList.size()];
        for (int i = 0; i < keyCodes.length; ++i) {
            keyCodes[i] = ((MappingEntry)keyMapList.get(i)).getCode();
        }
        Config.remove("KeyArray");
        final ObjectList actMapList = Config.getArray("ActArray").toList();
        final int[] actionCodes = new int[actMapList.size()];
        for (int j = 0; j < actionCodes.length; ++j) {
            actionCodes[j] = ((MappingEntry)actMapList.get(j)).getCode();
        }
        Config.remove("ActArray");
        KeyMapper.setMappings(keyCodes, actionCodes);
    }
    
    @Override
    public void showNotify() {
        if (this.canRunInBackground()) {
            AudioManager.setMuted(false);
        }
        else {
            AudioManager.resume();
        }
        this.resetInput();
        SpriteManager.reset();
        this.paused = false;
    }
    
    @Override
    public void updateFrame() {
        if (this.exitRequested) {
            return;
        }
        // While paused, updates still run for games that can run in the background, but paintFrame
        // does not draw.
        if (this.paused && !this.canRunInBackground()) {
            return;
        }
        // Input is begun before scripts run and ended after them, so scripts see this frame's key
        // and pointer state.
        KeyMapper.beginFrame();
        InputHandler.update();
        try {
            incrementCounter();
            SpriteManager.reset();
            ScriptRunner.init();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The script call stack is put into the message of a GameException with code 4, which
            // is thrown. The endFrame calls below are then skipped for this frame.
            final StringBuffer sb = new StringBuffer();
            sb.append("Call function stack :").append("\r\n");
            final ObjectList callStack = ScriptRunner.getCallStack();
            for (int i = 0; i < callStack.size(); ++i) {
                sb.append(callStack.get(i)).append("\r\n");
            }
            sb.append(ex.toString());
            throw new GameException(4, sb.toString());
        }
        InputHandler.endFrame();
        KeyMapper.endFrame();
        ExtensionHost.update();
    }
    
    public static void incrementCounter() {
        ++BaseEngine.frameCounter;
    }
    
    public static int getFrameCounter() {
        return BaseEngine.frameCounter;
    }
    
    private void runScript(final String scriptName) {
        // A runner is built on the root screen, and the named script is loaded, started at its
        // Main_0 entry with no arguments, and executed.
        final ScriptRunner runner = ScriptRunner.create(this.rootScreen, 0, 0, 0, true);
        runner.load(scriptName);
        runner.run("Main_0", (MappingEntry[])null);
        runner.execute();
    }
    
    private void resetInput() {
        KeyMapper.clear();
        InputHandler.reset();
    }
    
    public void reloadConfig() {
        this.startTime = System.currentTimeMillis();
        // All screens, including the current one, are disposed, so the setScreen call below has
        // nothing to push or dispose.
        this.clearScreens(true);
        final Enumeration scriptNames = ScriptRunner.scripts.keys();
        final ObjectList toUnload = new ObjectList();
        // Scripts whose names start with an upper-case letter (or lower) are kept; the rest are unloaded.
        while (scriptNames.hasMoreElements()) {
            final String name = (String)scriptNames.nextElement();
            // Empty names, and names whose first character sorts after 'Z' (for example any
            // lower-case letter), are queued for unload. Names starting with an upper-case letter
            // or a digit stay loaded.
            if (name.length() < 1 || name.charAt(0) > 'Z') {
                toUnload.add(name);
            }
        }
        for (int i = 0; i < toUnload.size(); ++i) {
            ScriptRunner.unload((String)toUnload.get(i));
        }
        this.runScript("config.cs");
        // allowPop is false, and with no current screen left, the start screen simply becomes
        // current.
        this.setScreen(this.getStartScreenName(), false);
    }
    
    public BaseEngine(final AdaContext context) {
        this.screenStack = new ObjectStack();
        this.gravity = new int[3];
        this.keysEnabled = true;
        this.pointerEnabled = true;
        this.pointerBuffer = new int[4];
        this.adaContext = context;
        this.rootScreen = new Screen(this);
        AdaResource.useUpdate(true);
        // edition.cs runs before ScreenW and ScreenH are read, so those Config values are the ones
        // it leaves in place.
        this.runScript("edition.cs");
        final int[] size = context.getScreenSize();
        final float deviceWidth = size[0];
        final float deviceHeight = size[1];
        final float screenWidth = Config.getInt("ScreenW");
        final float screenHeight = Config.getInt("ScreenH");
        // The axis on which the device is relatively narrower fixes the scale, and the other
        // logical dimension is stretched to fill the device, capped at 600 high or 854 wide. A
        // 480x800 device with a 480x320 screen gives scaleX 1, a height of 800 capped to 600, and
        // scaleY about 1.33. An 800x480 device gives scaleY 1.5 and ScreenW 533.
        if (deviceWidth / deviceHeight <= screenWidth / screenHeight) {
            this.scaleX = deviceWidth / screenWidth;
            float scale = this.scaleX;
            float targetHeight = deviceHeight / scale;
            if (targetHeight > 600.0f) {
                this.scaleY = deviceHeight / 600.0f;
                targetHeight = 600.0f;
            }
            else {
                this.scaleY = scale;
            }
            // The logical height is rewritten so that later readers of ScreenH see the adjusted
            // size.
            Config.setInt("ScreenH", (int)targetHeight);
        }
        else {
            this.scaleY = deviceHeight / screenHeight;
            float scale = this.scaleY;
            float targetWidth = deviceWidth / scale;
            if (targetWidth > 854.0f) {
                this.scaleX = deviceWidth / 854.0f;
                targetWidth = 854.0f;
            }
            else {
                this.scaleX = scale;
            }
            Config.setInt("ScreenW", (int)targetWidth);
        }
        ScriptRunner.init();
        Timer.start();
        Renderer.init();
        AudioManager.init();
        // Key mappings are loaded before reloadConfig, so they are in place before config.cs runs
        // and the start screen is created.
        this.loadKeyMappings();
        this.reloadConfig();
    }
}
