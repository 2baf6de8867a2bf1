/*
 * Loads a packed sprite resource into quad, frame and piece tables and draws its frames through
 * the AdaEGL11 wrapper, with helpers for shapes, numbers and text. Each image is kept in the
 * shared MemoryPool under its file name and charged its estimated memorySize. The first drawQuad
 * builds the GL texture and vertex buffers lazily, reading pixels back from the resource or from a
 * kept stream. A frame is a list of pieces, and each piece draws one quad or, recursively, another
 * frame under its own transform. Disposed images queue their GL names in deletedBuffers until
 * deleteAllBuffers releases them, and static direct buffers serve as scratch space refilled on
 * each call.
 */
package engine6.engine;

import android.opengl.GLES20;
import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaResource;
import engine6.common.ObjVector;
import engine6.common.ScriptUtil;
import engine6.engine.detail.MemItem;
import engine6.engine.detail.MemoryPool;

import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

public class SpriteImage implements MemItem
{
	/**
	 * Created by initialize, so loadImage and the other cache calls need initialize to run first.
	 */
	public static MemoryPool cache;
	
	/**
	 * Each entry is int[][] { { vertex buffer, tex coord buffer }, { texture } }, added by
	 * dispose.
	 */
	public static ObjVector deletedBuffers;
	public static ByteBuffer circleTable;
	public static ByteBuffer quadBuffer;
	public static int[] tempNames;
	public static ByteBuffer indexBuffer;
	public static ByteBuffer texCoordBuffer;
	public static ByteBuffer pixelBuffer;
	public static byte[] tempBytes;
	public static ByteBuffer quadIndexBuffer;
	public static int quadIndexId;
	
	static
	{
		deletedBuffers = new ObjVector();
		// 576 bytes hold 72 points of two floats each, one every 5 degrees, filled by initialize.
		circleTable = SpriteImage.allocateBuffer(576);
		// 32 bytes fit four vertices of two floats, which is enough for drawRect and drawLine.
		quadBuffer = SpriteImage.allocateBuffer(32);
		tempNames = new int[2];
		// Takes 16 bytes of vertex positions per quad, so at most 256 quads fit. texCoordBuffer
		// matches at 32 bytes per quad.
		indexBuffer = SpriteImage.allocateBuffer(4096);
		texCoordBuffer = SpriteImage.allocateBuffer(8192);
		// Must hold width * height * 4 bytes of the largest image loaded.
		pixelBuffer = SpriteImage.allocateBuffer(2098176);
		// Chunk used to copy pixel data into pixelBuffer.
		tempBytes = new byte[16384];
		quadIndexBuffer = SpriteImage.allocateBuffer(2048);
		short i;
		// Fills the shared element buffer with 0 to 1023 as shorts, exactly 2048 bytes. flip then
		// sets the limit so uploadBuffer sends all of it.
		for (i = 0; i < 1024; ++i)
		{
			quadIndexBuffer.putShort(i);
		}
		Buffer b = quadIndexBuffer;
		b.flip();
		// Zero means not uploaded yet: drawQuad uploads the buffer on first use, and
		// releaseResources resets this to zero.
		quadIndexId = 0;
	}
	
	/**
	 * Four shorts per quad: x and y in the texture, then width and height.
	 */
	public short[] frames;
	public int textureId;
	public int vertexBufferId;
	public int texCoordBufferId;
	public String fileName;
	public int width;
	public int height;
	/**
	 * Six shorts per frame: [0] is the start index into pieces, [3] the width, [4] the height and
	 * [5] the piece count. The other two are not read here.
	 */
	public short[] frameEntries;
	/**
	 * Seven floats per piece: quad index (negative for a nested frame), x and y offset, x and y
	 * scale, rotation angle and alpha.
	 */
	public float[] pieces;
	/**
	 * Estimated byte cost, which the memory pool reads through size().
	 */
	public int memorySize;      
	/**
	 * Bytes left after the header when the file was opened by name; loadPixels uses this to find
	 * the pixel data again.
	 */
	public long streamLength;
	public DataInputStream dataStream;
	/**
	 * Frame count from GsManager at the last loadImage; isReleasable compares against it.
	 */
	public int lastUsedTime;

	public SpriteImage(String s, DataInputStream stream)
	{
		this.textureId = 0;
		try
		{
			DataInputStream dataStream = stream;
			if (dataStream == null)
			{
				dataStream = new DataInputStream(AdaResource.getResourceContent(s));
			}
			// Any read failure or a wrong leading int becomes EngineException code 1.
			if (dataStream.readInt() != 110)
			{
				throw new RuntimeException();
			}
			short frameCount = dataStream.readShort();
			short frameEntryCount = dataStream.readShort();
			short pieceCount = dataStream.readShort();
			int entryArraySize = frameEntryCount * 6;
			int pieceArraySize = pieceCount * 7;
			// Bytes per record: 8 for a quad, 12 for a frame entry and 28 for a piece. With 10
			// quads, 10 entries and 20 pieces this adds 80 + 120 + 560 = 760.
			this.memorySize += frameCount * 8 + frameEntryCount * 12 + pieceCount * 28;
			this.frames = new short[frameCount * 4];
			for (int i = 0; i < frameCount; ++i)
			{
				int idx = i * 4;
				this.frames[idx] = dataStream.readShort();
				this.frames[idx + 1] = dataStream.readShort();
				this.frames[idx + 2] = dataStream.readShort();
				this.frames[idx + 3] = dataStream.readShort();
			}
			this.frameEntries = new short[entryArraySize];
			for (int j = 0; j < frameEntryCount; ++j)
			{
				int idx2 = j * 6;
				this.frameEntries[idx2] = dataStream.readShort();
				this.frameEntries[idx2 + 1] = dataStream.readShort();
				this.frameEntries[idx2 + 2] = dataStream.readShort();
				this.frameEntries[idx2 + 3] = dataStream.readShort();
				this.frameEntries[idx2 + 4] = dataStream.readShort();
				this.frameEntries[idx2 + 5] = dataStream.readShort();
			}
			this.pieces = new float[pieceArraySize];
			for (int k = 0; k < pieceCount; ++k)
			{
				int idx3 = k * 7;
				this.pieces[idx3] = dataStream.readFloat();
				this.pieces[idx3 + 1] = dataStream.readFloat();
				this.pieces[idx3 + 2] = dataStream.readFloat();
				this.pieces[idx3 + 3] = dataStream.readFloat();
				this.pieces[idx3 + 4] = dataStream.readFloat();
				this.pieces[idx3 + 5] = dataStream.readFloat();
				this.pieces[idx3 + 6] = dataStream.readFloat();
			}
			// Each quad adds 48 bytes, 16 of short positions plus 32 of float tex coords, and a 64
			// by 64 image adds another 16384.
			int vertexMemSize = this.frames.length / 4 * 12 * 4;
			this.memorySize += vertexMemSize;
			this.width = dataStream.readInt();
			this.height = dataStream.readInt();
			int imageMemSize = this.width * this.height * 4;
			this.memorySize += imageMemSize;
			// A stream opened here is closed once the header is read. A stream passed in is kept
			// and must stay readable until the pixels are loaded.
			if (stream == null)
			{
				// Remember how much follows the header so the pixels can be found again later
				this.streamLength = dataStream.available();
				dataStream.close();
			}
			else
			{
				this.dataStream = dataStream;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			throw new EngineException(1, "Don't load image " + s);
		}
		this.fileName = s;
	}

	/**
	 * Overwrites tempNames[0] and leaves the new buffer bound to target.
	 */
	public static int uploadBuffer(AdaEGL11 egl, int target, ByteBuffer data)
	{
		egl.glGenBuffers(1, tempNames, 0);
		egl.glBindBuffer(target, tempNames[0]);
		// Uploads up to the limit, so the buffer must already be flipped.
		egl.glBufferData(target, data.limit(), data, GLES20.GL_STATIC_DRAW);
		return tempNames[0];
	}

	public static ByteBuffer allocateBuffer(int size)
	{
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	/**
	 * Clears the cache first, so any ids that dispose queues during the release are deleted by the
	 * final deleteAllBuffers call.
	 */
	public static void releaseResources(AdaEGL11 egl11)
	{
		cache.releaseAll();
		if (quadIndexId != 0)
		{
			tempNames[0] = quadIndexId;
			egl11.glDeleteBuffers(1, tempNames, 0);
			quadIndexId = 0;
		}
		deleteAllBuffers(egl11);
	}

	public static void deleteAllBuffers(AdaEGL11 egl)
	{
		for (int i = 0; i < deletedBuffers.size(); ++i)
		{
			int[][] ids = (int[][])deletedBuffers.get(i);
			egl.glDeleteBuffers(2, ids[0], 0);
			egl.glDeleteTextures(1, ids[1], 0);
		}
		deletedBuffers.clear();
	}

	public static int getCacheMemory()
	{
		return cache.getUsed();
	}

	public static void initialize()
	{
		int imageMemKb = GsConfig.getNumber("ImageMemory") * 1024;
		// A missing or nonpositive setting stops initialization with code 2.
		if (imageMemKb < 1)
		{
			throw new EngineException(2, "Image Memory must be define");
		}
		SpriteImage.cache = new MemoryPool(imageMemKb / 2, imageMemKb);
		MemoryManager.register(SpriteImage.cache);
		int angle = 0;
		// Angles 0, 5, up to 355 give the 72 unit points that drawCircle draws; flip then rewinds
		// the buffer for reading.
		while (angle < 360)
		{
			double rad = Math.toRadians(angle);
			circleTable.putFloat((float)Math.cos(rad));
			circleTable.putFloat((float)Math.sin(rad));
			angle += 5;
		}
		Buffer b = circleTable;
		b.flip();
		// Charges the budget for fixed scratch memory, including the whole pixel buffer.
		MemoryManager.allocate(131072);
		MemoryManager.allocate(pixelBuffer.limit());
	}

	public int getFrameCount()
	{
		if (this.frames != null)
		{
			return this.frames.length / 4;
		}
		return 0;
	}

	@Override
	public boolean equals(Object other)
	{
		// Compares the stored name to the argument itself, so the result is true for a String
		// equal to fileName and false for another SpriteImage.
		return this.fileName.equals(other);
	}

	public final boolean loadPixels()
	{
		int totalBytes = this.width * this.height * 4;
		Buffer b = pixelBuffer;
		b.position(0);
		try
		{
			int readLen;
			if (this.dataStream == null)
			{
				// Reopen the resource, skip the header, then inflate the gzip pixel data
				DataInputStream in = new DataInputStream(AdaResource.getResourceContent(this.fileName));
				// Skipping available() minus streamLength lands just after the header. The next
				// int is read and discarded before the gzip data.
				in.skip(in.available() - this.streamLength);
				in.readInt();
				GZIPInputStream gz = new GZIPInputStream(in);
				int len;
				// Reads at most 16384 bytes per pass and stops when the image size is reached or
				// the stream ends. A 64 by 64 image needs 16384 bytes, so it takes at least one
				// full pass.
				for (len = Math.min(tempBytes.length, totalBytes); len >= 1 && (readLen = gz.read(tempBytes, 0, len)) > 0; len = Math.min(tempBytes.length, totalBytes))
				{
					pixelBuffer.put(tempBytes, 0, readLen);
					totalBytes -= readLen;
				}
				gz.close();
				b = pixelBuffer;
				// Rewinding lets glTexImage2D read the pixels from the start.
				b.position(0);
				return true;
			}
			int len2;
			// A kept stream is read raw, with no gzip layer and no skipped int, and this path
			// returns false.
			for (len2 = Math.min(tempBytes.length, totalBytes); len2 >= 1 && (readLen = this.dataStream.read(tempBytes, 0, len2)) > 0; len2 = Math.min(tempBytes.length, totalBytes))
			{
				pixelBuffer.put(tempBytes, 0, readLen);
				totalBytes -= readLen;
			}
			b = pixelBuffer;
			b.position(0);
			return false;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			throw new EngineException(4, "Don't load image " + this.fileName);
		}
	}

	public static void drawRect(AdaEGL11 egl11, int x, int y, int w, int h, int mode)
	{
		Buffer b = quadBuffer;
		// clear resets position and limit so the buffer can be refilled from the start.
		b.clear();
		// The corners go around the perimeter, (x,y), (x,y+h), (x+w,y+h), (x+w,y), so line-loop
		// and fan modes both draw the rectangle.
		quadBuffer.putFloat(x);
		quadBuffer.putFloat(y);
		quadBuffer.putFloat(x);
		quadBuffer.putFloat(y + h);
		quadBuffer.putFloat(x + w);
		quadBuffer.putFloat(y + h);
		quadBuffer.putFloat(x + w);
		quadBuffer.putFloat(y);
		b = quadBuffer;
		b.flip();
		egl11.bufferPositionData(2, GLES20.GL_FLOAT, quadBuffer);
		egl11.glDrawArrays(mode, 0, 4);
	}

	public static void drawCircle(AdaEGL11 egl11, int x, int y, int radius, int mode)
	{
		egl11.bufferPositionData(2, GLES20.GL_FLOAT, circleTable);
		egl11.pushMatrix();
		egl11.translate(x, y, 0.0f);
		// Scales the unit table to the radius, and the matrix push and pop keep the change local.
		egl11.scale(radius, radius, 1.0f);
		egl11.glDrawArrays(mode, 0, 72);
		egl11.popMatrix();
	}

	public static void clearCache()
	{
		SpriteImage.cache.releaseAll();
	}

	public int getFrameWidth(int frameIdx)
	{
		int entryIdx = frameIdx * 6;
		return this.frameEntries[entryIdx + 3];
	}

	@Override
	public int size()
	{
		return this.memorySize;
	}

	public int getFrameHeight(int frameIdx)
	{
		int entryIdx = frameIdx * 6;
		return this.frameEntries[entryIdx + 4];
	}

	public void drawFrameTransformed(AdaEGL11 egl11, int frameIdx, int x, int y, int transform)
	{
		// Skips the matrix push when there is nothing to move or flip. Transform values other than
		// 2, 4 and 6 only translate.
		boolean hasTranslate = x != 0 || y != 0 || transform != 0;
		if (hasTranslate)
		{
			egl11.pushMatrix();
			egl11.translate(x, y, 0.0f);
			// 4 mirrors horizontally, 6 vertically, 2 both ways
			switch (transform)
			{
				case 4:
				{
					egl11.scale(-1.0f, 1.0f, 1.0f);
					break;
				}
				case 6:
				{
					egl11.scale(1.0f, -1.0f, 1.0f);
					break;
				}
				case 2:
				{
					egl11.scale(-1.0f, -1.0f, 1.0f);
					break;
				}
			}
		}
		drawPieces(egl11, frameIdx);
		if (hasTranslate)
		{
			egl11.popMatrix();
		}
	}

	public static void drawScaled(AdaEGL11 egl11, SpriteImage img, int frameIdx, int x, int y, int w, int h)
	{
		int fw = img.getFrameWidth(frameIdx);
		int fh = img.getFrameHeight(frameIdx);
		egl11.pushMatrix();
		egl11.translate(x, y, 0.0f);
		// Float division: a 32-wide frame drawn at 64 scales by 2, and a zero frame width gives an
		// infinite scale instead of an exception.
		egl11.scale((float)w / fw, (float)h / fh, 1.0f);
		img.drawPieces(egl11, frameIdx);
		egl11.popMatrix();
	}

	public static void drawLine(AdaEGL11 egl11, int x1, int y1, int x2, int y2)
	{
		Buffer b = quadBuffer;
		b.clear();
		quadBuffer.putFloat(x1);
		quadBuffer.putFloat(y1);
		quadBuffer.putFloat(x2);
		quadBuffer.putFloat(y2);
		b = quadBuffer;
		b.flip();
		egl11.bufferPositionData(2, GLES20.GL_FLOAT, quadBuffer);
		egl11.glDrawArrays(GLES20.GL_LINES, 0, 2);
	}

	public static void drawNinePatch(AdaEGL11 egl11, SpriteImage img, int x, int y, int w, int h)
	{
		// The corner size comes from frame 0, while quads 0 to 8 are laid out row by row: corners
		// 0, 2, 6 and 8, edges 1, 3, 5 and 7, and centre 4.
		int cornerW = img.getFrameWidth(0);
		int cornerH = img.getFrameHeight(0);
		img.drawAt(egl11, 0, x, y);
		img.drawAt(egl11, 2, x + w - cornerW, y);
		img.drawAt(egl11, 6, x, y + h - cornerH);
		img.drawAt(egl11, 8, x + w - cornerW, y + h - cornerH);
		egl11.pushMatrix();
		egl11.translate(x + cornerW, y, 0.0f);
		// Edge quads are taken to be cornerW wide: with w 100 and cornerW 10 the top edge
		// stretches by 8 to 80 pixels.
		float scaleX = (float)(w - cornerW * 2) / cornerW;
		egl11.scale(scaleX, 1.0f, 1.0f);
		img.drawQuad(egl11, 1);
		// The y scale is 1 here, so this move to the bottom edge is not stretched. The same holds
		// for the x move to the right edge below.
		egl11.translate(0.0f, h - cornerH, 0.0f);
		img.drawQuad(egl11, 7);
		egl11.popMatrix();
		egl11.pushMatrix();
		egl11.translate(x, y + cornerH, 0.0f);
		float scaleY = (float)(h - cornerH * 2) / cornerH;
		egl11.scale(1.0f, scaleY, 1.0f);
		img.drawQuad(egl11, 3);
		egl11.translate(w - cornerW, 0.0f, 0.0f);
		img.drawQuad(egl11, 5);
		egl11.popMatrix();
		egl11.pushMatrix();
		egl11.translate(x + cornerW, y + cornerH, 0.0f);
		egl11.scale(scaleX, scaleY, 1.0f);
		img.drawQuad(egl11, 4);
		egl11.popMatrix();
	}

	/**
	 * Anchors 3, 7 and 8 centre vertically, and 4, 5 and 6 align to the bottom. Height 31 gives -15
	 * because division truncates.
	 */
	public static int getAnchorOffsetY(int anchor, int height)
	{
		int offset;
		if (anchor == 7 || anchor == 8 || anchor == 3)
		{
			offset = -height / 2;
		}
		else if (anchor == 6 || anchor == 5 || anchor == 4)
		{
			offset = -height;
		}
		else
		{
			offset = 0;
		}
		return offset;
	}

	public static SpriteImage getImage(String path)
	{
		return SpriteImage.loadImage(path, null);
	}

	public final void buildVertexBuffers(AdaEGL11 egl11)
	{
		this.textureId = this.createTexture(egl11);
		Buffer b = indexBuffer;
		b.clear();
		b = texCoordBuffer;
		b.clear();
		// Positions are the corners of a quad at the origin, (0,0), (0,fh), (fw,fh), (fw,0), in
		// the same order as drawRect.
		for (int i = 0; i < this.frames.length; i += 4)
		{
			short px = this.frames[i];
			short py = this.frames[i + 1];
			short fw = this.frames[i + 2];
			short fh = this.frames[i + 3];
			indexBuffer.putShort((short)0);
			indexBuffer.putShort((short)0);
			indexBuffer.putShort((short)0);
			indexBuffer.putShort(fh);
			indexBuffer.putShort(fw);
			indexBuffer.putShort(fh);
			indexBuffer.putShort(fw);
			indexBuffer.putShort((short)0);
			// Tex coords divide by the texture size: px 32 and fw 16 in a 64-wide texture give u1
			// 0.5 and u2 0.75.
			float u1 = (float)px / this.width;
			float v1 = (float)py / this.height;
			float u2 = (float)(px + fw) / this.width;
			float v2 = (float)(py + fh) / this.height;
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v1);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v2);
			texCoordBuffer.putFloat(u2);
			texCoordBuffer.putFloat(v2);
			texCoordBuffer.putFloat(u2);
			texCoordBuffer.putFloat(v1);
		}
		b = indexBuffer;
		b.flip();
		b = texCoordBuffer;
		b.flip();
		this.vertexBufferId = SpriteImage.uploadBuffer(egl11, GLES20.GL_ARRAY_BUFFER, indexBuffer);
		this.texCoordBufferId = SpriteImage.uploadBuffer(egl11, GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
	}

	/**
	 * Anchors 1, 5 and 8 centre horizontally, and 2, 3 and 4 align right.
	 */
	public static int getAnchorOffsetX(int anchor, int width)
	{
		int offset;
		if (anchor == 1 || anchor == 8 || anchor == 5)
		{
			offset = -width / 2;
		}
		else if (anchor == 2 || anchor == 3 || anchor == 4)
		{
			offset = -width;
		}
		else
		{
			offset = 0;
		}
		return offset;
	}

	public static SpriteImage loadImage(String path, DataInputStream in)
	{
		// touch returns the cached image for this path or null, and either way the frame stamp is
		// refreshed.
		SpriteImage img = (SpriteImage)SpriteImage.cache.touch(path);
		if (img == null)
		{
			img = new SpriteImage(path, in);
			img.lastUsedTime = GsManager.getFrameCount();
			SpriteImage.cache.track(img);
		}
		else
		{
			img.lastUsedTime = GsManager.getFrameCount();
		}
		return img;
	}

	public static void removeImage(String path)
	{
		SpriteImage.cache.remove(path);
	}

	@Override
	public boolean isReleasable()
	{
		// Becomes true once a new frame starts without another loadImage: an image loaded at frame
		// 100 is releasable from frame 101.
		return this.lastUsedTime < GsManager.getFrameCount();
	}

	public final int createTexture(AdaEGL11 egl11)
	{
		egl11.glGenTextures(1, tempNames, 0);
		egl11.glBindTexture(GLES20.GL_TEXTURE_2D, tempNames[0]);
		egl11.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		egl11.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		egl11.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		egl11.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Fills pixelBuffer before the upload, and the texture takes width and height directly.
		this.loadPixels();
		egl11.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
		return tempNames[0];
	}

	public void drawFrameAt(AdaEGL11 egl11, int frameIdx, int x, int y)
	{
		// Skips the push and pop when no offset is needed.
		boolean hasTranslate = x != 0 || y != 0;
		if (hasTranslate)
		{
			egl11.pushMatrix();
			egl11.translate(x, y, 0.0f);
		}
		this.drawPieces(egl11, frameIdx);
		if (hasTranslate)
		{
			egl11.popMatrix();
		}
	}

	public void drawPieces(AdaEGL11 egl11, int frameIdx)
	{
		if (this.frameEntries == null)
		{
			return;
		}
		int entryIdx = frameIdx * 6;
		if (entryIdx >= this.frameEntries.length)
		{
			return;
		}
		// start indexes the pieces floats directly rather than counting pieces: start 14 and count
		// 2 walk floats 14 to 27.
		int start = this.frameEntries[entryIdx];
		int count = this.frameEntries[entryIdx + 5];
		int pieceIdx = start;
		int end = pieceIdx + count * 7;
		while (pieceIdx < end)
		{
			int quadIdx = (int)this.pieces[pieceIdx];
			int tx = (int)this.pieces[pieceIdx + 1];
			int ty = (int)this.pieces[pieceIdx + 2];
			float sx = this.pieces[pieceIdx + 3];
			float sy = this.pieces[pieceIdx + 4];
			float angle = this.pieces[pieceIdx + 5];
			float alpha = this.pieces[pieceIdx + 6];
			egl11.pushMatrix();
			float oldR = 0.0f;
			float oldG = 0.0f;
			float oldB = 0.0f;
			float oldA = 0.0f;
			// Alpha multiplies the current colour alpha and is restored after the piece, so nested
			// frames compound: 0.5 inside 0.5 draws at 0.25.
			if (alpha != 1.0f)
			{
				float[] col = egl11.getColor();
				oldR = col[0];
				oldG = col[1];
				oldB = col[2];
				oldA = col[3];
				egl11.glColor4f(oldR, oldG, oldB, oldA * alpha);
			}
			boolean hasTrans = tx != 0 || ty != 0;
			// Translate, rotate, then scale: the piece is scaled first, then rotated about its own
			// origin, then moved.
			if (hasTrans)
			{
				egl11.translate(tx, ty, 0.0f);
			}
			if (angle != 0.0f)
			{
				egl11.rotate(angle, 0.0f, 0.0f, 1.0f);
			}
			if (sx != 1.0f || sy != 1.0f)
			{
				egl11.scale(sx, sy, 1.0f);
			}
			// A negative index refers to another frame, drawn recursively
			if (quadIdx < 0)
			{
				// -1 draws frame 0 and -3 draws frame 2. A frame out of range returns quietly
				// through the bounds check above.
				this.drawPieces(egl11, -quadIdx - 1);
			}
			else
			{
				this.drawQuad(egl11, quadIdx);
			}
			if (alpha != 1.0f)
			{
				egl11.glColor4f(oldR, oldG, oldB, oldA);
			}
			egl11.popMatrix();
			pieceIdx += 7;
		}
	}

	@Override
	public void dispose()
	{
		// Queues the GL names here instead of deleting them, and deleteAllBuffers frees them
		// later. Nulling the tables makes drawQuad and drawPieces return at once.
		SpriteImage.deletedBuffers.appendLast(new int[][] { { this.vertexBufferId, this.texCoordBufferId }, { this.textureId } });
		this.frames = null;
		this.frameEntries = null;
		this.pieces = null;
		this.dataStream = null;
		this.memorySize = 0;
	}

	public int getFrameX(int idx)
	{
		// Returns the third short of the quad record, the value buildVertexBuffers uses as the
		// quad width.
		int i = idx * 4 + 2;
		return this.frames[i];
	}

	public void drawNumber(AdaEGL11 egl11, int value, int spacing, int x, int y, int anchor)
	{
		// nums[0] holds the digit count, and the digit frames start at nums[2].
		int[] nums = ScriptUtil.toDigits(value);
		int digitCount = nums[0];
		int stride = this.getFrameWidth(0) + spacing;
		// The total width counts a sign slot: -42 with frame width 8 and spacing 2 gives stride 10
		// and width 3 * 10 - 2 = 28.
		int startX = x + getAnchorOffsetX(anchor, (((value < 0) ? 1 : 0) + digitCount) * stride - spacing);
		int startY = y + getAnchorOffsetY(anchor, this.getFrameHeight(0));
		int curX = startX;
		int curY = startY;
		if (value < 0)
		{
			// Frame 10 draws the minus sign.
			this.drawFrameAt(egl11, 10, startX, startY);
			curX += stride;
		}
		for (int i = 0; i < digitCount; curX += stride, ++i)
		{
			this.drawFrameAt(egl11, nums[i + 2], curX, curY);
		}
	}

	/**
	 * spacing is added to the glyph width. A code outside 0..126 after the offset
	 * draws frame 0.
	 */
	public void drawText(AdaEGL11 egl11, String text, int spacing, int x, int y, int anchor)
	{
		if (text == null)
		{
			return;
		}
		int glyphCount = this.frameEntries.length / 6;
		// Fonts with more than 64 glyph frames start at code 32 and others at 27: with 96 glyphs,
		// 'A' (65) uses frame 33.
		int startOffset = glyphCount > 64 ? 32 : 27;
		int len = text.length();
		int stride = this.getFrameWidth(0) + spacing;
		int startX = x + getAnchorOffsetX(anchor, len * stride - spacing);
		int startY = y + getAnchorOffsetY(anchor, this.getFrameHeight(0));
		int curX = startX;
		for (int i = 0; i < len; ++i)
		{
			int ch = text.charAt(i);
			int idx = ch - startOffset;
			if (idx < 0 || idx > 126)
			{
				idx = 0;
			}
			this.drawFrameAt(egl11, idx, curX, startY);
			curX += stride;
		}
	}

	/**
	 * Draws one quad directly rather than a composite frame of pieces.
	 */
	public void drawAt(AdaEGL11 egl11, int quadIdx, int x, int y)
	{
		boolean hasTranslate = x != 0 || y != 0;
		if (hasTranslate)
		{
			egl11.pushMatrix();
			egl11.translate(x, y, 0.0f);
		}
		this.drawQuad(egl11, quadIdx);
		if (hasTranslate)
		{
			egl11.popMatrix();
		}
	}

	public void drawQuad(AdaEGL11 egl11, int quadIdx)
	{
		if (this.frames == null)
		{
			return;
		}
		// The shared element buffer is uploaded on first use and again after releaseResources
		// clears the id.
		if (SpriteImage.quadIndexId == 0)
		{
			SpriteImage.quadIndexId = SpriteImage.uploadBuffer(egl11, GLES20.GL_ELEMENT_ARRAY_BUFFER, quadIndexBuffer);
		}
		// Texture 0 means not built yet, so the first draw loads the pixels and builds the
		// buffers.
		if (this.textureId == 0)
		{
			this.buildVertexBuffers(egl11);
		}
		// The offset grows by 8 per quad, so quad 3 passes 24.
		egl11.drawQuadrangle(this.textureId, this.vertexBufferId, this.texCoordBufferId, SpriteImage.quadIndexId, quadIdx * 8);
	}
}
