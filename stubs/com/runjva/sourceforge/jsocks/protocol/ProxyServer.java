// Stand-in for jsocks' ProxyServer: a local SOCKS5 server that forwards each CONNECT through an HTTP proxy.
package com.runjva.sourceforge.jsocks.protocol;

import com.runjva.sourceforge.jsocks.server.ServerAuthenticator;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer {
    private final ServerAuthenticator mAuth;
    private final Set<Closeable> mOpen = ConcurrentHashMap.newKeySet();
    private String mProxyHost, mCredentials;
    private int mProxyPort;
    private volatile boolean mStopped;

    public ProxyServer(ServerAuthenticator auth) {
        mAuth = auth;
    }

    public void setHttpProxy(String host, int port, String credentials) {
        mProxyHost = host;
        mProxyPort = port;
        mCredentials = credentials;
    }

    // Blocks, serving each client on its own thread, until stop().
    public void start(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // Listens on the loopback address only, whereas jsocks' start(port) binds to every local
        // address.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        mOpen.add(server);
        try {
            while (!mStopped) {
                Socket client = server.accept();
                mOpen.add(client);
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            if (!mStopped) throw e;
        } finally {
            close(server);
        }
    }

    public void stop() {
        mStopped = true;
        for (Closeable c : mOpen) close(c);
    }

    private void serve(Socket client) {
        Socket up = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Only SOCKS5 clients are served here, and a SOCKS4 client is dropped, whereas jsocks
            // serves both versions.
            if (!mAuth.admits(client.getInetAddress()) || in.read() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            // The offered methods are read and ignored, and no authentication is always chosen,
            // whereas jsocks picks the method from its authenticator.
            out.write(new byte[]{5, 0});
            int command = in.readShort() & 0xff; // version, command
            int type = in.readShort() & 0xff; // reserved, address type
            byte[] addr = new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()];
            in.readFully(addr);
            String host = type == 3 ? new String(addr, StandardCharsets.ISO_8859_1)
                    : type == 4 ? "[" + InetAddress.getByAddress(addr).getHostAddress() + "]"
                    : InetAddress.getByAddress(addr).getHostAddress();
            String target = host + ":" + in.readUnsignedShort();
            // BIND and UDP ASSOCIATE get reply 7 (command not supported), whereas jsocks carries
            // out those commands as well.
            int code = command == 1 ? 1 : 7;
            if (command == 1) {
                try {
                    mOpen.add(up = new Socket(mProxyHost, mProxyPort));
                    String auth = Base64.getEncoder().encodeToString(mCredentials.getBytes(StandardCharsets.UTF_8));
                    up.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                            + "\r\nProxy-Authorization: Basic " + auth + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    String[] status = readLine(up.getInputStream()).split(" ");
                    while (!readLine(up.getInputStream()).isEmpty()) {
                        // the headers are not needed
                    }
                    code = status.length > 1 && status[1].matches("2\\d\\d") ? 0 : 5;
                } catch (IOException ignored) {
                }
            }
            out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
            if (code != 0) return;
            Socket upstream = up;
            Thread back = new Thread(() -> pipe(upstream, client));
            back.start();
            pipe(client, up);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            close(client);
            close(up);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) throw new IOException("proxy closed");
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    private void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private void close(Closeable c) {
        if (c == null) return;
        mOpen.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
