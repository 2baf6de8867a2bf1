/*
 * Records drawing operations into per-layer lists during a frame and replays them later through
 * the GL adapter. Each add method takes the next preallocated DrawCommand from commandPool, writes
 * an opcode plus its integer or object arguments, and appends it to the list for currentLayer;
 * nothing is drawn at that point. render walks the layers in index order, skips hidden ones, and
 * dispatches each command by opcode, updating the shared tint, opacity and matrix-mirror state as
 * it goes. reset must run between frames to empty the lists, rewind the pool and restore that
 * state.
 */
package engine6.engine;

import android.opengl.GLES20;
import engine6.common.ObjVector;
import engine6.common.ScriptUtil;
import engine6.adapter.AdaEGL11;
import engine6.engine.detail.Color4;
import engine6.engine.detail.DrawCommand;
import engine6.extend.Actor;
import engine6.extend.StyledText;
import engine6.extend.Transform2D;

public final class DrawCommands {
  /**
   * Thirty-three command lists indexed by layer; render visits them from 0 upward, so commands on
   * a higher layer draw over those on a lower one.
   */
  public static ObjVector[] layers;
  /**
   * Fixed pool of 2048 commands reused every frame; at most that many can be recorded between
   * calls to reset, since the next add would index past the array. Fields a builder does not write
   * keep their values from the command's previous use.
   */
  public static DrawCommand[] commandPool;
  /**
   * Next free pool slot, which is also the count of commands recorded since the last reset.
   */
  public static int commandIndex;
  /**
   * Layer the add methods append to; setLayer keeps it within 1 to 32, so these builders never
   * write to layer 0.
   */
  public static int currentLayer;

  /**
   * Color applied to GL by the color and opacity opcodes during render; its alpha is taken from
   * tintAlpha.
   */
  public static Color4 colorTint;
  /**
   * Opacity from the latest rendered opacity command, kept so that a later color change reuses it
   * instead of resetting alpha.
   */
  public static float tintAlpha;
  /**
   * Saved copies of currentMatrix for push commands; there are 16 slots, of which render fills at
   * most 15.
   */
  public static Transform2D[] matrixStack;
  /**
   * Two-dimensional mirror of the transforms sent to GL, updated by the translate, rotate, scale
   * and pop opcodes; z components are not tracked.
   */
  public static Transform2D currentMatrix;

  /**
   * Per-layer flag read by render; reset leaves it untouched, so a hidden layer stays hidden
   * across frames while its commands still use pool slots.
   */
  public static boolean[] layerVisible;
  /**
   * Number of pushed matrices during render; push and pop opcodes beyond the stack's bounds are
   * ignored instead of failing.
   */
  public static int matrixDepth;

  static {
    layers = new ObjVector[33];
    layerVisible = new boolean[33];
    for (int i = 0; i < layers.length; i++) {
      layers[i] = new ObjVector();
      layerVisible[i] = true;
    }
    // Starts on layer 1, the lowest index setLayer accepts.
    currentLayer = 1;
    commandPool = new DrawCommand[2048];
    for (int i = 0; i < commandPool.length; i++) {
      commandPool[i] = new DrawCommand();
    }
    // Charges 2048 × 60 = 122,880 to MemoryManager once, when the class is first loaded.
    MemoryManager.allocate(commandPool.length * 60);
    colorTint = new Color4();
    tintAlpha = 1.0F;
    matrixStack = new Transform2D[16];
    for (int i = 0; i < matrixStack.length; i++) {
      matrixStack[i] = new Transform2D();
    }
    currentMatrix = new Transform2D();
  }

  public static void setLayerVisible(int layer, boolean on) {
    layerVisible[layer] = on;
  }

  public static void addOpacity(int alpha) {
    // Percent opacity; render divides it by 100, so 50 gives an alpha of 0.5, applied to the
    // current tint at once and to later colors.
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 28;
    cmd.arg0 = alpha;
    layers[currentLayer].append(cmd);
  }

  public static void popMatrix() {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 22;
    layers[currentLayer].append(cmd);
  }

  public static void setLayer(int index) {
    // Rejects 0 and anything above 32 with IllegalArgumentException, even though layers holds 33
    // entries.
    if (index < 1 || index > 32) {
      throw new IllegalArgumentException();
    }
    currentLayer = index;
  }

  /**
   * render passes all three values to gl.translate but only x and y to currentMatrix.
   */
  public static void addTranslate(int x, int y, int z) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 23;
    cmd.arg0 = x;
    cmd.arg1 = y;
    cmd.arg2 = z;
    layers[currentLayer].append(cmd);
  }

  /**
   * A negative w or h records a command that turns masking off when rendered; non-negative sizes
   * draw the rectangle into the mask instead.
   */
  public static void addClipRect(int x, int y, int w, int h) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 5;
    cmd.arg0 = x;
    cmd.arg1 = y;
    cmd.arg2 = w;
    cmd.arg3 = h;
    layers[currentLayer].append(cmd);
  }

  public static void addTextStyle(
      int size,
      int shadowColor,
      int outlineColor,
      int mode) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 40;
    cmd.arg0 = size;
    cmd.arg1 = shadowColor;
    cmd.arg2 = outlineColor;
    cmd.arg3 = mode;
    layers[currentLayer].append(cmd);
  }

  /**
   * Drawing is deferred to script.drawCustom, which receives the whole command and so can read
   * name and the eight integers.
   */
  public static void addCustomObject(
      ScriptInvoker script,
      String name,
      int arg0,
      int arg1,
      int arg2,
      int arg3,
      int arg4,
      int arg5,
      int arg6,
      int arg7) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 90;
    cmd.invoker = script;
    cmd.target = name;
    cmd.arg0 = arg0;
    cmd.arg1 = arg1;
    cmd.arg2 = arg2;
    cmd.arg3 = arg3;
    cmd.arg4 = arg4;
    cmd.arg5 = arg5;
    cmd.arg6 = arg6;
    cmd.arg7 = arg7;
    layers[currentLayer].append(cmd);
  }

  /**
   * Push and pop touch the matrix stack only when render reaches them, so they must balance in
   * render order, which is layer order, not the order of these calls.
   */
  public static void pushMatrix() {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 21;
    layers[currentLayer].append(cmd);
  }

  /**
   * arg0 records the form: 1 for a system color index in arg1, 3 for red, green and blue in arg1
   * to arg3.
   */
  public static void addColorIndex(int colorIndex) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 27;
    cmd.arg0 = 1;
    cmd.arg1 = colorIndex;
    layers[currentLayer].append(cmd);
  }

  public static void addCircleOutline(int x, int y, int radius) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 11;
    cmd.arg0 = x;
    cmd.arg1 = y;
    cmd.arg2 = radius;
    layers[currentLayer].append(cmd);
  }

  /**
   * Components run from 0 to 255; render divides by 255, so (255, 128, 0) becomes about (1.0,
   * 0.50, 0.0).
   */
  public static void addColorRgb(int red, int green, int blue) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 27;
    cmd.arg0 = 3;
    cmd.arg1 = red;
    cmd.arg2 = green;
    cmd.arg3 = blue;
    layers[currentLayer].append(cmd);
  }

  /**
   * Angle is in degrees; render converts it only for currentMatrix and passes the raw value with
   * the axis to gl.rotate.
   */
  public static void addRotate(int angle, int x, int y, int z) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 24;
    cmd.arg0 = angle;
    cmd.arg1 = x;
    cmd.arg2 = y;
    cmd.arg3 = z;
    layers[currentLayer].append(cmd);
  }

  public static void stopMask() {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 4;
    layers[currentLayer].append(cmd);
  }

  /**
   * Scales are percentages, so 150 becomes 1.5 at render; sz reaches GL only, not currentMatrix.
   */
  public static void addScale(int sx, int sy, int sz) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 25;
    cmd.arg0 = sx;
    cmd.arg1 = sy;
    cmd.arg2 = sz;
    layers[currentLayer].append(cmd);
  }

  /**
   * defineMask, startMask and stopMask map one-to-one onto the adapter calls of the same names;
   * addClipRect issues defineMask and startMask around a filled rectangle by itself.
   */
  public static void defineMask() {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 2;
    layers[currentLayer].append(cmd);
  }

  public static void addRectFill(int x, int y, int w, int h) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 15;
    cmd.arg0 = x;
    cmd.arg1 = y;
    cmd.arg2 = w;
    cmd.arg3 = h;
    layers[currentLayer].append(cmd);
  }

  public static void startMask() {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 3;
    layers[currentLayer].append(cmd);
  }

  /**
   * Switches the GL program by name when rendered; commands rendered after it, including those on
   * higher layers, run with that program until another program command.
   */
  public static void addProgram(String name) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 95;
    cmd.target = name;
    layers[currentLayer].append(cmd);
  }

  public static void addCircleFill(int x, int y, int radius) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 16;
    cmd.arg0 = x;
    cmd.arg1 = y;
    cmd.arg2 = radius;
    layers[currentLayer].append(cmd);
  }

  /**
   * Drawn through the shared TextRenderer, so the latest text style command rendered before it
   * applies.
   */
  public static void addNumberDraw(int number, int x, int y, int alignment) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 61;
    cmd.arg0 = number;
    cmd.arg1 = x;
    cmd.arg2 = y;
    cmd.arg3 = alignment;
    layers[currentLayer].append(cmd);
  }

  public static void addRectOutline(int x, int y, int w, int h) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 10;
    cmd.arg0 = x;
    cmd.arg1 = y;
    cmd.arg2 = w;
    cmd.arg3 = h;
    layers[currentLayer].append(cmd);
  }

  public static void addShapeDrawAt(SpriteImage sprite, int frame, int x, int y, int transform) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 30;
    cmd.target = sprite;
    cmd.arg0 = frame;
    cmd.arg1 = x;
    cmd.arg2 = y;
    cmd.arg3 = transform;
    layers[currentLayer].append(cmd);
  }

  public static void addShapeDraw(SpriteImage sprite, int frame) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 30;
    cmd.target = sprite;
    cmd.arg0 = frame;
    // a negative arg3 selects the plain frame draw when rendering
    cmd.arg3 = -1;
    layers[currentLayer].append(cmd);
  }

  /**
   * The five integers reach SpriteImage.drawNumber unchanged and in the same order.
   */
  public static void addShapeDrawFull(SpriteImage sprite, int arg0, int arg1, int arg2, int arg3, int arg4) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 31;
    cmd.target = sprite;
    cmd.arg0 = arg0;
    cmd.arg1 = arg1;
    cmd.arg2 = arg2;
    cmd.arg3 = arg3;
    cmd.arg4 = arg4;
    layers[currentLayer].append(cmd);
  }

  public static void addShapeLookup(
      SpriteImage sprite,
      String text,
      int arg0,
      int arg1,
      int arg2,
      int arg3) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 32;
    cmd.target = sprite;
    // Apart from target, a command carries only ints, so the string is pushed to ScriptUtil and
    // its handle is stored; render fetches it back with getScriptObj. The remaining arguments
    // shift up one slot.
    cmd.arg0 = ScriptUtil.pushObject(text);
    cmd.arg1 = arg0;
    cmd.arg2 = arg1;
    cmd.arg3 = arg2;
    cmd.arg4 = arg3;
    layers[currentLayer].append(cmd);
  }

  public static void addTextDraw(String text, int x, int y, int alignment) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 60;
    // Here target holds the string itself, because unlike in addShapeLookup the target field is
    // free.
    cmd.target = text;
    cmd.arg0 = x;
    cmd.arg1 = y;
    cmd.arg2 = alignment;
    layers[currentLayer].append(cmd);
  }

  public static void addDrawableDraw(StyledText text, int line, int lineCount, int x, int y) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 62;
    cmd.target = text;
    cmd.arg0 = line;
    cmd.arg1 = lineCount;
    cmd.arg2 = x;
    cmd.arg3 = y;
    layers[currentLayer].append(cmd);
  }

  public static void addAnimationDrawAt(
      Animation animation,
      int sequence,
      int track,
      int frame,
      int x,
      int y,
      int transform,
      ObjVector bindings) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 70;
    cmd.target = animation;
    cmd.arg0 = sequence;
    cmd.arg1 = track;
    cmd.arg2 = frame;
    cmd.arg3 = x;
    cmd.arg4 = y;
    cmd.arg5 = transform;
    // bindings are stored as a ScriptUtil handle; in this form, with position and transform, the
    // handle sits in arg6.
    cmd.arg6 = ScriptUtil.pushObject(bindings);
    cmd.arg7 = 0;
    layers[currentLayer].append(cmd);
  }

  public static void addAnimationDraw(
      Animation animation,
      int sequence,
      int track,
      int frame,
      int transform,
      ObjVector bindings) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 70;
    cmd.target = animation;
    cmd.arg0 = sequence;
    cmd.arg1 = track;
    cmd.arg2 = frame;
    cmd.arg3 = transform;
    // Without a position, the bindings handle lands in arg4 instead of arg6.
    cmd.arg4 = ScriptUtil.pushObject(bindings);
    // render tells the two animation forms apart by arg7, so both builders must set it.
    cmd.arg7 = 1;
    layers[currentLayer].append(cmd);
  }

  public static void addActorDraw(Actor actor) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 71;
    cmd.target = actor;
    layers[currentLayer].append(cmd);
  }

  public static void addClearColor(int color) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 0;
    // color is a system color index that GsConfig resolves at render time.
    cmd.arg0 = color;
    layers[currentLayer].append(cmd);
  }

  public static void addAdditiveBlend(boolean additive) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 6;
    cmd.arg0 = additive ? 1 : 0;
    layers[currentLayer].append(cmd);
  }

  public static void addLine(int x1, int y1, int x2, int y2) {
    DrawCommand cmd = commandPool[commandIndex++];
    cmd.opcode = 12;
    cmd.arg0 = x1;
    cmd.arg1 = y1;
    cmd.arg2 = x2;
    cmd.arg3 = y2;
    layers[currentLayer].append(cmd);
  }

  /**
   * Must run before each frame is recorded. It empties every layer, rewinds the pool to slot 0,
   * restores a white, fully opaque tint, selects layer 1, resets currentMatrix and zeroes the
   * matrix depth. Layer visibility, the blend mode and the GL program are left as they are.
   */
  public static void reset() {
    for (int i = 0; i < layers.length; i++) {
      layers[i].empty();
    }
    commandIndex = 0;
    tintAlpha = 1.0F;
    colorTint.setRgbaFloats(1.0F, 1.0F, 1.0F, 1.0F);
    setLayer(1);
    currentMatrix.reset();
    matrixDepth = 0;
  }

  /**
   * Only reads the layer lists; it neither empties them nor rewinds the pool. Tint, opacity,
   * blend, program and matrix depth carry over from one command to the next and from one layer to
   * the next.
   */
  public static void render(AdaEGL11 gl) {
    for (int i = 0; i < layers.length; i++) {
      ObjVector cmds = layers[i];
      if (!layerVisible[i]) {
        continue;
      }
      for (int j = 0; j < cmds.size(); j++) {
        DrawCommand cmd = (DrawCommand) cmds.get(j);
        switch (cmd.opcode) {
          case 10: {
            SpriteImage.drawRect(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, GLES20.GL_LINE_LOOP);
            break;
          }
          case 11: {
            SpriteImage.drawCircle(gl, cmd.arg0, cmd.arg1, cmd.arg2, GLES20.GL_LINE_LOOP);
            break;
          }
          case 12: {
            SpriteImage.drawLine(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
            break;
          }
          case 0: {
            Color4 color = GsConfig.getSystemColor(cmd.arg0);
            gl.glClearColor(color.red, color.green, color.blue, 1.0F);
            // Only the color buffer is cleared, to the system color given by arg0.
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            break;
          }
          case 21: {
            // One slot stays spare, so with 16 entries the 16th unbalanced push is dropped; a
            // dropped push also skips gl.pushMatrix, keeping GL and the mirror in step.
            if (matrixDepth < matrixStack.length - 1) {
              matrixStack[matrixDepth++].copyFrom(currentMatrix);
              gl.pushMatrix();
            }
            break;
          }
          case 22: {
            // A pop with nothing pushed is ignored for both GL and currentMatrix.
            if (matrixDepth > 0) {
              currentMatrix.copyFrom(matrixStack[--matrixDepth]);
              gl.popMatrix();
            }
            break;
          }
          case 70: {
            // arg7 is 1 from addAnimationDraw, with the bindings handle in arg4 and the flipped
            // draw; it is 0 from addAnimationDrawAt, with position in arg3 and arg4, transform in
            // arg5 and bindings in arg6.
            if (cmd.arg7 > 0) {
              ObjVector bindings = (ObjVector) ScriptUtil.getScriptObj(cmd.arg4).getObj();
              ((Animation) cmd.target).drawFlipped(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, bindings);
            } else {
              ObjVector bindings = (ObjVector) ScriptUtil.getScriptObj(cmd.arg6).getObj();
              ((Animation) cmd.target).drawTransformed(
                  gl,
                  cmd.arg0,
                  cmd.arg1,
                  cmd.arg2,
                  cmd.arg3,
                  cmd.arg4,
                  cmd.arg5,
                  bindings);
            }
            break;
          }
          case 71: {
            ((Actor) cmd.target).draw(gl);
            break;
          }
          case 6: {
            if (cmd.arg0 == 0) {
              // With false, blending is normal using one minus source alpha; with true, the source
              // is added onto the destination.
              gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
              gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            }
            break;
          }
          case 15: {
            SpriteImage.drawRect(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, GLES20.GL_TRIANGLE_FAN);
            break;
          }
          case 16: {
            SpriteImage.drawCircle(gl, cmd.arg0, cmd.arg1, cmd.arg2, GLES20.GL_TRIANGLE_FAN);
            break;
          }
          case 27: {
            // arg0 == 3: explicit RGB values, otherwise a system color index
            if (cmd.arg0 == 3) {
              colorTint.setRgbaFloats(cmd.arg1 / 255.0F, cmd.arg2 / 255.0F, cmd.arg3 / 255.0F, tintAlpha);
              colorTint.apply(gl);
            } else {
              Color4 color = GsConfig.getSystemColor(cmd.arg1);
              colorTint.setRgbaFloats(color.red, color.green, color.blue, tintAlpha);
              colorTint.apply(gl);
            }
            break;
          }
          case 28: {
            // Only the alpha is replaced; the tint's red, green and blue stay as the last color
            // command set them.
            tintAlpha = cmd.arg0 / 100.0F;
            colorTint.alpha = tintAlpha;
            colorTint.apply(gl);
            break;
          }
          case 40: {
            TextRenderer.getInstance().setStyle(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
            break;
          }
          case 5: {
            // Example: addClipRect(10, 10, 100, 50) masks to that rectangle using the shape
            // program and then restores the previous program, while addClipRect(0, 0, -1, -1) just
            // stops masking.
            if (cmd.arg2 >= 0 && cmd.arg3 >= 0) {
              gl.setProgram("shape");
              gl.defineMask();
              SpriteImage.drawRect(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, GLES20.GL_TRIANGLE_FAN);
              gl.startMask();
              gl.setLastProgram();
            } else {
              gl.stopMask();
            }
            break;
          }
          case 4: {
            gl.stopMask();
            break;
          }
          case 3: {
            gl.startMask();
            break;
          }
          case 2: {
            gl.defineMask();
            break;
          }
          case 30: {
            // addShapeDrawAt stores transform in arg3, so a negative transform also takes the plain
            // frame path.
            if (cmd.arg3 >= 0) {
              ((SpriteImage) cmd.target).drawFrameTransformed(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
            } else {
              ((SpriteImage) cmd.target).drawPieces(gl, cmd.arg0);
            }
            break;
          }
          case 31: {
            ((SpriteImage) cmd.target).drawNumber(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
            break;
          }
          case 32: {
            String text = (String) ScriptUtil.getScriptObj(cmd.arg0).getObj();
            ((SpriteImage) cmd.target).drawText(gl, text, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
            break;
          }
          case 24: {
            gl.rotate(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
            // degrees to radians
            currentMatrix.rotate(cmd.arg0 * 0.017453292519943295);
            break;
          }
          case 25: {
            // Percentages become factors, so 200 gives 2.0.
            float sx = cmd.arg0 / 100.0F;
            float sy = cmd.arg1 / 100.0F;
            gl.scale(sx, sy, cmd.arg2 / 100.0F);
            currentMatrix.scale(sx, sy);
            break;
          }
          case 23: {
            gl.translate(cmd.arg0, cmd.arg1, cmd.arg2);
            currentMatrix.translate(cmd.arg0, cmd.arg1);
            break;
          }
          case 61: {
            TextRenderer.getInstance().drawInt(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
            break;
          }
          case 60: {
            TextRenderer.getInstance().drawString(gl, (String) cmd.target, cmd.arg0, cmd.arg1, cmd.arg2);
            break;
          }
          case 62: {
            ((StyledText) cmd.target).draw(gl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
            break;
          }
          case 90: {
            cmd.invoker.drawCustom(gl, cmd);
            // Clearing invoker makes the pooled command drop its reference to the script once it
            // has drawn.
            cmd.invoker = null;
            break;
          }
          case 95: {
            gl.setProgram((String) cmd.target);
            break;
          }
          // Unknown opcodes are skipped.
          default: {
            break;
          }
        }
      }
    }
  }
}
