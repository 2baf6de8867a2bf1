/*
 * Creates SceneGame scenes and, on request, renders one frame into a smaller viewport. That frame
 * is then either saved as a PNG or kept as an in-memory image that can be drawn later.
 * requestScreenshot sets a flag, and the next paintFrame shrinks the viewport, paints, then calls
 * saveScreenshot or captureFrame before restoring the viewport. Both paths use pixelBuffer as
 * scratch space; drawScreenshot later reads the captured image back through frame and frameStream.
 */
package engine6.game;

import android.graphics.Bitmap;

import engine6.adapter.AdaApplication;
import engine6.adapter.AdaContext;
import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaResource;
import engine6.common.ScriptUtil;
import engine6.engine.EngineException;
import engine6.engine.GsConfig;
import engine6.engine.GsManager;
import engine6.engine.MemoryManager;
import engine6.engine.ScriptInvoker;
import engine6.engine.ScriptThread;
import engine6.engine.SpriteImage;
import engine6.engine.TextRenderer;
import engine6.game.socket.SocketClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GameScreen extends GsManager{

	public AdaApplication application;
	public SocketClient socket;
	public ByteBuffer pixelBuffer;
	public boolean screenshotPending;
	public String screenshotPath;
	public int viewWidth, viewHeight;
	public float captureScaleX,captureScaleY;
	public ByteBufferInputStream frame;
	public DataInputStream frameStream;
	
	public GameScreen(AdaApplication application, AdaContext context) {
		super(context);
		// Holds the largest capture: 1024×4×512 = 2,097,152 padded pixel bytes plus the header.
		pixelBuffer = ByteBuffer.allocateDirect(2098176);
		MemoryManager.allocate(pixelBuffer.limit());
		this.application = application;
		// The capture size is the configured screen size, capped at 1024×512 and at the device
		// screen; for example, ScreenW 1280 on an 800-wide screen gives 800.
		viewWidth = Math.min(1024, GsConfig.getNumber("ScreenW"));
		viewHeight = Math.min(512, GsConfig.getNumber("ScreenH"));
		int[] screen = context.getScreenSize();
		viewWidth = Math.min(viewWidth, screen[0]);
		viewHeight = Math.min(viewHeight, screen[1]);
	}

	@Override
	public ScriptInvoker createScene(String stage) {
		// "Start" also selects start.cs before building the same scene type; any other stage
		// throws.
		if(stage.equals("Start")){
			GsConfig.setString("sceneScript", "start.cs");
			return new SceneGame(this);
		}else if(stage.equals("Scene"))
			return new SceneGame(this);
		throw new EngineException(2, "Invalid stage " + stage);
	}

	@Override
	public String getStartScriptName() {
		return "Start";
	}
	
	public void drawScreenshot(AdaEGL11 egl){
		if(frame == null) return;
		egl.pushMatrix();
		// Undoes the capture scale: viewWidth 512 with ScreenW 1024 gives captureScaleX 0.5, so
		// the image is drawn at 2×.
		egl.scale(1f / captureScaleX,1f / captureScaleY, 1f);
		// Required: the stream's position sits past the data after capture, so the header can only
		// be parsed again after a rewind.
		frame.reset();
		SpriteImage.loadImage("screenshot", frameStream).drawPieces(egl, 0);
		egl.popMatrix();
	}
	
	public void requestScreenshot(boolean save){
		context.skipSwap(2);
		screenshotPending = true;
		if(save)
			screenshotPath = "screenshot.png";
		else{
			// Without a save path, the previous in-memory capture is dropped before the next one.
			clearScreenshot();
			screenshotPath = null;
		}
	}
	
	@Override
	public void destroy(){
		if(socket != null){
			socket.close();
			socket = null;
		}
	}
	
	public void clearScreenshot(){
		SpriteImage.removeImage("screenshot");
		frame =  null;
		frameStream = null;
	}
	
	@Override
	public void paintFrame(AdaEGL11 egl){
		if(screenshotPending){
			// The scales relate the capture viewport to the logical screen size and are reused by
			// drawScreenshot.
			captureScaleX = (float)viewWidth / GsConfig.getNumber("ScreenW");
			captureScaleY = (float)viewHeight / GsConfig.getNumber("ScreenH");
			egl.changeViewPort(viewWidth, viewHeight);
		}
		super.paintFrame(egl);
		if(screenshotPending){
			// The flag is cleared before reading pixels so the next frame paints normally.
			screenshotPending = false;
			if(screenshotPath != null)
				saveScreenshot(egl, screenshotPath);
			else
				captureFrame(egl);
			egl.resetViewPort();
		}
	}
	
	public final void captureFrame(AdaEGL11 egl){
		int fullWidth = ScriptUtil.nextPowerOfTwo(viewWidth);
		int fullHeight = ScriptUtil.nextPowerOfTwo(viewHeight);

		// image header, then the pixel rows padded to the power-of-two width
		((Buffer) pixelBuffer).position(0);
		// The header is followed by pixel rows padded to the power-of-two width; loadImage reads
		// this through frameStream.
		pixelBuffer.putInt(110);
		pixelBuffer.putShort((short)1);
		pixelBuffer.putShort((short)1);
		pixelBuffer.putShort((short)1);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)viewWidth);
		pixelBuffer.putShort((short)viewHeight);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)viewWidth);
		pixelBuffer.putShort((short)viewHeight);
		pixelBuffer.putShort((short)1);
		pixelBuffer.putFloat(0);
		pixelBuffer.putFloat(0);
		pixelBuffer.putFloat(0);
		pixelBuffer.putFloat(1);
		pixelBuffer.putFloat(1);
		pixelBuffer.putFloat(0);
		pixelBuffer.putFloat(1);
		pixelBuffer.putInt(fullWidth);
		pixelBuffer.putInt(fullHeight);
		// GL rows start at the bottom, so row i reads GL row viewHeight-i-1 and the image is
		// stored top-down. Each row advances a full padded stride, leaving the padding bytes
		// untouched.
		for(int i = 0; i < viewHeight; i++){
			int offset = pixelBuffer.position();
			egl.glReadPixels(0, viewHeight - i - 1, viewWidth, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			((Buffer) pixelBuffer).position(offset + fullWidth * 4);
		}
		// Built while the buffer position is at the end of the data, so drawScreenshot must reset
		// it before reading.
		frame =  new ByteBufferInputStream(pixelBuffer);
		frameStream = new DataInputStream(frame);
	}
	
	public final void saveScreenshot(AdaEGL11 egl, String path){
		// The scene was rendered into the capture view, so only that area is read.
		int width = viewWidth;
		int height = viewHeight;
		MemoryManager.freeMemory(4 * 1024 * 1024);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		byte [] line = new byte[width * 4];
		int [] rgb = new int[width];
		
		for(int i = 0; i < height; i++){
			((Buffer) pixelBuffer).clear();
			egl.glReadPixels(0, height - i - 1, width, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			pixelBuffer.get(line);
			for(int k = 0; k < line.length; k += 4){
				// Keeps R, G and B and forces full alpha; bytes 10 20 30 xx become 0xFF102030.
				int val = 0xFF000000 | (0xFF & line[k]) << 16 | (0xFF & line[k+1]) << 8 | (0xFF & line[k+2]);
				rgb[k/4] = val;
			}

			// Bitmap row i holds GL row height-i-1, flipping the image upright.
			bitmap.setPixels(rgb, 0, width, 0, i, width, 1);
		}
		
		ByteArrayOutputStream output = new ByteArrayOutputStream(512 * 1024);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		// The PNG is fully built in output before the bitmap is recycled.
		bitmap.recycle();
		AdaResource.setFileContent(path, output.toByteArray(), false);
	}
	
	@Override
	public void paintScene(AdaEGL11 egl) {
		// The overlay is skipped during a capture, so the stats never appear in screenshots.
		if(GsConfig.getBoolean("Debug") && !screenshotPending){
			egl.setDefaultProgram();
			egl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			egl.loadIdentity();
			egl.stopMask();
			
			TextRenderer text = TextRenderer.getInstance();
			// Without a text renderer, nothing is drawn.
			if(text == null) return;
			
			text.setStyle(18, 1, 0, 0);
			text.drawInt(egl, ScriptThread.getExecCount(), 2, 108, 0);
			int [] info = context.getRunInfo();
			text.drawInt(egl, info[0], 2, 126, 0);
			text.drawInt(egl, info[1], 2, 144, 0);
			text.drawInt(egl, info[2], 2, 162, 0);
			text.drawInt(egl, SpriteImage.getCacheMemory(), 2, 198, 0);
			text.drawInt(egl, MemoryManager.getBudget(), 2, 216, 0);
		}
	}

	@Override
	public boolean isActive(){
		return active;
	}
}
