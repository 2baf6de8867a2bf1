package engine6.adapter;

public interface AdaManager {
   /**
    * Updates the state of the AdaManager for one frame.
    */
   public void updateFrame();
   
   /**
    * This method is used to draw AdaManager.
    * 
    * @param  gl an {@link AdaEGL11} to manage OpenGL.
    * @see    #updateFrame()
    */
   public void paintFrame(AdaEGL11 gl);

   /**
    * Called when the AdaManager is shown.
    */
   public void showNotify();

   /**
    * Called when the AdaManager is hidden.
    */
   public void hideNotify();

   /**
    * Called when the AdaManager is destroyed.
    */
   public void destroy();

   /**
    * Gets the required number of FPS of AdaManager
    * @return FPS of AdaManager
    */
   public int getFramePerSecond();

   /**
    * Called when the gravity sensed by the device changes.
    * @param x Value of gravity on the X axis.
    * @param y Value of gravity on the Y axis.
    * @param z Value of gravity on the Z axis.
    */
   public void gravityChanged(float x, float y, float z);
   /**
    * Pointer callbacks report positions as integer x and y.
    */
   public void pointerPressed(int x, int y);
   public void pointerDragged(int x, int y);
   public void pointerReleased(int x, int y);
   /**
    * Key callbacks receive only the key code.
    */
   public void keyPressed(int keyCode);
   public void keyReleased(int keyCode);
   /**
    * Takes the AdaEGL11 wrapper, unlike destroy(), which has no GL parameter.
    */
   public void destroyEGL(AdaEGL11 gl);
}
