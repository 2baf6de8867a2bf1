/*
 * A touchable, optionally animated rectangle that tick drives once per frame, turning touch
 * gestures into states 0 idle, 1 pressed, 2 dragging, 3 clicked and 4 disabled. Each state maps
 * through stateMap to an animation frame, and a sound may play on a change. The static current
 * field lets only one actor own a touch at a time. hitTest uses the matrix captured by the latest
 * draw to bring the touch point into the actor's space.
 */
package engine6.extend;

import engine6.adapter.AdaEGL11;
import engine6.common.IntVector;
import engine6.engine.Animation;
import engine6.engine.DrawCommands;
import engine6.engine.MusicTrack;
import engine6.engine.ScriptThread;
import engine6.engine.SpriteImage;
import engine6.engine.TouchTracker;

public class Actor {

	public static Actor current;
	public static boolean currentPending;
	public static IntVector frameData = new IntVector();
	public static Point2 tmpPoint = new Point2();
	public static Point2 tmpPointB = new Point2();
	public boolean disabled;
	public int stateIndex;
	public int[] bounds = new int[4];
	public Transform2D motion = new Transform2D();
	public int state = 0;
	public String[] sounds;
	public boolean touched;
	public boolean wasHit;
	public int[] stateMap;
	public AnimPlayer anim;
	public int hitX;
	public int hitY;
	public int offsetX;
	public int offsetY;

	/**
	 * After an actor lets go, currentPending keeps isCurrentActive true until this call; current
	 * is cleared only when no gesture is active and nothing was just released.
	 */
	public static void resetCurrent() {
		if (TouchTracker.getGesture() == 0 && !currentPending) {
			current = null;
		}
		currentPending = false;
	}

	public static boolean isCurrentActive() {
		return current != null || currentPending;
	}

	public Actor(String action, int newStateMapIndex, int layer) {
		this(action, newStateMapIndex, 0, 0, layer);
	}

	public Actor(String action, int newStateMapIndex, int offsetX,
			int offsetY, int layer) {
		if (action != null) {
			anim = new AnimPlayer(action, -1, layer);
			anim.setFrame(0);
			frameData.clear();
			final Animation action0 = anim.getAction();
			// Values 1 to 4 of frame 0's effects become the box x, y, width and height.
			action0.collectFrameEffects(frameData, 0, 0);
			for (int i = 1; i < 5; ++i) {
				bounds[i - 1] = frameData.get(i);
			}
			sounds = new String[5];
			for (int i = 0; i < newStateMapIndex; ++i) {
				frameData.clear();
				action0.collectFrameEvents(frameData, i, 0, false);
				if (frameData.getSize() >= 1) {
					sounds[i] = soundFileName(frameData.get(0));
				}
			}
		}
		// Maps state to frame: 2 gives {0,1,0,0,2}, 3 or 4 gives {0,1,0,2,3}.
		final int[] stateMaps = new int[5];
		if (newStateMapIndex == 1) {
			stateMap = new int[] { 0, 0, 0, 0, 1 };
		} else if (newStateMapIndex == 2) {
			stateMap = new int[] { 0, 1, 0, 0, 2 };
		} else if (newStateMapIndex == 3 || newStateMapIndex == 4) {
			stateMaps[1] = 1;
			stateMaps[3] = 2;
			stateMaps[4] = 3;
			stateMap = stateMaps;
		}
		final int x = bounds[0];
		final int y = bounds[1];
		// Layers 4, 6 and 2 mirror the box across the y axis, the x axis or both: x 10 with width
		// 50 becomes -60, spanning -60 to -10.
		switch (layer) {
		case 4:
			bounds[0] = -x - bounds[2];
			break;
		case 6:
			bounds[1] = -y - bounds[3];
			break;
		case 2:
			bounds[0] = -x - bounds[2];
			bounds[1] = -y - bounds[3];
			break;
		}
		moveTo(offsetX, offsetY);
	}

	public Actor(int width, int height, int anchor, int layer) {
		this(null, 4, 0, 0, layer);
		bounds[0] = SpriteImage.getAnchorOffsetX(anchor, width);
		bounds[1] = SpriteImage.getAnchorOffsetY(anchor, height);
		bounds[2] = width;
		bounds[3] = height;
		moveTo(0, 0);
	}

	public int[] getBounds() {
		return bounds;
	}

	public final String soundFileName(int sound) {
		String str = "";
		// Left-pads with zeros to four digits: 7 gives "0007.wav", 42 gives "0042.wav" and 0 gives
		// "0000.wav".
		for (int i = Math.max(sound, 1); i < 1000; i *= 10) {
			str += "0";
		}
		// Numbers of 1000 or more get no padding, so 12345 gives "12345.wav".
		str += sound + ".wav";
		return str;
	}

	public void setSounds(String[] sounds) {
		this.sounds = sounds;
	}

	public void setSound(String track, String name) {
		if (anim != null) {
			anim.addSimpleEvent(track, name);
		}
	}

	public void setDisabled(boolean disabled) {
		if (this.disabled == disabled) {
			return;
		}
		this.disabled = disabled;
		if (disabled) {
			state = 4;
		} else {
			state = 0;
		}
		applyState(state);
		if (current == this) {
			current = null;
		}
	}

	public void updateState() {
		if (state != 4) {
			changeState(0);
		}
	}

	public void moveTo(int x, int y) {
		if (offsetX == x && offsetY == y) {
			return;
		}
		// shift the bounds from the old offset to the new one
		bounds[0] = bounds[0] - offsetX + x;
		bounds[1] = bounds[1] - offsetY + y;
		offsetX = x;
		offsetY = y;
	}

	public void draw(AdaEGL11 egl) {
		motion.copyFrom(DrawCommands.currentMatrix);
		if (anim != null) {
			final Animation action = anim.getAction();
			action.drawTransformed(egl, anim.frameIndex, -1,
					anim.frame, offsetX, offsetY, anim.layer,
					anim.events);
		}
	}

	public void update() {
		DrawCommands.addActorDraw(this);
	}

	public int tick(ScriptThread thread) {
		// advance runs on every tick that has an animation; the idle frame returns only in state
		// 0, once the animation has finished or has a single frame.
		if ((anim == null || anim.advance() || anim.frameCount == 1)
				&& state == 0) {
			applyState(0);
		}
		if (disabled) {
			return 0;
		}
		// gesture: 0 = released, 1 = pressed, 2 = dragged
		int gesture = 0;
		// A clicked actor, or one whose thread is busy, is handled as released, so state 3 lasts
		// one tick and then drops to 0.
		if (!thread.isIdle() || state == 3) {
			gesture = 0;
		} else {
			gesture = TouchTracker.getGesture();
		}
		if (gesture == 1) {
			// touched is set on every pressed tick, hit or not, so a touch already down before
			// reaching the actor cannot press it.
			if (state == 0 && !touched) {
				if (hitTest(false)) {
					changeState(1);
				}
			}
			touched = true;
		}
		if (gesture == 2) {
			if (state == 1 || state == 2) {
				wasHit = hitTest(true);
				changeState(2);
			}
		}
		if (gesture == 0) {
			// Parsed as state == 1 || (state == 2 && wasHit): a drag clicks only if it ended
			// within the drag margin.
			if (state == 1 || state == 2 && wasHit) {
				changeState(3);
			} else {
				changeState(0);
			}
			touched = false;
		}
		return state;
	}

	public final void applyState(int index) {
		final int frame = stateMap[index];
		// Unchanged frames are skipped, so sounds play only on a real change; while dragging,
		// state is already 2, which keeps it silent.
		if (stateIndex == frame) {
			return;
		}
		stateIndex = frame;
		if (sounds != null) {
			final String sound = sounds[index];
			if (sound != null && state != 2) {
				MusicTrack.playEffect(sound, false);
			}
		}
		if (anim == null) {
			return;
		}
		anim.setFrame(stateMap[index]);
	}

	public final boolean hitTest(boolean drag) {
		tmpPoint.set(TouchTracker.getX(), TouchTracker.getY());
		motion.inverseTransform(tmpPoint, tmpPointB);
		final int hitX = this.hitX = (int) tmpPointB.x;
		final int hitY = this.hitY = (int) tmpPointB.y;
		// Drags get a 32-unit margin and edges are exclusive: bounds {10,20,50,30} accept drag x
		// from -21 to 91.
		final int gap = drag ? 32 : 0;
		if (hitX > bounds[0] - gap
				&& hitX < bounds[0] + bounds[2] + gap) {
			if (hitY > bounds[1] - gap
					&& hitY < bounds[1] + bounds[3] + gap) {
				return true;
			}
		}
		return false;
	}

	public final void changeState(int newState) {
		// Another actor owning the touch blocks this one; any nonzero state claims ownership.
		if (current != this && current != null) {
			return;
		}
		if (newState == 0) {
			if (current == this) {
				current = null;
				currentPending = true;
			}
		} else {
			current = this;
		}
		// Going from 3 to 0 skips applyState, so the click frame stays shown.
		final boolean clickEnded = state == 3 && newState == 0;
		state = newState;
		// Dragging shows the pressed frame while within the margin and the idle frame otherwise.
		if (newState == 2) {
			newState = wasHit ? 1 : 0;
		}
		if (!clickEnded) {
			applyState(newState);
		}
	}

}
