/*
 * Unlike a real HTTP proxy, which forwards each request to the host named in its URI or CONNECT
 * target, every connection here goes to the one backend port on the loopback address, whatever
 * host was asked for.
 */
package com.sina.sinareader.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in web API (test support): the port the app uses as its proxy. Plain proxy requests
 * (absolute URIs) are handed byte for byte to the JDK HTTP server behind it; a CONNECT is
 * answered "200 Connection established", the TLS is ended here and the requests inside are
 * handed on the same way (they carry their Host header, which is what the routes go by).
 */
final class ProxyFront {
    private final ServerSocket server;
    private final InetAddress loopback;
    private final int backendPort;
    private final SSLContext tls;
    private volatile boolean running = true;

    ProxyFront(InetAddress loopback, int port, int backendPort, SSLContext tls) throws IOException {
        this.loopback = loopback;
        this.backendPort = backendPort;
        this.tls = tls;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, port), 50);
    }

    int port() {
        return server.getLocalPort();
    }

    void start() {
        Thread t = new Thread(this::acceptLoop, "stub-proxy-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "stub-proxy-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            byte[] first = readLine(in);
            if (first == null) {
                client.close();
                return;
            }
            String line = new String(first, StandardCharsets.ISO_8859_1);
            if (line.startsWith("CONNECT ")) {
                // skip the CONNECT request's headers
                byte[] h;
                while ((h = readLine(in)) != null && h.length > 2) {
                    // header line
                }
                OutputStream out = client.getOutputStream();
                if (tls == null) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    client.close();
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // The CONNECT port is dropped, and the host is used only as the peer name the
                // server-side SSL socket is wrapped with; no connection is ever opened to that
                // host.
                String target = line.split(" ")[1];
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, host, client.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                relay(ssl, ssl.getInputStream(), ssl.getOutputStream(), new byte[0]);
            } else {
                relay(client, in, client.getOutputStream(), first);
            }
        } catch (IOException e) {
            close(client);
        }
    }

    /** Reads one line, CRLF included; null at the end of the stream. */
    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            if (c == '\n') {
                return b.toByteArray();
            }
            if (b.size() > 65536) {
                return b.toByteArray();
            }
        }
        return b.size() == 0 ? null : b.toByteArray();
    }

    private void relay(final Socket client, final InputStream clientIn, final OutputStream clientOut, byte[] prefix)
            throws IOException {
        final Socket back = new Socket(loopback, backendPort);
        back.setTcpNoDelay(true);
        final OutputStream backOut = back.getOutputStream();
        backOut.write(prefix);
        backOut.flush();
        Thread up = new Thread(() -> {
            try {
                copy(clientIn, backOut);
                back.shutdownOutput();
            } catch (IOException e) {
                close(back);
                close(client);
            }
        }, "stub-proxy-up");
        up.setDaemon(true);
        up.start();
        try {
            copy(back.getInputStream(), clientOut);
        } catch (IOException ignored) {
            // either side went away
        } finally {
            close(back);
            close(client);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
