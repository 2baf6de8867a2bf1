/*
 * Collects one outgoing packet body: the write methods append big-endian values through a
 * DataOutputStream into the growable ByteSink, and drainTo copies the bytes out and empties the
 * sink for reuse. opcode and argument are kept beside the body for the sender to put in a header.
 * IOExceptions are rethrown unchecked through sneakyThrow.
 */
package engine6.game.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * 输出缓冲区
 * 主要负责打包输出数据包
 *
 */
public class OutputBuffer {

    public int opcode;
    public int argument;
    public ByteSink sink;
    public DataOutputStream writer;

    public OutputBuffer(int size) {
        this.sink = new ByteSink(size);
        this.writer = new DataOutputStream(this.sink);
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public void setArgument(int argument) {
        this.argument = argument;
    }

    public int getArgument() {
        return this.argument;
    }

    public void writeInt(int d) {
        try {
            this.writer.writeInt(d);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Only the low 16 bits of v are written, high byte first.
     */
    public void writeShort(int v) {
        try {
            this.writer.writeShort(v);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public int getOpcode() {
        return this.opcode;
    }

    public int getLength() {
        return this.sink.getCount();
    }

    public void writeByte(int v) {
        try {
            this.writer.writeByte(v);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The caller must leave room for getLength() bytes from start; emptying afterwards lets the
     * next packet start at offset 0.
     */
    public void drainTo(byte[] buffer, int start) {
        int count = this.sink.getCount();
        System.arraycopy(this.sink.getBuffer(), 0, buffer, start, count);
        this.sink.reset();
    }

    public void writeBoolean(boolean flag) {
        try {
            this.writer.writeBoolean(flag);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * writeUTF writes a two-byte length then modified UTF-8, and throws UTFDataFormatException
     * when the encoding passes 65535 bytes.
     */
    public void writeString(String v) {
        try {
            this.writer.writeUTF(v);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // 不声明即重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public class ByteSink extends ByteArrayOutputStream {

        public ByteSink(int size) {
            super(size);
        }

        /**
         * Returns the internal array, which may be longer than getCount() and is replaced when the
         * sink grows, so read it only after writing.
         */
        public byte[] getBuffer() {
            return buf;
        }

        public int getCount() {
            return count;
        }

        @Override
        public void reset() {
            count = 0;
        }
    }
}
