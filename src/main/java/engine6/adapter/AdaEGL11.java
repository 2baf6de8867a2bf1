/*
 * Wraps GLES20 calls behind a fixed-function style interface: a static registry of named shader
 * programs, a world matrix with a push/pop stack, a current color, and stencil-based masking.
 * Programs are registered by name, compiled by loadProgram from ".vs" and ".fs" resources, and
 * made current through setProgram or useProgram, which looks up the uniform and attribute
 * locations the draw calls use later. Matrix edits only mark the world matrix dirty, and
 * uploadMatrix sends it to the shader right before glDrawArrays or drawQuadrangle draws.
 * currentTexture doubles as a cache key, so drawQuadrangle rebinds the texture and buffers only
 * when it changes, and each program switch or glBindTexture resets it to -1.
 */
package engine6.adapter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdaEGL11 {
   /**
    * Holds the GL names of one linked program and its two shaders; a program value of 0 marks an
    * entry that is registered but not yet compiled, or already freed.
    */
   public static class Program {
      public int program;
      public int vs;
      public int fs;

      public Program(int program, int vs, int fs) {
         this.program = program;
         this.vs = vs;
         this.fs = fs;
      }
   }

   /**
    * Name of the first program passed to registerProgram; setDefaultProgram selects it.
    */
   public static String defaultProgramName;
   public static HashMap<String, Program> programs = new HashMap<>();
   /**
    * Static, so the depth is shared by every instance while each instance has its own matrixStack;
    * pushMatrix and popMatrix must stay paired, and more than 16 nested pushes run past the
    * stack's length.
    */
   public static int matrixStackDepth = 0;
   /**
    * Only element 2 is read here, by isBufferRender.
    */
   public int[] bufferRenderState;
   public int colorLocation;
   public float[] color;
   public int currentProgram;
   /**
    * GL texture name last set up by drawQuadrangle, or -1 to force its next call to rebind the
    * texture and buffers.
    */
   public int currentTexture;
   /**
    * Stencil reference value for the next mask; startMask keeps it within 1..126.
    */
   public byte maskLevel;
   // save old viewport data
   public int[] savedViewPort;

   public float[] cameraMatrix;
   /**
    * False whenever worldMatrix has changed since its last upload; uploadMatrix sets it again.
    */
   public boolean matrixUploaded;
   public float[][] matrixStack;
   public int positionLocation;
   public float[] projectionMatrix;
   public int screenHeight;
   public int screenWidth;
   public int textureLocation;
   /**
    * Combined matrix sent as uni_MatrixWorld: loadIdentity resets it to projection × camera, and
    * translate, rotate and scale multiply onto it.
    */
   public float[] worldMatrix;
   public int worldMatrixLocation;
   /**
    * Program that was current before the last switch, or -1; setLastProgram returns to it.
    */
   public int lastProgram;

   public AdaEGL11(int width, int height) {
      // Sixteen saved 4×4 matrices for pushMatrix.
      this.matrixStack = new float[16][16];
      this.currentProgram = -1;
      this.lastProgram = -1;
      this.projectionMatrix = new float[16];
      this.cameraMatrix = new float[16];
      this.worldMatrix = new float[16];
      this.color = new float[4];
      this.currentTexture = -1;
      this.bufferRenderState = new int[5];
      this.savedViewPort = new int[2];
      this.maskLevel = 1;
      this.screenWidth = width;
      this.screenHeight = height;
      GLES20.glViewport(0, 0, width, height);
   }

   public static void checkProgramLink(int program) {
      int[] status = new int[1];
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
      if (status[0] == 0) {
         throw new RuntimeException("Link program error " + GLES20.glGetProgramInfoLog(program));
      }
   }

   public static void checkShader(int shader) {
      int[] status = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
      if (status[0] == 0) {
         throw new RuntimeException("Compile shader error " + GLES20.glGetShaderInfoLog(shader));
      }
   }

   /**
    * Compiles name.vs and name.fs, links them, and writes the three GL names into the given entry;
    * a compile or link failure throws before the entry is updated, so it keeps program 0.
    */
   public static void compileProgram(String name, Program program) {
      String vertexSource = readShaderSource(name + ".vs");
      String fragmentSource = readShaderSource(name + ".fs");
      int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
      GLES20.glShaderSource(vertexShader, vertexSource);
      GLES20.glCompileShader(vertexShader);
      checkShader(vertexShader);
      int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
      GLES20.glShaderSource(fragmentShader, fragmentSource);
      GLES20.glCompileShader(fragmentShader);
      checkShader(fragmentShader);
      int programId = GLES20.glCreateProgram();
      GLES20.glAttachShader(programId, vertexShader);
      GLES20.glAttachShader(programId, fragmentShader);
      GLES20.glLinkProgram(programId);
      checkProgramLink(programId);
      program.vs = vertexShader;
      program.fs = fragmentShader;
      program.program = programId;
   }

   /**
    * Deletes every compiled program and its shaders and resets program to 0, so a later
    * loadProgram compiles them again; the map entries and defaultProgramName stay.
    */
   public static void freeProgram() {
      Iterator<Map.Entry<String, Program>> iterator = programs.entrySet().iterator();

      while(iterator.hasNext()) {
         Program program = iterator.next().getValue();
         if (program.program != 0) {
            GLES20.glDeleteProgram(program.program);
            GLES20.glDeleteShader(program.vs);
            GLES20.glDeleteShader(program.fs);
            program.program = 0;
         }
      }
   }

   /**
    * Sends the world matrix only if it changed, so several draws under one transform upload it
    * once.
    */
   public final void uploadMatrix() {
      if (!this.matrixUploaded) {
         GLES20.glUniformMatrix4fv(this.worldMatrixLocation, 1, false, this.worldMatrix, 0);
         this.matrixUploaded = true;
      }
   }

   /**
    * Compiles each registered program whose program is still 0; like every GLES20 call it needs a
    * current GL context.
    */
   public static void loadProgram() {
      Iterator<Map.Entry<String, Program>> iterator = programs.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<String, Program> entry = iterator.next();
         Program program = entry.getValue();
         String name = entry.getKey();
         if (program.program == 0) {
            compileProgram(name, program);
         }
      }

   }

   public static String readShaderSource(String path) {
      try {
         InputStream stream = AdaResource.getResourceContent(path);
         // The array is sized from available() and filled with a single read, then decoded as
         // UTF-8; any exception, including a missing resource, becomes a RuntimeException naming
         // the path.
         byte[] data = new byte[stream.available()];
         stream.read(data);
         stream.close();
         return new String(data, "utf-8");
      } catch (Exception exception) {
         throw new RuntimeException("Don't load shader " + path);
      }
   }

   /**
    * Adds an uncompiled entry for a new name; repeating a name does nothing. The first name ever
    * added becomes the default program.
    */
   public static void registerProgram(String name) {
      if (!programs.containsKey(name)) {
         programs.put(name, new Program(0, 0, 0));
         if (programs.size() == 1) {
            defaultProgramName = name;
         }
      }

   }

   public void bufferPositionData(int size, int type, ByteBuffer buffer) {
      GLES20.glVertexAttribPointer(this.positionLocation, size, type, false, 0, buffer);
   }

   /**
    * Remembers the current screen size before switching the GL viewport, and resetViewPort
    * restores it. screenWidth and screenHeight are left unchanged here, so setPerspectiveAngle
    * still uses the screen size.
    */
   public void changeViewPort(int width, int height) {
      this.savedViewPort[0] = this.screenWidth;
      this.savedViewPort[1] = this.screenHeight;
      GLES20.glViewport(0, 0, width, height);
   }

   /**
    * Begins writing a mask shape: every fragment drawn writes maskLevel into the stencil buffer,
    * and only the alpha channel of the color buffer is written.
    */
   public void defineMask() {
      GLES20.glEnable(GLES20.GL_STENCIL_TEST);
      GLES20.glStencilFunc(GLES20.GL_ALWAYS, this.maskLevel, 255);
      GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
      GLES20.glColorMask(false, false, false, true);
   }

   /**
    * Draws one quad as a four-index triangle fan; indexOffset is a byte offset into the element
    * buffer. The texture and all three buffer bindings are set up only when the texture differs
    * from the last call, so callers must keep one buffer set per texture, or reset currentTexture
    * through glBindTexture or useProgram.
    */
   public void drawQuadrangle(int texture, int vertexBuffer, int texCoordBuffer, int indexBuffer, int indexOffset) {
      if (this.currentTexture != texture) {
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
         GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_SHORT, false, 0, 0);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
         GLES20.glVertexAttribPointer(this.textureLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
         this.currentTexture = texture;
      }

      this.uploadMatrix();
      GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, indexOffset);
   }

   public float[] getCameraMatrix() {
      return this.cameraMatrix;
   }

   public float[] getColor() {
      return this.color;
   }

   public float[] getWorldMatrix() {
      return this.worldMatrix;
   }

   public void glBindBuffer(int target, int buffer) {
      GLES20.glBindBuffer(target, buffer);
   }

   public void glBindTexture(int target, int texture) {
      GLES20.glBindTexture(target, texture);
      // Resetting currentTexture makes the next drawQuadrangle rebind its texture and buffers
      // instead of drawing with this one.
      this.currentTexture = -1;
   }

   public void glBlendFunc(int sfactor, int dfactor) {
      GLES20.glBlendFunc(sfactor, dfactor);
   }

   public void glBufferData(int target, int size, ByteBuffer data, int usage) {
      GLES20.glBufferData(target, size, data, usage);
   }

   public void glClear(int mask) {
      GLES20.glClear(mask);
   }

   public void glClearColor(float red, float green, float blue, float alpha) {
      GLES20.glClearColor(red, green, blue, alpha);
   }

   /**
    * Keeps the color so useProgram can upload it to each newly selected program.
    */
   public void glColor4f(float red, float green, float blue, float alpha) {
      this.color[0] = red;
      color[1] = green;
      color[2] = blue;
      color[3] = alpha;
      GLES20.glUniform4fv(this.colorLocation, 1, this.color, 0);
   }

   public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
      GLES20.glColorMask(red, green, blue, alpha);
   }

   public void glDeleteBuffers(int count, int[] buffers, int offset) {
      GLES20.glDeleteBuffers(count, buffers, offset);
   }

   public void glDeleteTextures(int count, int[] textures, int offset) {
      GLES20.glDeleteTextures(count, textures, offset);
   }

   public void glDisable(int cap) {
      GLES20.glDisable(cap);
   }

   public void glDrawArrays(int mode, int first, int count) {
      this.uploadMatrix();
      GLES20.glDrawArrays(mode, first, count);
   }

   public void glGenBuffers(int count, int[] buffers, int offset) {
      GLES20.glGenBuffers(count, buffers, offset);
   }

   public void glGenTextures(int count, int[] textures, int offset) {
      GLES20.glGenTextures(count, textures, offset);
   }

   public void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
      GLES20.glReadPixels(x, y, width, height, format, type, pixels);
   }

   public void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
      GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
   }

   public void glTexParameterf(int target, int name, float value) {
      GLES20.glTexParameterf(target, name, value);
   }

   /**
    * Switches to program 0 for the upload and back afterwards. Traced through useProgram, with
    * program P current this leaves P current and lastProgram at 0.
    */
   public void glTexSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height, int format, int type, ByteBuffer pixels) {
      int previousProgram = this.currentProgram;
      this.useProgram(0);
      GLES20.glTexSubImage2D(target, level, xOffset, yOffset, width, height, format, type, pixels);
      this.useProgram(previousProgram);
   }

   public boolean isBufferRender() {
      return this.bufferRenderState[2] == 1;
   }

   /**
    * Sets the world matrix to projection × camera rather than to identity, so drawing coordinates
    * stay in the space set by setPerspectiveAngle.
    */
   public void loadIdentity() {
      Matrix.multiplyMM(this.worldMatrix, 0, this.projectionMatrix, 0, this.cameraMatrix, 0);
      this.matrixUploaded = false;
   }

   public void popMatrix() {
      // Pre-decrements the shared depth to restore the matrix saved by the matching pushMatrix;
      // popping at depth 0 indexes -1 and throws.
      System.arraycopy(this.matrixStack[--matrixStackDepth], 0, this.worldMatrix, 0, 16);
      this.matrixUploaded = false;
   }

   public void pushMatrix() {
      // Leaves matrixUploaded alone, because worldMatrix itself is unchanged.
      System.arraycopy(this.worldMatrix, 0, this.matrixStack[matrixStackDepth++], 0, 16);
   }

   /**
    * Restores the size stored by changeViewPort into screenWidth and screenHeight as well as into
    * the viewport.
    */
   public void resetViewPort() {
      GLES20.glViewport(0, 0, this.screenWidth = this.savedViewPort[0], this.screenHeight = this.savedViewPort[1]);
   }

   public void rotate(float angle, float x, float y, float z) {
      Matrix.rotateM(this.worldMatrix, 0, angle, x, y, z);
      this.matrixUploaded = false;
   }

   public void scale(float x, float y, float z) {
      Matrix.scaleM(this.worldMatrix, 0, x, y, z);
      this.matrixUploaded = false;
   }

   public void setDefaultProgram() {
      setProgram(defaultProgramName);
   }

   public void setLastProgram() {
      useProgram(lastProgram);
   }

   /**
    * A positive angle builds a perspective frustum with near plane 1 and far plane
    * Float.MAX_VALUE; zero or negative builds a pixel-space orthographic projection. Neither path
    * touches worldMatrix, so loadIdentity must follow for the change to show.
    */
   public void setPerspectiveAngle(float angle) {
      if (angle > 0.0F) {
         float tangent = (float)Math.tan(Math.toRadians(angle));
         float aspect = (float)this.screenWidth / (float)this.screenHeight;
         // Bottom is +tangent and top is -tangent, so y grows downward as in the orthographic
         // case. Example: angle 45 on 800×480 gives tangent 1 and aspect about 1.667, so x spans
         // -1.667..1.667 at the near plane.
         Matrix.frustumM(this.projectionMatrix, 0, -tangent * aspect, tangent * aspect, tangent, -tangent, 1.0F, Float.MAX_VALUE);
         Matrix.setLookAtM(this.cameraMatrix, 0, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
      } else {
         // Maps x 0..screenWidth and y 0..screenHeight with y = 0 at the top, so one unit is one
         // pixel.
         Matrix.orthoM(this.projectionMatrix, 0, 0.0F, this.screenWidth, this.screenHeight, 0.0F, 1.0F, -1.0F);
         Matrix.setIdentityM(this.cameraMatrix, 0);
      }

   }

   /**
    * Looks the name up as registered; an unknown name gives null from programs.get and the
    * dereference throws. Before loadProgram the id is 0, which unbinds any program.
    */
   public void setProgram(String name) {
      this.useProgram(programs.get(name).program);
   }

   public void setWorldMatrix(float[] matrix) {
      System.arraycopy(matrix, 0, this.worldMatrix, 0, 16);
      this.matrixUploaded = false;
   }

   public void startMask() {
      // Restricts later drawing to pixels whose stencil equals the level written by defineMask,
      // then advances the level so the next mask writes a fresh value.
      GLES20.glStencilFunc(GLES20.GL_EQUAL, this.maskLevel, 255);
      GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
      GLES20.glColorMask(true, true, true, true);
      ++this.maskLevel;
      // Example: a level of 126 increments to 127 and is reset to 1, so 127 is never used as a
      // reference.
      if (this.maskLevel >= 127) {
         this.maskLevel = 1;
      }

   }

   public void stopMask() {
      GLES20.glDisable(GLES20.GL_STENCIL_TEST);
   }

   public void translate(float x, float y, float z) {
      Matrix.translateM(this.worldMatrix, 0, x, y, z);
      this.matrixUploaded = false;
   }

   public void useProgram(int program) {
      // Negative ids, such as the initial lastProgram of -1, are ignored, so setLastProgram does
      // nothing before the first switch.
      if (program >= 0 && this.currentProgram != program) {
         GLES20.glUseProgram(program);
         this.lastProgram = this.currentProgram;
         this.currentProgram = program;
         this.currentTexture = -1;
         // Program 0 unbinds the shaders and has no locations to look up; the previous locations
         // stay in the fields.
         if (program != 0) {
            this.worldMatrixLocation = GLES20.glGetUniformLocation(program, "uni_MatrixWorld");
            // The new program gets the current world matrix and color at once, so state set while
            // another program was active carries over.
            GLES20.glUniformMatrix4fv(this.worldMatrixLocation, 1, false, this.worldMatrix, 0);
            this.colorLocation = GLES20.glGetUniformLocation(program, "uni_Color");
            GLES20.glUniform4fv(this.colorLocation, 1, this.color, 0);
            this.positionLocation = GLES20.glGetAttribLocation(program, "att_Position");
            GLES20.glEnableVertexAttribArray(this.positionLocation);
            this.textureLocation = GLES20.glGetAttribLocation(program, "att_Texture");
            // A program without att_Texture leaves that attribute disabled and unbinds the array
            // buffer, which client-memory pointers such as the one bufferPositionData passes need.
            if (this.textureLocation != -1) {
                GLES20.glEnableVertexAttribArray(this.textureLocation);
            } else {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
         }
      } else if (this.currentProgram == program) {
         this.lastProgram = this.currentProgram;
      }
   }
}
