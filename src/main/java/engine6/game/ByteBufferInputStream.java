/*
 * Exposes a ByteBuffer as an InputStream. It keeps its own position and limit, copied from the
 * buffer at construction, so reads stop at that limit; reset rewinds both the buffer and the
 * counter to zero.
 */
package engine6.game;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream{
	public ByteBuffer buffer;
	public int position;
	public int limit;
	
	public ByteBufferInputStream(ByteBuffer buffer){
		this.buffer = buffer;
		this.position = buffer.position();
		this.limit = buffer.limit();
	}
	
	@Override
	public int read(){
		if(position >= limit)
			return -1;
		else{
			position++;
			return buffer.get() & 0xFF;
		}
	}
	
	@Override
	public synchronized void reset(){
		((Buffer) buffer).position(0);
		position = 0;
		((Buffer) buffer).limit(buffer.capacity());
	}
	
	@Override
	public int read(byte [] bytes, int offset, int length){
		// A zero-length request at the end returns 0, not -1.
		if(length > 0 && position >= limit) return -1;
		length = Math.min(limit - position, length);
		buffer.get(bytes, offset, length);
		position += length;
		return length;
	}
}
