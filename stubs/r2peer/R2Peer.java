/*
 * Stand-in for the R2 desktop tool, the peer of the app's R2 developer server (the tool itself is
 * not to be had here). It connects to the app, asks its status and reflects files with the frames
 * the app reads: 0x21 status, 0x31 reflect request, 0x41 data packets, 0x32 cancel. Run it against
 * a debuggable app with: java r2peer.R2Peer [host] [port]; it pushes one file (add, edit, delete)
 * and prints each answer.
 */
package r2peer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class R2Peer implements AutoCloseable {
    public static final byte START = 0x10;
    public static final int ACTION_DELETE = 1, ACTION_ADD = 2, ACTION_EDIT = 3;

    private final Socket socket;
    private byte sequence = 0;

    public R2Peer(String host, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 3000);
        socket.setSoTimeout(5000);
    }

    /** The next sequence number; the app refuses 0. */
    private byte next() {
        if (++sequence == 0) {
            sequence = 1;
        }
        return sequence;
    }

    /** Sends a frame and returns what the app answers within the wait. */
    public byte[] send(byte[] frame, int waitMillis) throws IOException {
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
        return read(waitMillis);
    }

    /** The bytes the app sends: waits up to the given time for the first, then until it pauses. */
    public byte[] read(int waitMillis) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + waitMillis;
        byte[] buffer = new byte[4096];
        while (System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                out.write(buffer, 0, in.read(buffer));
                end = System.currentTimeMillis() + 150;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return out.toByteArray();
    }

    public byte[] status() throws IOException {
        return send(new byte[] {START, next(), 0x21}, 3000);
    }

    public byte[] cancel() throws IOException {
        return send(new byte[] {START, next(), 0x32}, 3000);
    }

    private static void text(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /** The reflect request announcing one file. */
    public byte[] request(int action, String appDir, String subDir, String fileName, long size) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.write(new byte[] {START, next(), 0x31});
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(action);
        text(out, appDir);
        text(out, subDir);
        text(out, fileName);
        out.writeLong(size);
        return send(frame.toByteArray(), 3000);
    }

    /** The file's data in the given number of packets; returns all the answers. */
    public byte[] data(byte[] content, int packets) throws IOException {
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        for (int i = 0; i < packets; i++) {
            answers.write(send(packet(content, packets, i), 3000));
        }
        return answers.toByteArray();
    }

    /** The frame of packet i (from 0) of the file's data in the given number of packets. */
    public byte[] packet(byte[] content, int packets, int i) throws IOException {
        int size = (content.length + packets - 1) / packets;
        byte[] payload = Arrays.copyOfRange(content, i * size, Math.min(content.length, (i + 1) * size));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.write(new byte[] {START, next(), 0x41});
        out.writeShort(1);
        out.writeShort(1);
        out.writeLong((long) i * size);
        out.writeShort(packets);
        out.writeShort(i + 1);
        out.writeInt(payload.length);
        out.write(payload);
        return frame.toByteArray();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 50011;
        byte[] page = "<html><body>reflected</body></html>".getBytes(StandardCharsets.UTF_8);
        try (R2Peer peer = new R2Peer(host, port)) {
            System.out.println("status: " + hex(peer.status()));
            System.out.println("add: " + hex(peer.request(ACTION_ADD, "www", "", "r2.html", page.length)) + " / " + hex(peer.data(page, 2)));
            System.out.println("edit: " + hex(peer.request(ACTION_EDIT, "www", "", "r2.html", page.length)) + " / " + hex(peer.data(page, 1)));
            System.out.println("delete: " + hex(peer.request(ACTION_DELETE, "www", "", "r2.html", 0)));
        }
    }
}
