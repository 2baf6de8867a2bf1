/*
 * Tracks playback of one named Animation: the chosen sequence in frameIndex, the position in
 * frame, and whether it loops. setFrame reloads the Animation by name to refresh loop and
 * frameCount. advance steps the position each tick and reports when a non-looping sequence has run
 * out.
 */
package engine6.extend;

import engine6.common.ObjVector;
import engine6.engine.Animation;

public class AnimPlayer {

	public String actionName;
	public int frameIndex;
	public boolean loop;
	public int frame;
	public int frameCount;
	public ObjVector events;
	public boolean finished;
	public int layer;
	public int nextFrame;

	public AnimPlayer(String action, int frame, int layer) {
		this.layer = layer;
		this.actionName = action;
		if (frame < 0) {
			// A negative frame is stored without loading the animation, leaving loop and
			// frameCount unset.
			frameIndex = frame;
		} else {
			setFrame(frame); // set loop, frameCount
		}
		this.nextFrame = -1;
	}

	public Animation getAction() {
		return Animation.load(actionName);
	}

	public void clearEvents() {
		this.events = null;
	}

	public void setFrame(int frame) {
		frameIndex = frame;
		Animation action = Animation.load(actionName);
		action.drawAllTracks(frame, events);
		loop = action.isLooping(frame);
		frameCount = action.getFrameCount(frame);
		this.frame = 0;
	}

	/**
	 * An existing binding with the same track and match is updated in place. Otherwise a new one is
	 * appended.
	 */
	public void addEvent(String track, int match, String name, int index) {
		if (events == null) {
			events = new ObjVector();
		}
		for (int i = 0; i < events.size(); ++i) {
			final Binding binding = (Binding) events.get(i);
			if (binding.key.equals(track) && binding.match == match) {
				binding.target = name;
				binding.index = index;
				return;
			}
		}
		events.append(new Binding(track, match, name, index));
	}

	public void setNextFrame(int frame) {
		this.nextFrame = frame;
	}

	public boolean advance() {
		this.finished = false;
		++this.frame;
		// With frameCount 3 and looping, frame runs 1, 2, 0; a looping single frame is never
		// reset, and a non-looping sequence reports finished on every call past its end.
		if (this.frame >= this.frameCount) {
			if (this.loop) {
				if (this.frameCount > 1) {
					this.frame = 0;
				}
			} else {
				this.finished = true;
			}
		}
		return this.finished;
	}

	public void addSimpleEvent(String track, String name) {
		addEvent(track, -1, name, -1);
	}

	public void setFrameLooped(int frame) {
		this.frame = frame;
		// Wraps only looping multi-frame sequences: 7 with frameCount 3 becomes 1.
		if (frame >= this.frameCount && this.loop && this.frameCount > 1) {
			this.frame %= this.frameCount;
		}
	}

}
