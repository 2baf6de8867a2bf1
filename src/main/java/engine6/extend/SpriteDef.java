/*
 * Holds a sprite's name, size and flags; when load is set, it also records SpriteImage.getFrameX
 * for each frame of the named image. The constructor takes height before width.
 */
package engine6.extend;

import engine6.engine.SpriteImage;

public class SpriteDef {

	public String name;
	public int height;
	public int width;
	public int flags;
	public int[] frames;

	public SpriteDef(String name, int height, int flags, int width,
			boolean load) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.flags = flags;
		if (!load) {
			return;
		}
		final SpriteImage def = getDef();
		frames = new int[def.getFrameCount()];
		for (int i = 0; i < frames.length; ++i) {
			frames[i] = def.getFrameX(i);
		}
	}

	public SpriteImage getDef() {
		return SpriteImage.getImage(name);
	}

}
