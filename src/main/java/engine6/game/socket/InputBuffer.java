/*
 * Holds one received packet for parsing: loadData copies a body into the owned array and rewinds
 * the ByteSource, then the read methods decode big-endian values in order through the
 * DataInputStream on top of it. opcode and argument are set beside the body, not read from it.
 * Reading past the loaded length throws EOFException, rethrown unchecked through sneakyThrow.
 */
package engine6.game.socket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * 输入缓冲区
 * 主要负责解析输入数据包
 *
 */
public class InputBuffer {

    public int opcode;
    public int argument;
    public ByteSource source;
    public DataInputStream reader;
    public byte[] buffer;

    /**
     * size is only the starting capacity; loadData swaps in a larger array when a longer body
     * arrives.
     */
    public InputBuffer(int size) {
        this.buffer = new byte[size];
        this.source = new ByteSource(this.buffer);
        this.reader = new DataInputStream(this.source);
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public void setArgument(int argument) {
        this.argument = argument;
    }

    public byte readByte() {
        try {
            return this.reader.readByte();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public int readInt() {
        try {
            return this.reader.readInt();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public short readShort() {
        try {
            return this.reader.readShort();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * readUTF expects a two-byte length prefix followed by modified UTF-8 bytes, the format
     * OutputBuffer.writeString produces.
     */
    public String readString() {
        try {
            return this.reader.readUTF();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public int getArgument() {
        return this.argument;
    }

    public int getOpcode() {
        return this.opcode;
    }

    public boolean readBoolean() {
        try {
            return this.reader.readBoolean();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void loadData(byte[] buffer, int start, int length) {
        // Comparing with buffer.length - start avoids overflow in start + length; start 8 and
        // length 10 on a 16-byte array fail since 10 > 8.
        if (start < 0 || length < 0 || length > buffer.length - start) {
            throw new IndexOutOfBoundsException(String.format("start:%d length:%d size:%d", start, length, buffer.length));
        }
        // The array only grows; the new array gets a new source and reader, so references held to
        // the old ones no longer see new data.
        if (length > this.buffer.length) {
            this.buffer = new byte[length];
            this.source = new ByteSource(this.buffer);
            this.reader = new DataInputStream(this.source);
        }
        System.arraycopy(buffer, start, this.buffer, 0, length);
        // Sets the readable end to length and rewinds, so bytes left past it from an earlier body
        // are never read; zero length makes every read throw.
        this.source.setCount(length);
    }

    // 不声明即重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so a checked exception leaves undeclared
        // and unchanged; the method never returns.
        throw (T) thrown;
    }

    public class ByteSource extends ByteArrayInputStream {

        public ByteSource(byte[] buffer) {
            super(buffer);
        }

        public void setCount(int count) {
            super.count = count;
            super.pos = 0;
            super.mark = 0;
        }
    }
}
