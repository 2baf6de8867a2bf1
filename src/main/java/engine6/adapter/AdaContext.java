/*
 * Hosts an OpenGL ES 2.0 drawing surface on Android and passes input, accelerometer and surface
 * lifecycle events to an AdaManager. Surface callbacks never touch GL themselves: each posts a
 * numbered command through postCommand and blocks on frameLock until frameProcess, called
 * repeatedly by a frame thread, runs createGLContext, initGL or destroyGL and notifies back. After
 * any command, frameProcess updates the manager, paints and swaps when GL is ready and the view is
 * visible, records timing and sleeps to hold the manager's frame rate. GLContext owns the EGL
 * display, config, context and window surface.
 */
package engine6.adapter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContext extends SurfaceView implements SurfaceHolder.Callback
{
	public class GLContext
	{
		public EGL10 egl10;
		public EGLDisplay display;
		public EGLSurface surface;
		public EGLContext context;
		public EGLConfig config;

		/**
		 * Initializes the default display and takes the first config matching attribs; the config
		 * must stay in the config field because createSurface reuses it.
		 */
		public GLContext(int[] attribs)
		{
			egl10 = (EGL10)EGLContext.getEGL();
			display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl10.eglInitialize(display, new int[2]);

			EGLConfig[] configs = new EGLConfig[1];
			int[] configCount = new int[1];
			egl10.eglChooseConfig(display, attribs, configs, 1, configCount);
			config = configs[0];

			context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
					new int[] {0x3098, 2, EGL10.EGL_NONE});
		}

		/**
		 * Unbinds and destroys any previous window surface before creating one for the holder,
		 * then makes the new surface current on the calling thread so later GL calls on that
		 * thread draw into it.
		 */
		public GL createSurface(SurfaceHolder holder)
		{
			//Reset surface
            if (surface != null)
            {
	            egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	            egl10.eglDestroySurface(display, surface);
            }

			//Create new surface
			surface = egl10.eglCreateWindowSurface(display, config, holder, null);
			egl10.eglMakeCurrent(display, surface, surface, context);

			return context.getGL();
		}
		
		/**
		 * Releases the surface, then the context, then the display, nulling each so a second call
		 * does nothing.
		 */
		public void destroy()
		{
			if (surface != null)
			{
	            egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	            egl10.eglDestroySurface(display, surface);
	            surface = null;
			}
			if (context != null)
			{
				egl10.eglDestroyContext(display, context);
				context = null;
			}
			if (display != null)
			{
			 egl10.eglTerminate(display);
			 display = null;
			}
		}

		/**
		 * Presents the back buffer; it needs the surface made by createSurface.
		 */
		public void swap()
		{
			egl10.eglSwapBuffers(display, surface);
		}
	}

	public AdaManager manager;
	public AdaEGL11 egl;

	public AdaApplication application;
	public SensorEventListener sensorListener = null;
	public SensorManager sensorManager = null;
	public Sensor sensor = null;

	public SurfaceHolder holder;
	public GLContext glContext;

	/**
	 * Set by showNotify and cleared by hideNotify; painting happens only while it is true.
	 */
	public boolean visible;
	/**
	 * keyCode and keyDown hold the last key event, so repeated downs of a held key reach the
	 * manager once.
	 */
	public int keyCode;
	public boolean keyDown;

	public int surfaceWidth;
	public int surfaceHeight;

	/**
	 * Reused by getRunInfo on every call, so a caller's array is overwritten by the next call.
	 */
	public int[] runInfo = new int[3];
	public int frameTime;
	public int updateTime;
	public int framesPerSecond;
	/**
	 * Frames left to run without painting, or with painting but without a buffer swap;
	 * frameProcess decrements each.
	 */
	public int skipPaintCount;
	public int skipSwapCount;

	/**
	 * Set by postCommand and cleared by frameProcess: 1 creates the GL context, 2 destroys GL, 3
	 * builds the AdaEGL11 for the current size.
	 */
	public int pendingCommand;
	/**
	 * True only between command 3 and command 2, so a surface created but never sized is not
	 * painted.
	 */
	public boolean glReady;

	public static final Object frameLock = new Object();
	public static final Object touchLock = new Object();

	/**
	 * Registers an accelerometer listener at game rate whose x, y and z values go to
	 * manager.gravityChanged, then subscribes to surface callbacks and takes focus so key events
	 * arrive.
	 */
	public AdaContext(AdaApplication application)
	{
		super(application);

		this.manager = application.getAdaManager(this);
		this.application = application;

		this.sensorManager = (SensorManager)application.getSystemService(Context.SENSOR_SERVICE);
		this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.sensorListener = new SensorEventListener()
			{
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}

				public void onSensorChanged(SensorEvent event)
				{
					manager.gravityChanged(event.values[0], event.values[1], event.values[2]);
				}
			};
		this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_GAME);

		this.holder = getHolder();
		this.holder.addCallback(this);
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		setFocusableInTouchMode(true);
		setFocusable(true);
	}

	public void destroy()
	{
		this.manager.destroy();
	}

	public void exitApplication()
	{
		this.application.finish();
	}

	public void forcePaint()
	{
		// Paints and swaps at once, but only when GL is set up and the view is visible.
		if (this.glReady && this.visible)
		{
			this.manager.paintFrame(this.egl);
			this.glContext.swap();
		}
	}

    public Object getProperty(String key)
    {
        return null;
    }	

	public int[] getRunInfo()
	{
		this.runInfo[0] = this.frameTime;
		this.runInfo[1] = this.updateTime;
		this.runInfo[2] = this.framesPerSecond;

		return this.runInfo;
	}	

	/**
	 * Subtracts 48 pixels from the height when the Android release string starts with "3", e.g.
	 * 800x1280 becomes 800x1232.
	 */
	public int[] getScreenSize()
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int barHeight = 0;
		String systemVer = Build.VERSION.RELEASE;
		if (systemVer != null && systemVer.startsWith("3"))
			barHeight = 48;

		return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels - barHeight}; 
	}	

	public void hideNotify()
	{
		this.manager.hideNotify();
		this.visible = false;
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event)
	{
		// Notifies only on a new code or when the key was up, so auto-repeat downs are dropped.
		if (this.keyCode != code || !this.keyDown)
		{
			this.keyCode = code;
			this.keyDown = true;
			this.manager.keyPressed(code);
		}
		
		return super.onKeyDown(code, event);
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent event)
	{
		// Notifies when the key was down or a different code arrives.
		if (this.keyCode != code || this.keyDown)
		{
			this.keyCode = code;
			this.keyDown = false;
			this.manager.keyReleased(code);
		}

		return super.onKeyUp(code, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		int pointerX = (int)motionEvent.getX();
		int pointerY = (int)motionEvent.getY();
		int action = motionEvent.getAction();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				this.manager.pointerPressed(pointerX, pointerY);
				break;
			case MotionEvent.ACTION_UP:
				this.manager.pointerReleased(pointerX, pointerY);
				break;
			case MotionEvent.ACTION_MOVE:
				this.manager.pointerDragged(pointerX, pointerY);
				break;
		}

		//Wait 20 ms after each touch event
		synchronized (touchLock)
		{
			try
			{
				// Blocks the calling thread for up to 20 ms after handing the event to the
				// manager.
				touchLock.wait(20);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}

		// Consumes every event so the move and up events that follow a down keep arriving.
		return true;
	}

	public boolean platformRequest(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		application.startActivity(intent);
		return true;
	}

	public void showNotify()
	{
		this.manager.showNotify();
		this.visible = true;
	}

	public void skipPaint(int count)
	{
		this.skipPaintCount = count;
	}

	public void skipSwap(int count)
	{
		this.skipSwapCount = count;
	}

	/**
	 * Stores the size first so initGL, run by command 3, builds its AdaEGL11 with these
	 * dimensions.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		System.out.println("surfaceChanged :" + width + " :"  + height);
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		postCommand(3);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		postCommand(1);
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		postCommand(2);
	}

	//-------------------------------------------------------------------------

	//Hands a command to the frame thread and waits until it has been processed
	public final void postCommand(int pendingCommand)
	{
		try
		{
			synchronized (frameLock)
			{
				// Blocks until frameProcess clears the command and notifies, so nothing returns
				// until the frame thread has acted on it; if no thread calls frameProcess the
				// caller waits forever, and an interrupt is swallowed.
				this.pendingCommand = pendingCommand;
				frameLock.wait();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void createGLContext()
	{
		try
		{
			// The attributes ask for a window-capable ES 2.0 config with at least one stencil bit.
			this.glContext = new GLContext(new int[] {
				0x3040, 4, //EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_STENCIL_SIZE, 1,
				EGL10.EGL_NONE});

			this.glContext.createSurface(this.holder);
			// Sets fixed render state once for the new context: no scissor or depth test,
			// dithering and blending on, stencil cleared to 0.
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glEnable(GLES20.GL_DITHER);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glClearStencil(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
		}
	}

	public final void destroyGL()
	{
		// Shader program and manager resources are released while the context is still current,
		// before the GL context is destroyed.
		AdaEGL11.freeProgram();
		this.manager.destroyEGL(this.egl);
		this.egl = null;
		//Destroy GL context
		this.glContext.destroy();
	}	

	public void frameProcess()
	{
		// Frame budget in ms, e.g. 30 fps gives 33; getFramePerSecond must be non-zero.
		int milliSec = 1000/this.manager.getFramePerSecond();
		long prevTime = System.currentTimeMillis();
		
		if (this.pendingCommand > 0)
		{
			switch (this.pendingCommand)
			{
				case 1: createGLContext(); break;
				case 2: destroyGL(); this.glReady = false; break;
				case 3: initGL(); this.glReady = true; break;
			}

			synchronized (frameLock)
			{
				// Clearing and notifying under the same lock releases the thread waiting in
				// postCommand.
				this.pendingCommand = 0;
				frameLock.notify();
			}
		}

		long updateStart = System.currentTimeMillis();
		this.manager.updateFrame();
		this.updateTime = (int)(System.currentTimeMillis() - updateStart);
	
		if (this.glReady && this.visible && this.skipPaintCount == 0)
		{
			//Paint frame and swap buffers
			this.manager.paintFrame(this.egl);
			if (this.skipSwapCount == 0)
			{
				// When the AdaEGL11 reports buffer rendering the swap is skipped for this frame.
				if (!this.egl.isBufferRender())
					this.glContext.swap();
			}
			else
			{
				this.skipSwapCount--;
			}
		}

		//Calculate framesPerSecond
		long currTime = System.currentTimeMillis();
		// Covers command handling, update and paint; e.g. 20 ms gives framesPerSecond 50, and a 0
		// ms frame leaves the previous value.
		this.frameTime = (int)(currTime - prevTime);
		if (this.frameTime > 0)
			this.framesPerSecond = 1000 / this.frameTime;

		//Skip sleep while paint is skipped
		if (this.skipPaintCount == 0)
		{
			//Sleep for the rest of the frame time
			sleepFor(milliSec - this.frameTime);
		}
		else
		{
			// While painting is skipped the loop runs without sleeping, so it counts down as fast
			// as the thread can call it.
			this.skipPaintCount--;
		}
	}

	public final void initGL()
	{
		// Needs the size stored by surfaceChanged and a current context from createGLContext.
		this.egl = new AdaEGL11(this.surfaceWidth, this.surfaceHeight);
		AdaEGL11.loadProgram();
	}

	public final void sleepFor(long waitTime)
	{
		try
		{
			// A remaining budget of 1 ms or less, including a negative one when a frame overran,
			// only yields.
			if (waitTime > 1)
				Thread.sleep(waitTime);
			else
				Thread.yield();
		}
		catch (Exception ex)
		{}
	}

}
