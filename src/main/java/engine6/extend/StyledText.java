/*
 * Lays out text that carries inline $ tags for colour, alignment, column and embedded animation
 * frames, then draws chosen lines of it. The constructor packs each character into an int, wraps
 * the result into lines and records column segments in glyphs, lines and runs. draw reads those
 * tables back, picks a start x for each line or segment, and hands each span to drawGlyphRun,
 * which batches characters of one colour and draws images through font. TextRenderer is a shared
 * instance, so both the constructor and draw set fontSize on it before measuring or drawing.
 */
package engine6.extend;

import engine6.adapter.AdaEGL11;
import engine6.common.IntVector;
import engine6.common.ObjVector;
import engine6.common.ScriptUtil;
import engine6.engine.SpriteImage;
import engine6.engine.TextRenderer;
import engine6.engine.detail.ScriptObj;

/**
 * 글자에 색상등이 들어간 텍스트 처리
 */
public final class StyledText {
    /**
     * Alignment values read from bits 8 to 10 of a glyph; 0 is left, and these two select centre
     * and right.
     */
    private static final int _ALIGN_CENTER = 1;

    private static final int _ALIGN_RIGHT = 2;

    /**
     * Bit 15 marks a glyph whose upper 16 bits hold a 1-based image index instead of a character.
     */
    private static final int _IMAGE_FLAG = 1 << 15;

    /**
     * Character or image index sits above this shift, so it is read back with an unsigned shift to
     * keep a set bit 31 from sign-extending.
     */
    private static final int _CODE_SHIFT = Short.SIZE;

    /**
     * Packed glyphs in display order with line-break markers removed; the indices stored in lines
     * and runs point into this vector.
     */
    public IntVector glyphs = new IntVector();

    /**
     * Triples per line: first glyph index, width in pixels, and 1-based index into runs, or 0 when
     * the line has no columns.
     */
    public IntVector lines = new IntVector();

    /**
     * One IntVector per columned line, holding column, start and width triples built by the layout
     * loop.
     */
    public ObjVector runs = new ObjVector();

    /**
     * Scratch buffer for one same-colour batch in drawGlyphRun; its 256 slots bound how long a
     * batch can be.
     */
    public char[] charBuffer = new char[256];

    /**
     * Animation whose sequences supply $i images; when it is null, image tags are dropped because
     * codeLength stays 0.
     */
    public AnimPlayer font;

    public int fontSize;

    /**
     * Column edges in pixels: column n spans widths[n-1] to widths[n]. A plain number size becomes
     * {0, size}.
     */
    public int[] widths;

    public int lineHeight;

    public int anchor;

    /**
     * Last column edge, used as the wrap width and as the box width for anchoring and line
     * alignment.
     */
    public int maxWidth;

    /**
     * Horizontal advance of every image glyph.
     */
    public int cellWidth;

    /**
     * Half the cell width and half the font size, added to each image's draw position in
     * drawGlyphRun.
     */
    public int offsetX;

    public int offsetY;

    /**
     * Counts draw calls while a font is set and is passed as the frame when images are drawn, so
     * they animate.
     */
    public int frameCount;

    public StyledText(String text, int fontSize, ScriptObj size, int lineHeight, int color, int anchor) {
        this(text, null, fontSize, size, lineHeight, color, anchor);
    }

    /**
     * Builds the whole layout at once; size must be either an array script object (type 5) of
     * column edges or a number.
     */
    public StyledText(String text, AnimPlayer font, int fontSize, ScriptObj size, int lineHeight, int color, int anchor) {
        this.font = font;
        // The renderer is a shared instance, so its size is set here before measureChar runs
        // during layout.
        TextRenderer.getInstance().setStyle(fontSize, -1, -1, -1);

        this.fontSize = fontSize;

        // type 5: 배열
        if (size.type() == 5) {
            ObjVector array = size.getAry();
            this.widths = new int[array.size()];

            for (int i = 0; i < array.size(); ++i) {
                this.widths[i] = ((ScriptObj) array.get(i)).getNum();
            }
        } else {
            this.widths = new int[] { 0, size.getNum() };
        }

        this.lineHeight = lineHeight;
        this.anchor = anchor;

        maxWidth = this.widths[this.widths.length - 1];

        IntVector codes;

        int alignment;
        int column;
        int codeLength = 0;
        if (font != null) {
            // Image indices from $i tags must fall in 1..codeLength, so without a font every image
            // tag is discarded.
            codeLength = font.getAction().getSequenceCount();

            IntVector effects = new IntVector();
            font.getAction().collectFrameEffects(effects, 0, 0);

            // The fourth value collected from frame 0 of the font's action is used as the image
            // cell width.
            cellWidth = effects.get(3);

            offsetX = cellWidth / 2;
            offsetY = fontSize / 2;
        }

        // make glyphs as ints. Bit usage:
        // 0~7: color
        // 8~10: alignment
        // 11~14: column
        // 15: image
        // 16~31: char (image index for images)
        codes = new IntVector(text.length());
        char ch;
        int currentColor = color;
        alignment = 0;
        column = 0;
        // Each tag is $ plus a letter plus two characters given to ScriptUtil.parseInt; i += 3
        // together with the loop's ++ skips all four.
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch != '$') {
                // Fields are ORed unmasked, so colour must fit 8 bits, alignment 3 and column 4,
                // or they spill into neighbouring fields.
                codes.add(ch << _CODE_SHIFT | column << 11 | alignment << 8 | currentColor);
                continue;
            }

            // A lone '$' at the end is dropped like an unknown tag.
            ch = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            switch (ch) {
                case 't': // set column
                case 'T':
                    // Stored 1-based so that 0 can mean no column.
                    column = ScriptUtil.parseInt(text, i + 2, i + 4) + 1;
                    i += 3;
                    break;
                case 'A': // set align
                case 'a':
                    alignment = ScriptUtil.parseInt(text, i + 2, i + 4);
                    i += 3;
                    break;
                case 'C': // set color
                case 'c':
                    currentColor = ScriptUtil.parseInt(text, i + 2, i + 4);
                    i += 3;
                    break;
                case 'i': // image (1-based)
                case 'I':
                    // Adding 1 keeps a valid image code non-zero, since a zero glyph marks a line
                    // break.
                    ch = (char) (ScriptUtil.parseInt(text, i + 2, i + 4) + 1);

                    if (ch > 0 && ch <= codeLength) {
                        codes.add(ch << _CODE_SHIFT | _IMAGE_FLAG | column << 11 | alignment << 8 | currentColor);
                    }
                    i += 3;
                    break;
                case 'n': // line break
                case 'N':
                    // A zero glyph is the break marker consumed by the layout loop; colour carries
                    // over to the next line while alignment and column reset.
                    codes.add(0);
                    i += 1;
                    alignment = column = 0;
                    break;
                default: // unknown tag: skip it
                    // Skips only the tag letter.
                    i += 1;
                    break;
            }
        }

        // Second pass: i always equals the number of glyphs kept so far, because break markers are
        // removed from codes and i is stepped back, so lineStart and run starts are valid indices
        // into glyphs.
        IntVector run = null;
        int lineStart = 0;
        int lineWidth = 0;
        int runIndex = 0;
        int lastColumn = 0;
        boolean forceBreak = false;
        for (int i = 0; i < codes.getSize(); i++) {
            int glyph = codes.get(i);
            int isImage = (glyph & _IMAGE_FLAG) >> 15;
            column = (glyph & 0x7800) >> 11;
            int code = glyph >>> _CODE_SHIFT;
            if (column > 0) {
                if (run == null) {
                    run = new IntVector();
                    // Each column segment adds its column and first glyph index. Its width is
                    // appended when the next segment starts, the line breaks or the text ends,
                    // giving triples of column, start and width. runIndex is the run's 1-based
                    // position in runs, and 0 in lines means the line has no columns.
                    runs.append(run);
                    runIndex = runs.size();
                }

                // A new segment starts on a column change; the previous segment's width is closed
                // first, but only when it was a column.
                if (lastColumn != column) {
                    if (lastColumn > 0) {
                        run.add(lineWidth);
                        run.add(column);
                        run.add(i);
                        lineWidth = 0;
                    } else {
                        run.add(column);
                        run.add(i);
                    }
                }
            }

            // Images advance by cellWidth, characters by the renderer's measured width at
            // fontSize.
            int charWidth = isImage < 1 ? TextRenderer.getInstance().measureChar(code) : cellWidth;
            if (code == 0) {
                codes.remove(i);
                // A break before anything has been measured is dropped, so leading breaks vanish;
                // after an explicit break forceBreak is set, so "A$n$nB" gives lines A, an empty
                // line, then B.
                if (lineWidth == 0 && !forceBreak) {
                    --i;
                    continue;
                }

                lines.add(lineStart);
                lines.add(lineWidth);
                lines.add(runIndex);

                if (run != null) {
                    run.add(lineWidth);
                }

                run = null; // next segment must start new run
                runIndex = 0;
                lineStart = i;
                --i;

                lineWidth = 0;
                forceBreak = true;
                lastColumn = 0;
                continue;
            }

            // Wraps only outside columns, since a column glyph has just created or kept run. With
            // maxWidth 100 and 30-pixel characters, "ABCD" becomes lines (0, 90) and (3, 30),
            // because D would reach 120.
            if (lineWidth + charWidth > maxWidth && run == null) {
                lines.add(lineStart);
                lines.add(lineWidth);
                lines.add(runIndex);

                lineStart = i;
                lineWidth = 0;
                forceBreak = false;
            }
            lineWidth += charWidth;

            glyphs.add(glyph);

            // A glyph outside any column ends the current run, so the next column glyph opens a
            // new one.
            if (column < 1) {
                run = null;
                runIndex = 0;
            }

            lastColumn = column;
        }

        // Close the last open segment and record the final line, which is recorded even for empty
        // text.
        if (run != null) {
            run.add(lineWidth);
        }
        lines.add(lineStart);
        lines.add(lineWidth);
        lines.add(runIndex);
    }

    public int lineCount() {
        return lines.getSize() / 3;
    }

    /**
     * Draws lineNum lines from line, or every remaining line when lineNum is negative, one
     * lineHeight apart; the block is anchored using maxWidth and the height of the lines drawn.
     */
    public void draw(AdaEGL11 gl, int line, int lineNum, int x, int y) {
        TextRenderer.getInstance().setStyle(fontSize, -1, -1, -1);

        int lineMax = lines.getSize() / 3;
        int lineEnd = line + lineNum;
        if (lineEnd > lineMax) {
            lineEnd = lineMax;
        }

        if (lineNum < 0) {
            lineEnd = lineMax;
        }

        int align;

        x += SpriteImage.getAnchorOffsetX(anchor, maxWidth);
        y += SpriteImage.getAnchorOffsetY(anchor, lineHeight * (lineEnd - line));
        final int baseX = x;
        for (; line < lineEnd; ++line) {
            int start = lines.get(line * 3);
            // A trailing line with no glyphs ends drawing.
            if (start >= glyphs.getSize()) {
                break;
            }

            // A line ends where the next one starts; the last one ends at the glyph count.
            int end = line < lineMax - 1 ? lines.get((line + 1) * 3) : glyphs.getSize();
            if (end < start) {
                break;
            }

            int run = lines.get(line * 3 + 2);
            if (run > 0) {
                drawAligned(gl, (IntVector) runs.get(run - 1), start, end, baseX, y);
            } else {
                // Without columns, the first glyph's alignment bits place the whole line within
                // maxWidth; e.g. maxWidth 200, width 80 and centre give x = baseX + 60.
                align = (glyphs.get(start) & 0x700) >> 8;
                final int width = lines.get(line * 3 + 1);
                switch (align) {
                    case _ALIGN_CENTER:
                        x = (maxWidth - width) / 2 + baseX;
                        break;

                    case _ALIGN_RIGHT:
                        x = maxWidth + baseX - width;
                        break;

                    case 0:
                        x = baseX;
                        break;
                }
                drawGlyphRun(gl, start, end, x, y);
            }
            y += lineHeight;
        }

        if (font != null) {
            // Advances image animation once per draw call.
            ++frameCount;
        }
    }

    /**
     * 열 단위로 정렬하여 그림
     */
    public final void drawAligned(AdaEGL11 gl, IntVector run, int start, int end, int x, int y) {
        // Each triple in run is drawn as its own span, ending at the next triple's start or at
        // end. The segment's first glyph picks alignment inside its column's edges; with widths
        // {0, 100, 250}, column 2 and width 50, centring gives x = baseX + 100 + (150 - 50) / 2 =
        // baseX + 150.
        int segmentStart = 0;

        int length = run.getSize();
        int baseX = x;
        int align;
        for (int i = 0; i < length; i += 3) {
            int segmentEnd = i < length - 3 ? run.get(i + 4) : end;
            segmentStart = run.get(i + 1);
            align = (glyphs.get(segmentStart) & 0x700) >> 8;
            int width = run.get(i + 2);
            switch (align) {
                case _ALIGN_CENTER:
                    x = (widths[run.get(i)] - widths[run.get(i) - 1] - width) / 2 + (baseX + widths[run.get(i) - 1]);
                break;

                case _ALIGN_RIGHT:
                    x = widths[run.get(i)] + baseX - width;
                break;

                case 0:
                    x = widths[run.get(i) - 1] + baseX;
                break;
            }

            drawGlyphRun(gl, segmentStart, segmentEnd, x, y);
        }
    }

    /**
     * start must index an existing glyph, since its colour is applied before the loop. Characters
     * collect in charBuffer and are flushed when the next glyph's colour differs, at the span's
     * end, or before an image; startX is where the pending batch begins and cursor is the running
     * pen position.
     */
    public final void drawGlyphRun(AdaEGL11 gl, int start, int end, int x, int y) {
        int color = glyphs.get(start) & 0xFF;
        TextRenderer renderer = TextRenderer.getInstance();
        renderer.setStyle(-1, color, -1, -1);

        int index = 0;
        int startX = 0;
        int cursor = 0;
        boolean colorChange = false;
        for (int i = start; i < end; i++) {
            int code = glyphs.get(i);
            int nextCode = i < end - 1 ? glyphs.get(i + 1) : 0;
            char codeChar = (char) (code >>> _CODE_SHIFT);
            if ((code & _IMAGE_FLAG) > 0) {
                if (index > 0) {
                    renderer.drawChars(gl, charBuffer, 0, index, x + startX, y, 0);
                    index = 0;
                }

                // codeChar - 1 undoes the 1-based image index; image glyphs exist only when a font
                // was given, so font is set here.
                font.getAction().drawTransformed(gl, codeChar - 1, -1, frameCount, x + cursor + offsetX, y + offsetY, 0, null);

                // The next batch starts after the image cell.
                startX = cursor + cellWidth;
                cursor = startX;
                continue;
            }

            charBuffer[index++] = codeChar;
            int newColor = nextCode & 0xFF;
            if (newColor != color || i == end - 1) {
                renderer.drawChars(gl, charBuffer, 0, index, x + startX, y, 0);
                index = 0;

                renderer.setStyle(-1, newColor, -1, -1);
                color = newColor;
                colorChange = true;
            }

            cursor += renderer.measureChar(codeChar);
            // After a flush, the next batch begins right after the character just added.
            if (colorChange) {
                colorChange = false;
                startX = cursor;
            }
        }
    }
}
