/*
 * Turns raw touch events into a numeric state: 1 after a press, 2 once the pointer moves at least
 * 15 from the press point, 0 when idle. On release the outcome is kept in gesture until
 * clearGesture or reset.
 */
package engine6.engine;

public final class TouchTracker {
  public static int gestureState;
  public static int downX = -1;
  public static int downY = -1;
  public static int touchX = -1;
  public static int touchY = -1;
  public static int gesture;

  public static synchronized void onTouch(
      int x,
      int y,
      boolean pressed) {
    // A release more than 15 from the last position on either axis counts as movement and turns a
    // still-pressed state into gesture 2.
    int moved = Math.abs(touchX - x) <= 15 && Math.abs(touchY - y) <= 15 ? 0 : 1;
    touchX = x;
    touchY = y;
    if (!pressed && gestureState != 0) {
      if (moved != 0 && gestureState == 1) {
        gesture = 2;
      } else {
        gesture = gestureState;
      }
      gestureState = 0;
    } else {
      if (pressed && gestureState == 0) {
        gestureState = 1;
      }
      if (pressed) {
        downX = x;
        downY = y;
      }
    }
  }

  public static void clearGesture() {
    gesture = 0;
  }

  public static int getGesture() {
    // The finished gesture is reported only once the touch is idle; during a touch the live state
    // is returned.
    if (gesture != 0 && gestureState == 0) {
      return gesture;
    }
    return gestureState;
  }

  public static int getX() {
    return touchX;
  }

  public static int getY() {
    return touchY;
  }

  public static synchronized void onPointerMove(int x, int y) {
    // Example: a press at (100, 100) followed by a move to (115, 100) reaches the 15 threshold,
    // which switches state 1 to 2 and records 1 in gesture.
    if (gestureState == 1
        && (Math.abs(downX - x) >= 15 || Math.abs(downY - y) >= 15)) {
      gesture = gestureState;
      gestureState = 2;
    }
    touchX = x;
    touchY = y;
  }

  public static void reset() {
    gestureState = 0;
    gesture = 0;
  }

  public static void onIdle() {}
}
