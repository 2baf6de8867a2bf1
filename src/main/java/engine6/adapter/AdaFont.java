/*
 * Caches rendered glyphs as alpha tiles in a set of GL texture pages and draws text as one quad
 * per character through AdaEGL11. Each glyph gets a slot id; id / cellsPerPage picks the page and
 * the remainder picks the cell. A doubly linked list ordered by use and indexed through nodeMap
 * decides which slot to evict when every slot is taken, while ids below 128, which codes 0..127
 * receive when the pages are built, are never evicted. loadGlyph builds the textures and buffers
 * on first use, draws a missing character at four times the cell size, downsamples it and uploads
 * it; drawGlyphQuad then selects the matching precomputed vertex and texture-coordinate entry.
 */
package engine6.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont {
   /**
    * Static element buffer name shared by all fonts; 0 means not yet created, and drawGlyphQuad
    * creates it on demand.
    */
   public static int idxBuffer = 0;
   /**
    * Zero-filled, so setPixels with it clears the glyph bitmap to transparent; it covers a bitmap
    * of (cellSize·4)² pixels only while cellSize is at most 32.
    */
   public static int[] pixelBuffer = new int[16384];
   public static int[] tempNames = new int[1];
   /**
    * Indices 0..4095 in order, 2 bytes each: quad entry e uses indices 4e..4e+3, which name its
    * own four vertices, so at most 1024 quad entries can be addressed.
    */
   public static ByteBuffer indexBuffer = getByteBuffer(8192);
   static {
      short i;

      for (i = 0; i < 4096; ++i) {
         indexBuffer.putShort(i);
      }
      ((Buffer) indexBuffer).flip();
   }

   public int cacheCapacity;
   public int cellSize;
   public int cellsPerPage;
   public float[] charWidths = new float[128];
   public char[] charArray = new char[1];
   /**
    * Stack of unused slot ids, popped at freeSlotCount - 1; it is filled so that 0 comes out
    * first, then 1, and so on.
    */
   public int[] freeSlots;
   public int freeSlotCount;
   public Bitmap glyphBitmap;
   public Canvas glyphCanvas;
   public Paint paint;
   public int pageCount;

   /**
    * Maps each cached character to its node; lookups reuse lookupKey so they allocate no key.
    */
   public HashMap<CharKey, Node> nodeMap = new HashMap<CharKey, Node>();

   // Most recently used glyph node
   public Node firstNode;
   // Least recently used glyph node
   public Node lastNode;
   /**
    * One cached glyph: its character and slot id, linked into the usage list; equals compares ch
    * only.
    */
   public class Node {
      public int ch;
      public int id;
      public Node next;
      public Node previous;

      public Node(int ch, int id) {
         this.ch = ch;
         this.id = id;
      }

      @Override
      public boolean equals(Object obj) {
         return ch == ((Node)obj).ch;
      }
   }
   /**
    * Map key for one character, whose hashCode is the code itself; setKey retargets the shared
    * lookupKey.
    */
   public class CharKey {
      public int ch;

      public CharKey(int ch) {
         this.ch = ch;
      }

      public CharKey() {}

      @Override
      public boolean equals(Object obj) {
         return ch == ((CharKey)obj).ch;
      }

      @Override
      public int hashCode() {
         return ch;
      }

      public CharKey setKey(int key) {
         ch = key;
         return this;
      }
   }

   /**
    * Used only for lookups and removals; linkFirst stores a fresh CharKey because a key held in
    * the map must not change.
    */
   public CharKey lookupKey = new CharKey();
   public int vertexBufferId;
   public int textureHeight;
   public int texCoordBufferId;
   public int textureWidth;
   /**
    * One texture per page; null until createTexturePages runs and again after clearTexture, which
    * is how loadGlyph knows to rebuild.
    */
   public int[] textures;

   public AdaFont(int cellSize, int textureWidth, int textureHeight, int pageCount) {
      this.cellSize = cellSize;
      this.textureWidth = textureWidth;
      this.textureHeight = textureHeight;
      this.pageCount = pageCount;

      // Calc page size
      cellsPerPage = (textureWidth / cellSize) * (textureHeight / cellSize);
      // cellsPerPage holds the cells in one page. Example: 512×512 with cellSize 32 gives 16·16 =
      // 256 cells, and pageCount 2 gives cacheCapacity 512. cacheCapacity must exceed 128, or
      // loadGlyph finds no slot it may evict.
      cacheCapacity = cellsPerPage * pageCount;

      // Init buffer bitmap
      glyphBitmap = Bitmap.createBitmap(cellSize * 4, cellSize * 4, Bitmap.Config.ARGB_8888);
      glyphCanvas = new Canvas(glyphBitmap);
      paint = new Paint();
      // Text is drawn four times larger than a cell so that each cell pixel can average a 4×4
      // block.
      paint.setTextSize(cellSize * 4);
      paint.setAntiAlias(true);
      paint.setColor(Color.WHITE);

      // Store character widths
      for (int i = 31; i < 127; ++i) {
         // Only codes 31..126 are measured, and other entries stay 0. Dividing by 4 turns bitmap
         // pixels into cell pixels.
         charArray[0] = (char)i;
         charWidths[i] = paint.measureText(charArray, 0, 1) / 4f;
      }
      // Space measures as half a cell instead of the font's own advance.
      charWidths[32] = cellSize / 2; // Space bar

      // Free slots (init as full list)
      freeSlots = new int[cacheCapacity];
      for (int i = 0; i < cacheCapacity; ++i) {
         freeSlots[i] = cacheCapacity - i - 1;
      }
      freeSlotCount = cacheCapacity;
   }

   public static ByteBuffer getByteBuffer(int size) {
      ByteBuffer buff = ByteBuffer.allocateDirect(size);
      buff.order(ByteOrder.nativeOrder());

      return buff;
   }

   /**
    * Uploads data from position 0 to its limit into a new buffer object and returns its name, so
    * data must be flipped first.
    */
   public final int createBuffer(AdaEGL11 egl, int target, ByteBuffer data) {
      egl.glGenBuffers(1, tempNames, 0);
      egl.glBindBuffer(target, tempNames[0]);
      egl.glBufferData(target, data.limit(), data, GLES20.GL_STATIC_DRAW);
      return tempNames[0];
   }

   public final int createTexture(AdaEGL11 egl) {
      egl.glGenTextures(1, tempNames, 0);
      egl.glBindTexture(GLES20.GL_TEXTURE_2D, tempNames[0]);
      egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      // Direct buffers start zeroed, so each page begins fully transparent; a 512×512 page takes
      // 1,048,576 bytes.
      ByteBuffer buff = getByteBuffer((textureWidth * textureHeight) << 2);
      egl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buff);
      return tempNames[0];
   }

   /**
    * Entry i below cellsPerPage is a full cell-sized quad at cell i; entry cellsPerPage + c reuses
    * cell c but is only charWidths[c] wide, giving proportional quads for codes below 128.
    */
   public final void createTexturePages(AdaEGL11 egl) {
      textures = new int[pageCount];
      for (int i = 0; i < textures.length; ++i) {
         textures[i] = createTexture(egl);
      }

      // Create buffers
      int pageColumns = textureWidth / cellSize;
      // cellsPerPage + 128 must stay at most 1024 for the shared index buffer to reach every
      // entry.
      int charCount = cellsPerPage + 128;
      // Per entry, vb holds 4 vertices of 2 shorts (16 bytes) and tb 4 vertices of 2 floats (32
      // bytes).
      ByteBuffer vb = getByteBuffer((charCount << 4));
      ByteBuffer tb = getByteBuffer((charCount << 5));
      // Char tiles
      for (int i = 0; i < charCount; ++i) {
         int slot = i >= cellsPerPage ? i - cellsPerPage : i;
         int row = slot / pageColumns;
         int column = slot % pageColumns;
         short imgX = (short)(column * cellSize);
         short imgY = (short)(row * cellSize);
         short width = (short)cellSize;
         short height = (short)cellSize;
         if (i >= cellsPerPage) {
            // The measured width is truncated to whole pixels; a width of 17.6 with cellSize 32
            // gives a 17-wide quad whose s..r spans the left 17 of the cell's 32 columns.
            width = (short)charWidths[slot];
         }

         // Save vertices (2 bytes)
         vb.putShort((short)0); vb.putShort((short)0);
         // Corners run top-left, bottom-left, bottom-right, top-right in y-down units, the order
         // the four-index fan draws them in.
         vb.putShort((short)0); vb.putShort((short)height);
         vb.putShort((short)width); vb.putShort((short)height);
         vb.putShort((short)width); vb.putShort((short)0);

         // Save texture coords (4 bytes)
         float s = imgX / (float)textureWidth;
         float t = imgY / (float)textureHeight;
         float r = (imgX + width) / (float)textureWidth;
         float q = (imgY + height) / (float)textureHeight;
         tb.putFloat(s); tb.putFloat(t);
         tb.putFloat(s); tb.putFloat(q);
         tb.putFloat(r); tb.putFloat(q);
         tb.putFloat(r); tb.putFloat(t);
      }
      ((Buffer) vb).flip();
      ((Buffer) tb).flip();
      vertexBufferId = createBuffer(egl, GLES20.GL_ARRAY_BUFFER, vb);
      texCoordBufferId = createBuffer(egl, GLES20.GL_ARRAY_BUFFER, tb);

      // Load latin characters
      for (int i = 0; i < 128; ++i) {
         // On an empty cache these loads pop ids 0..127 in order, so code c ends up in slot c,
         // which drawGlyphQuad relies on to pick entry cellsPerPage + c.
         loadGlyph(egl, i);
      }
   }

   /**
     * Width of the character; characters outside 1..127 use the cell size
     */
   public float charWidth(int ch) {
      if (ch > 0 && ch < 128) {
         return charWidths[ch];
      }
      return cellSize;
   }

   /**
     * Delete all texture pages and reset cache counter
     */
   public void clearTexture(AdaEGL11 egl) {
      // Delete buffers & textures
      egl.glDeleteBuffers(2, new int[]{vertexBufferId, texCoordBufferId}, 0);
      // charWidths and the paint are kept; the next loadGlyph sees textures as null and rebuilds
      // the pages, buffers and codes 0..127. The static index buffer, shared by all fonts, is
      // deleted too.
      vertexBufferId = 0;
      texCoordBufferId = 0;
      if (textures != null) {
         egl.glDeleteTextures(textures.length, textures, 0);
         textures = null;
      }

      // Reset nodes list
      firstNode = null;
      lastNode = null;
      for (int i = 0; i < cacheCapacity; ++i) {
         freeSlots[i] = cacheCapacity - i - 1;
      }
      freeSlotCount = cacheCapacity;
      nodeMap.clear();

      // Delete index buffer
      if (idxBuffer != 0) {
         egl.glDeleteBuffers(1, new int[]{idxBuffer}, 0);
         idxBuffer = 0;
      }
   }

   /**
     * Draw unicode string
     */
   public void drawText(AdaEGL11 egl, char[] text, int offset, int length, float x, float y, float scale) {
      // Draws text[offset..offset+length) from (x, y) and advances by charWidth per character in
      // unscaled units; popMatrix restores the caller's matrix. Codes below 32 and 128..255 are
      // skipped without advancing.
      egl.pushMatrix();
      if (x != 0 || y != 0) {
         egl.translate(x, y, 0);
      }

      if (scale != 1.0f) {
         egl.scale(scale, scale, 1);
      }

      char ch;
      boolean line2 = false;

      for (int i = offset, n = offset + length; i < n; ++i) {
         ch = text[i];
         if (ch < 32 || ((ch >= 128) && (ch < 256))) {
            continue;
         }
         // Characters below 128 sit 3 units lower than those at 256 and above; line2 records which
         // offset is in effect, so the shift is added or undone only when the kind changes.
         // Example: "A" then a wide character moves down 3, then back up 3.
         if (ch >= 256) {
            if (line2) {
               line2 = false;
               egl.translate(0, -3, 0);
            }
         }else {
            if (!line2) {
               line2 = true;
               egl.translate(0, 3, 0);
            }
         }
         drawGlyphQuad(egl, loadGlyph(egl, ch));
         egl.translate(charWidth(ch), 0, 0);
      }
      egl.popMatrix();
   }

   /**
     * Unlink and return the least recently used node
     */
   public final Node removeLast() {
      // Requires a non-empty list. Drops the tail from the list and from nodeMap; the caller
      // decides whether its slot is freed or the node is relinked.
      Node last = lastNode;
      if (last != firstNode) {
         lastNode = lastNode.previous;
         lastNode.next = null;
      }else {
         firstNode = null;
         lastNode = null;
      }
      nodeMap.remove(lookupKey.setKey(last.ch));

      return last;
   }

   /**
     * Link this node to the queue as the first element
     */
   public final void linkFirst(Node node) {
      if (firstNode != null) {
         node.next = firstNode;
         firstNode.previous = node;
         firstNode = node;
      }else {
         firstNode = node;
         lastNode = node;
      }
      nodeMap.put(new CharKey(node.ch), node);
   }

   /**
     * Move node to the front
     */
   public final Node touchNode(int ch) {
      // Returns null for an uncached character; otherwise it splices the node out and puts it at
      // the head, keeping lastNode the least recently used.
      Node node = nodeMap.get(lookupKey.setKey(ch));
      if (node != null && node != firstNode) {
         if (node != lastNode) {
            node.previous.next = node.next;
            node.next.previous = node.previous;
         }else {
            lastNode = node.previous;
            lastNode.next = null;
         }
         node.previous = null;
         node.next = firstNode;
         firstNode.previous = node;
         firstNode = node;
      }

      return node;
   }

   /**
     * Draw character that has just been indexed in the texture
     */
   public final void drawGlyphQuad(AdaEGL11 egl, int slotID) {
      if (idxBuffer == 0) {
         idxBuffer = createBuffer(egl, GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
      }
      // Ids below 128 use the narrow entries at cellsPerPage + id, others the full cell entry at
      // id % cellsPerPage; each entry spans 4 two-byte indices, hence the shift by 3. Example:
      // with 256 cells per page, id 65 uses entry 321 at byte 2568 on page 0, and id 300 uses
      // entry 44 at byte 352 on page 1.
      int offs = slotID < 128 ? cellsPerPage : 0;
      egl.drawQuadrangle(textures[slotID / cellsPerPage],
         vertexBufferId, texCoordBufferId, idxBuffer, (offs + (slotID % cellsPerPage)) << 3
      );
   }

   /**
     * Slot load character information to texture and return slot id
     */
   public final int loadGlyph(AdaEGL11 egl, int ch) {
      // Check whether the glyph is already cached
      Node node = touchNode(ch);
      if (node != null) {
         return node.id;
      }

      // A full cache evicts from the tail: a node with id 128 or more gives back its slot and ends
      // the loop, while a lower id is moved to the head and the next tail is tried, so codes
      // 0..127 stay cached.
      while (nodeMap.size() >= cacheCapacity) {
         Node lru = removeLast();
         if (lru.id >= 128) {
            // push slot ID to stack for later
            freeSlots[freeSlotCount++] = lru.id;
            break;
         }else {
            linkFirst(lru);
         }
      }

      // Runs on first use or after clearTexture; the map is empty then, so the eviction loop did
      // nothing.
      if (textures == null) {
         createTexturePages(egl);
         // Codes 0..127 are cached now, ch among them.
         node = touchNode(ch);
         // For ch of 128 or more the lookup misses and the glyph falls through to take a fresh
         // slot.
         if (node != null) {
            return node.id;
         }
      }

      // Take a free slot for the new glyph
      node = new Node(ch, freeSlots[--freeSlotCount]);
      linkFirst(node);

      // Reset glyph bitmap
      glyphBitmap.setPixels(pixelBuffer, 0, cellSize * 4, 0, 0, cellSize * 4, cellSize * 4);

      // Draw char to buffer bitmap
      charArray[0] = (char)ch;
      Paint.FontMetrics fm = paint.getFontMetrics();
      if (ch > 0 && ch < 128) {
         // The baseline sits at -top - descent from the bitmap top, shifted up 2 bitmap pixels for
         // codes 1..127 and down 2 for the rest.
         glyphCanvas.drawText(charArray, 0, 1, 0, -fm.top - fm.descent - 2, paint);
      }else {
         glyphCanvas.drawText(charArray, 0, 1, 0, -fm.top - fm.descent + 2, paint);
      }

      // Downsample each 4x4 block of the glyph bitmap into one alpha value
      ByteBuffer bitmapData = ByteBuffer.allocate((cellSize * cellSize) << 2);
      // Holds four bitmap rows of cellSize·4 pixels; row r of the block starts at index
      // r·cellSize·4.
      int[] buff = new int[(cellSize << 4)];
      for (int y = 0; y < cellSize; ++y) {
         glyphBitmap.getPixels(buff, 0, cellSize * 4, 0, y * 4, cellSize * 4, 4);
         for (int x = 0; x < cellSize; ++x) {
            int alpha = (buff[x * 4] & 255) + (buff[x * 4 + 1] & 255) + (buff[x * 4 + 2] & 255) + (buff[x * 4 + 3] & 255)
               + (buff[x * 4 + cellSize * 4] & 255) + (buff[x * 4 + cellSize * 4 + 1] & 255)
               + (buff[x * 4 + cellSize * 4 + 2] & 255) + (buff[x * 4 + cellSize * 4 + 3] & 255)
               + (buff[x * 4 + cellSize * 8] & 255) + (buff[x * 4 + cellSize * 8 + 1] & 255)
               + (buff[x * 4 + cellSize * 8 + 2] & 255) + (buff[x * 4 + cellSize * 8 + 3] & 255)
               + (buff[x * 4 + cellSize * 12] & 255) + (buff[x * 4 + cellSize * 12 + 1] & 255)
               + (buff[x * 4 + cellSize * 12 + 2] & 255) + (buff[x * 4 + cellSize * 12 + 3] & 255);
            bitmapData.put((byte)0xff); bitmapData.put((byte)0xff);
            bitmapData.put((byte)0xff); bitmapData.put((byte)(alpha / 16));
         }
      }
      ((Buffer) bitmapData).flip();

      // Write character to texture
      int pageColumns = textureWidth / cellSize;
      // cell holds the cell index within the page. Example: cellSize 32 on 512-wide pages gives 16
      // columns; id 300 with 256 cells per page lands on page 1, cell 44, at x 384, y 64.
      int cell = (node.id % cellsPerPage);
      // Binding through egl resets its texture cache, so the next drawQuadrangle rebinds;
      // egl.glTexSubImage2D then switches to program 0 for the upload and back.
      egl.glBindTexture(GLES20.GL_TEXTURE_2D, textures[node.id / cellsPerPage]);
      egl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, (cell % pageColumns) * cellSize, (cell / pageColumns) * cellSize,
         cellSize, cellSize, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmapData
      );

      return node.id;
   }
}
