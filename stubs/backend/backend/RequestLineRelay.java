// Stand-in for the monitoring company's server: its front door, which takes request lines as that server does.
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Hands each request of the app's connections to the HTTP server behind it. Some app URLs carry raw
 * JSON in the query ({, }, [, ], |), which java.net.URI (and so the JDK server) refuses; the real
 * server takes them, so here they are percent-encoded in the request line first.
 */
class RequestLineRelay {

    private final ServerSocket front;
    private final int backPort;
    private final ExecutorService threads;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    RequestLineRelay(int port, int backPort, ExecutorService threads) throws IOException {
        this.front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.backPort = backPort;
        this.threads = threads;
        threads.execute(this::accept);
    }

    int getPort() {
        return front.getLocalPort();
    }

    void close() throws IOException {
        front.close();
        for (Socket socket : open) {
            socket.close();
        }
    }

    private void accept() {
        while (!front.isClosed()) {
            Socket client;
            try {
                client = front.accept();
            } catch (IOException closed) {
                return;
            }
            try {
                threads.execute(() -> relay(client));
            } catch (RejectedExecutionException stopped) {
                closeQuietly(client);
                return;
            }
        }
    }

    private void relay(Socket client) {
        open.add(client);
        if (front.isClosed()) { // the server stopped while this connection arrived
            open.remove(client);
            closeQuietly(client);
            return;
        }
        try (Socket c = client; Socket back = new Socket(InetAddress.getByName("127.0.0.1"), backPort)) {
            threads.execute(() -> pipe(back, c));
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = back.getOutputStream();
            for (String line = readLine(in); line != null; line = readLine(in)) {
                StringBuilder head = new StringBuilder(encode(line)).append("\r\n");
                long length = 0;
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Long.parseLong(header.substring(15).trim());
                    }
                    head.append(header).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                for (; length > 0; length--) {
                    out.write(in.read());
                }
                out.flush();
            }
        } catch (IOException ignored) {
            // the app or the server closed the connection
        } finally {
            open.remove(client);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String encode(String requestLine) {
        StringBuilder result = new StringBuilder();
        for (char ch : requestLine.toCharArray()) {
            result.append("{}[]|\"^`\\".indexOf(ch) >= 0 ? String.format("%%%02X", (int) ch) : String.valueOf(ch));
        }
        return result.toString();
    }
}
