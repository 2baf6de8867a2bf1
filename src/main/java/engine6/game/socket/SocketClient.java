/*
 * Runs a framed socket connection on its own thread: the constructor starts run, which connects
 * and then, every 10 ms, queues a heartbeat when due, sends queued frames and parses incoming
 * ones. Other threads use sendPacket and pollPacket, sharing sendQueue and recvQueue under locks
 * on the queues themselves. Outgoing frames are a 12-byte big-endian header of opcode, argument
 * and body length plus the body; incoming ones are stored as the first two header ints plus the
 * body. lastSendTime and lastRecvTime drive both the heartbeat and the timeouts.
 */
package engine6.game.socket;

import engine6.adapter.AdaSocket;
import engine6.common.ObjQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * socket 客户端
 * 主要功能负责网络连接控制
 *
 */
public class SocketClient implements Runnable {

    public long lastSendTime;
    public long lastRecvTime;
    public ObjQueue sendQueue;
    public ObjQueue recvQueue;
    public Thread worker;
    public DataOutputStream out;
    public DataInputStream input;
    public AdaSocket socket;
    public boolean running;
    /**
     * These persist between readPackets calls, so a body that has not fully arrived is picked up
     * on a later call.
     */
    public int headerId, headerValue;//header first two int
    public boolean headerRead;//取得头部
    public int bodyLength;//包主体长度
    public long timeout, heartbeatInterval;//超时断开时长，心跳间隔时长
    public String host;
    public int port;
    /**
     * Twelve zero bytes: a header whose second int is 0, which readPackets treats as a heartbeat.
     */
    public final static byte[] PING_PACKET = new byte[12];//只包含12个字节的头部为心跳包

    /**
     * timeout and heartbeatInterval are milliseconds compared with currentTimeMillis; both clocks
     * start now, so the first ping comes one interval later.
     */
    public SocketClient(String host, int port, int timeout, int heartbeatInterval) {
        this.sendQueue = new ObjQueue();
        this.recvQueue = new ObjQueue();
        this.running = true;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.heartbeatInterval = heartbeatInterval;

        this.lastSendTime = this.lastRecvTime = System.currentTimeMillis();
        this.worker = new Thread(this);
        this.worker.start();
    }

    public void close() {
        // The loop stops at its next check; the interrupt cuts short a pending sleep in run.
        this.running = false;
        this.worker.interrupt();
    }

    /**
     * 从网络层读取数据包到缓冲区
     */
    public final void readPackets() {

        try {
            while (this.input.available() > 0) {

                // Any pending byte, heartbeats included, counts as traffic for pollPacket's
                // timeout.
                this.lastRecvTime = System.currentTimeMillis();

                if (!this.headerRead) {
                    // With fewer than 12 bytes the header stays unread and the break below returns
                    // until the next call.
                    if (this.input.available() >= 12) {
                        this.headerId = this.input.readInt();
                        this.headerValue = this.input.readInt();
                        this.bodyLength = this.input.readInt();
                        this.headerRead = this.headerValue != 0; //non-zero value: read the body next
                        if (this.headerValue == 0x00) {
                            //heart beat
                            continue;
                        }
                    }
                }

                if (!this.headerRead) {
                    break;
                }
                // The upper bound keeps the array size, bodyLength + 8, from overflowing.
                if (this.bodyLength < 0 || this.bodyLength > Integer.MAX_VALUE - 12) {
                    throw new RuntimeException(String.format("invalid body size:%d", this.bodyLength));
                }
                //read all buffer
                if (this.input.available() >= this.bodyLength) {

                    // Stores headerId and headerValue then the body; the length is dropped since
                    // pollPacket recovers it as packet.length - 8, so bodyLength 5 gives a 13-byte
                    // array.
                    byte packet[] = new byte[this.bodyLength + 8];
                    putInt(packet, 0, this.headerId);
                    putInt(packet, 4, this.headerValue);

                    int received = 0;
                    while (received < this.bodyLength) {
                        // read may return fewer bytes than asked; the loop sleeps 10 ms and
                        // retries until the body is complete or the stream ends.
                        int r = this.input.read(packet, 8 + received, this.bodyLength - received);
                        if (r > -1) {
                            if (r == 0) {
                                System.out.println("warnning:read 0 byte");
                            }
                            received += r;

                            if (received == this.bodyLength) {
                                break;
                            }

                            System.out.println(String.format("request more data:recv:%d size:%d", received, this.bodyLength));
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }

                        } else {
                            System.out.println("warnning:reach eof");
                            break;
                        }
                    }

                    if (received < this.bodyLength) {
                        // A short body leaves as an exception, which ends run and closes the
                        // connection.
                        throw new RuntimeException(String.format("warnning:recesize:%d < size:%d", received, this.bodyLength));
                    }

                    synchronized (this.recvQueue) {
                        this.recvQueue.appendLast(packet);
                    }
                    this.headerRead = false;
                }

            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }



    }

    /**
     * 发送缓冲区数据包到网络层
     */
    public final void writePackets() {
        try {
            while (true) {
                byte[] packet;

                // Only the dequeue holds the lock, so socket writes don't block threads calling
                // sendPacket.
                synchronized (this.sendQueue) {
                    if (this.sendQueue.size() <= 0) {
                        break;
                    }
                    packet = (byte[]) this.sendQueue.removeFirst();
                }

                this.out.write(packet);
                this.out.flush();
                this.lastSendTime = System.currentTimeMillis();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void run() {

        try {
            this.socket = new AdaSocket(this.host, this.port);
            this.out = this.socket.getOutputStream();
            this.input = this.socket.getInputStream();

            while (this.running) {
                long time = System.currentTimeMillis();

                // With interval 5000 and last send at 1000, time 6001 gives 1001 > 1000 and queues
                // a ping; setting lastSendTime here keeps a second ping from queuing first.
                if ((time - this.heartbeatInterval) > this.lastSendTime) {
                    this.lastSendTime = time;

                    synchronized (this.sendQueue) {
                        this.sendQueue.appendLast(PING_PACKET);
                    }
                }

                writePackets();
                readPackets();
                Thread.sleep(10L);
            }
        } catch (InterruptedException e) {
            // 由 close() 中断
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // Zeroing both clocks makes now minus 0 exceed any normal timeout, so sendPacket then
            // returns false and pollPacket reports -1.
            this.lastSendTime = 0;
            this.lastRecvTime = 0;
        } finally {
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (Exception e) {
            }
            this.socket = null;
            this.out = null;
            this.input = null;
        }
    }

    /**
     * oubuf入队发送缓冲区
     */
    public boolean sendPacket(OutputBuffer packet) {
        // Heartbeats keep lastSendTime fresh while the worker runs, so this mainly fails once run
        // has zeroed it after an error.
        if ((System.currentTimeMillis() - this.lastSendTime) > this.timeout) {
            return false;
        }

        int len = packet.getLength();
        // A 5-byte body gives a 17-byte frame with 5 at offset 8; drainTo also empties packet so
        // it can be reused.
        byte[] data = new byte[len + 12];
        putInt(data, 0, packet.getOpcode());
        putInt(data, 4, packet.getArgument());
        putInt(data, 8, len);
        packet.drainTo(data, 12);
        synchronized (this.sendQueue) {
            this.sendQueue.appendLast(data);

        }

        return true;

    }

    /**
     * 从接收缓冲区出列通知业务层
     */
    public void pollPacket(InputBuffer buffer) {
        // Opcode and argument -1 mean nothing, not even a heartbeat, arrived within timeout ms, or
        // run has zeroed the clock.
        if ((System.currentTimeMillis() - this.lastRecvTime) > this.timeout) {
            buffer.setOpcode(-1);
            buffer.setArgument(-1);
            return;
        }

        byte[] packet;
        synchronized (this.recvQueue) {
            if (this.recvQueue.size() > 0) {
                packet = (byte[]) this.recvQueue.removeFirst();
            } else {
                packet = null;
            }
        }

        if (packet != null) {
            buffer.setOpcode(getInt(packet, 0));
            buffer.setArgument(getInt(packet, 4));
            buffer.loadData(packet, 8, packet.length - 8);
        } else {
            // An empty queue is signalled by argument 0 only; the opcode and loaded body keep
            // their earlier values.
            buffer.setArgument(0);
        }
    }

    //put int to buffer order:big.   CAUTION:  only accept int(4 byte) operation
    public final void putInt(byte[] buffer, int start, int v) {
        // High byte first, matching DataInputStream.readInt: 0x01020304 becomes 01 02 03 04.
        buffer[start] = (byte) ((v >>> 24) & 0xFF);
        buffer[start + 1] = (byte) ((v >>> 16) & 0xFF);
        buffer[start + 2] = (byte) ((v >>> 8) & 0xFF);
        buffer[start + 3] = (byte) (v & 0xFF);
    }

    public final int getInt(byte[] buffer, int start) {
        // Masking with 0xFF stops sign extension: byte 0x80 would otherwise widen to -128 and set
        // all upper bits.
        return ((buffer[start] & 0xFF) << 24) | ((buffer[start + 1] & 0xFF) << 16) | ((buffer[start + 2] & 0xFF) << 8) | (buffer[start + 3] & 0xFF);

    }

    // 不声明即重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
