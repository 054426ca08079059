/*
 * Stand-in for the radio stations' stream servers (a Shoutcast-style server), for tests and local
 * runs only. It serves an endless audio/mpeg stream at /stream, made of silent MPEG-1 Layer III
 * frame headers it generates itself and paced at its bitrate, and the status page /7.html whose
 * line "current listeners,status,peak,max,unique,bitrate,song title" it computes from its own
 * state: the stream connections it holds open, the most it has held at once, the distinct client
 * address and port pairs it has streamed to, its capacity, its bitrate and its title.
 * The stations in src/main/res/values/arrays.xml point at http://localhost:8391/stream and
 * http://localhost:8392/stream, one instance per port. Start from the command line with
 * groups of "port title bitrateKbps maxListeners", e.g. 8391 "Morning Show" 128 32.
 */
package com.pribevia.radioapp.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class StreamServer implements Closeable {

    /** MPEG-1 Layer III bitrates in kbps, by the header's bitrate index. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;

    private final int requestedPort;
    private final String title;
    private final int bitrateKbps;
    private final int maxListeners;
    private final byte[] frame;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> clients = new HashSet<>();
    private final Set<String> seenListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running;

    public StreamServer(int port, String title, int bitrateKbps, int maxListeners) {
        this.requestedPort = port;
        this.title = title;
        this.bitrateKbps = bitrateKbps;
        this.maxListeners = maxListeners;
        this.frame = silentFrame(bitrateKbps);
    }

    /** An MPEG-1 Layer III frame at 44.1 kHz, stereo, no padding, with all-zero side info and data. */
    private static byte[] silentFrame(int bitrateKbps) {
        int index = -1;
        for (int i = 1; i < BITRATES.length; i++) {
            if (BITRATES[i] == bitrateKbps) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalArgumentException("Not an MPEG-1 Layer III bitrate: " + bitrateKbps);
        }
        byte[] frame = new byte[144 * bitrateKbps * 1000 / SAMPLE_RATE];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;             // MPEG-1, Layer III, no CRC
        frame[2] = (byte) (index << 4);     // bitrate index, 44.1 kHz, no padding
        frame[3] = (byte) 0x00;             // stereo
        return frame;
    }

    /** Binds the port (0 picks a free one) and starts accepting clients. */
    public StreamServer start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        running = true;
        acceptThread = new Thread(this::acceptLoop, "StreamServer:" + getPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The stream URL, e.g. http://localhost:8391/stream. */
    public String getStreamUrl() {
        return "http://localhost:" + getPort() + "/stream";
    }

    /** Stops accepting, drops every client and waits for the accepting thread to end. */
    @Override
    public void close() throws IOException {
        running = false;
        serverSocket.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
            clients.clear();
        }
        try {
            acceptThread.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                synchronized (clients) {
                    if (!running) {
                        client.close();
                        break;
                    }
                    clients.add(client);
                }
                Thread thread = new Thread(() -> serve(client), "StreamServer client");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e) {
                // The server socket was closed.
            }
        }
    }

    private void serve(Socket client) {
        try {
            String path = readRequestPath(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if ("/stream".equals(path)) {
                stream(client, out);
            }
            else if ("/7.html".equals(path)) {
                String body = "<html><body>" + statusLine() + "</body></html>";
                writeResponse(out, "200 OK", "text/html", body);
            }
            else {
                writeResponse(out, "404 Not Found", "text/plain", "Not found");
            }
        }
        catch (IOException e) {
            // The client went away.
        }
        finally {
            synchronized (clients) {
                clients.remove(client);
            }
            try {
                client.close();
            }
            catch (IOException e) {
                // Already closed.
            }
        }
    }

    /** Reads the request head and returns the path of its request line, or null. */
    private static String readRequestPath(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        String[] requestLine = head.toString().split("\r\n", 2)[0].split(" ");
        if (requestLine.length < 2) {
            return null;
        }
        String path = requestLine[1];
        int query = path.indexOf('?');
        return query >= 0 ? path.substring(0, query) : path;
    }

    private static void writeResponse(OutputStream out, String status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + contentType + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private void stream(Socket client, OutputStream out) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                writeResponse(out, "503 Service Unavailable", "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            // Unique listeners are counted by address and port, so each new connection from one
            // host adds one (four sockets from localhost count four), whereas a Shoutcast server
            // counts unique listeners by address.
            seenListeners.add(client.getInetAddress().getHostAddress() + ":" + client.getPort());
        }
        try {
            // The reply begins with an HTTP/1.0 status line and never carries inline metadata,
            // even if a client asks for it with Icy-MetaData: 1; a Shoutcast v1 server answers ICY
            // 200 OK and interleaves title metadata when asked.
            out.write(("HTTP/1.0 200 OK\r\n"
                    + "Content-Type: audio/mpeg\r\n"
                    + "icy-name: " + title + "\r\n"
                    + "icy-br: " + bitrateKbps + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            long started = System.nanoTime();
            long framesSent = 0;
            while (running) {
                out.write(frame);
                out.flush();
                framesSent++;
                // Frames go out no faster than they would play.
                long due = started + framesSent * SAMPLES_PER_FRAME * 1000000000L / SAMPLE_RATE;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** current listeners,status,peak,max,unique,bitrate,song title */
    synchronized String statusLine() {
        // The status field here is 1 whenever this object is running, while in Shoutcast it tells
        // whether a source is feeding the stream.
        return currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + maxListeners
                + "," + seenListeners.size() + "," + bitrateKbps + "," + title;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0 || args.length % 4 != 0) {
            System.err.println("Usage: StreamServer port title bitrateKbps maxListeners [port title bitrateKbps maxListeners ...]");
            System.exit(2);
        }
        for (int i = 0; i < args.length; i += 4) {
            StreamServer server = new StreamServer(Integer.parseInt(args[i]), args[i + 1],
                    Integer.parseInt(args[i + 2]), Integer.parseInt(args[i + 3])).start();
            System.out.println("Streaming \"" + args[i + 1] + "\" at " + server.getStreamUrl());
        }
        // The accepting threads are daemons; keep the process alive until it is killed.
        try {
            Thread.currentThread().join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
