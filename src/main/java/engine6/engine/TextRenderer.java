/*
 * Holds a single shared font renderer that draws text and integers with an optional outline or
 * offset copy under the main text. setStyle changes size, colors and mode, leaving any argument
 * passed as -1 unchanged. Drawing copies text into a fixed 256-char buffer, measures it for
 * alignment, then draws the copies in outlineColor and the main text in shadowColor, both at the
 * current tint alpha, restoring the global tint afterwards.
 */
package engine6.engine;

import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaFont;
import engine6.common.ScriptUtil;
import engine6.engine.detail.Color4;

public final class TextRenderer {
	public AdaFont font;
	public char[] charBuffer;
	public int baseSize;
	public float scale;
	public int size;
	public int mode;
	public Color4 shadowColor;
	public Color4 outlineColor;
	public static TextRenderer instance;

	public TextRenderer(int size, int pageWidth, int pageHeight, int pageCount) {
		charBuffer = new char[256];
		shadowColor = new Color4();
		outlineColor = new Color4();
		baseSize = size;
		scale = 1.0f;
		this.size = baseSize;
		// Charges the font's texture pages to the image budget in KB plus one: two 512x512 pages
		// at 4 bytes per pixel give 2048 + 1 = 2049.
		int adjustedBudget = (pageWidth * pageHeight) * 4 * pageCount / 1024;
		adjustedBudget += 1;
		GsConfig.setNumber("ImageMemory", GsConfig.getNumber("ImageMemory") - adjustedBudget);
		font = new AdaFont(size, pageWidth, pageHeight, pageCount);
	}

	public static void create(int size, int pageWidth, int pageHeight, int pageCount) {
		// Only the first call creates the renderer; later calls keep the existing one whatever
		// size they ask for.
		if (instance != null) {
			System.out.println("Font already create " + instance.baseSize);
			return;
		}
		instance = new TextRenderer(size, pageWidth, pageHeight, pageCount);
	}

	public void setStyle(int size, int shadowColor, int outlineColor, int mode) {
		if (size != -1) {
			// Scale is relative to the construction size: base 20 with size 30 gives 1.5, which
			// also widens the outline offset to 3.
			scale = (float) size / (float) baseSize;
			this.size = size;
		}
		if (shadowColor != -1) {
			// from system get color and to float
			Color4 shadowSrc = GsConfig.getSystemColor(shadowColor);
			// Alpha is left at 0 here because drawChars overwrites it with the current tint alpha
			// before each use.
			this.shadowColor.setRgbaFloats(shadowSrc.red, shadowSrc.green, shadowSrc.blue, 0.0f);
		}
		if (outlineColor != -1) {
			Color4 color = GsConfig.getSystemColor(outlineColor);
			this.outlineColor.setRgbaFloats(color.red, color.green, color.blue, 0.0f);
		}
		if (mode != -1) {
			this.mode = mode;
		}
	}

	public static TextRenderer getInstance() {
		return instance;
	}
	
	public static void clearTextures(AdaEGL11 g) {
		if(instance != null) {
			instance.font.clearTexture(g);
		}
	}

	public void drawString(AdaEGL11 g, String text, int x, int y, int alignment) {
		if (text == null) {
			return;
		}
		
		int length = text.length();

		// Text is limited to the 256-char buffer length.
		for (int i = 0; i < length; i ++) {
			charBuffer[i] = text.charAt(i);
		}
		drawChars(g, charBuffer, 0, length, x, y, alignment);
	}

	public void drawChars(AdaEGL11 g, char[] s, int offset, int length, int x, int y, int alignment) {
		x += SpriteImage.getAnchorOffsetX(alignment, measureChars(s, offset, length));
		y += SpriteImage.getAnchorOffsetY(alignment, size);
		float alpha = DrawCommands.tintAlpha;
		// Mode 1 draws one copy offset down-right by this amount; mode 2 draws four copies offset
		// left, right, up and down; any other mode draws only the main text.
		float offSet = 2.0f * scale;
		
		// do rendering
		switch(mode) {
		case 1:
			outlineColor.alpha = alpha;
			outlineColor.apply(g);
			font.drawText(g, s, offset, length, (x + offSet), y + offSet, scale);
			break;
		case 2:
			outlineColor.alpha = alpha;
			outlineColor.apply(g);
			
			font.drawText(g, s, offset, length, x + offSet, y, scale);
			font.drawText(g, s, offset, length, x - offSet, y, scale);
			font.drawText(g, s, offset, length, x, y - offSet, scale);
			font.drawText(g, s, offset, length, x, y + offSet, scale);
			break;
		}
		
		shadowColor.alpha = alpha;
		shadowColor.apply(g);
		font.drawText(g, s, offset, length, x, y, scale);
		// Restores the global tint, since the color applies above replaced it.
		DrawCommands.colorTint.apply(g);
	}

	public void drawInt(AdaEGL11 g, int number, int x, int y, int alignment) {
		int[] digits = ScriptUtil.toDigits(number);
		int actualWidth = 0;
		// Reads digits[0] as the digit count and the digit values from index 2 on, writing them
		// from buffer slot 1 so slot 0 stays free for a minus sign; 48 is the code of '0'.
		for(int i = 0; i < digits[0]; i ++) {
			charBuffer[actualWidth + 1] = (char)(48 + digits[i + 2]);
			actualWidth ++;
		}
		int offset = 1;
		if(number < 0) {
			offset = 0;
			charBuffer[0] = '-';
		}
		drawChars(g, charBuffer, offset, (actualWidth + 1) - offset, x, y, alignment);
	}

	public int measureChars(char[] s, int offset, int length) {
		float accumulate = 0.0f;
		// Widths are summed unscaled and rounded once after scaling, so rounding error does not
		// build up per character.
		for (int i = offset; i < offset + length; i ++) {
			accumulate += font.charWidth(s[i]);
		}
		return Math.round(accumulate * scale);
	}

	public int measureString(String s) {
        float accumulator = 0.0f;
        for(int i = 0; i < s.length(); i ++) {
        	accumulator += font.charWidth(s.charAt(i));
        }
        return Math.round(accumulator * scale);
    }

	public int measureChar(int c) {
		int answer = Math.round(font.charWidth(c) * scale);
		return answer;
	}
}
