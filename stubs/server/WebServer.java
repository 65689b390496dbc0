/*
 * Stand-in for the game's web server, which serves the server-info file the client reads from
 * its fixed address (fight.util.GameClient.fetchServerInfo: the game server's line, the latest
 * version with its link, the extra content, info and news lines). A small HTTP server on this
 * machine that answers every GET with the file named on its command line, read anew for each
 * request; anything else (the HTTPS tunnel the GEOIP lookup asks for) gets 404. The game reaches
 * it as its HTTP proxy, so the address in the code stays and no request leaves this machine:
 *
 * Start (after mvn -B -q compile):  java -cp target/classes server.WebServer FILE [port]
 * The port defaults to 8080; start the game with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
 * -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebServer implements Runnable {
    private final File file;
    private final ServerSocket socket;

    /** Listens on the port given (0: a free one) of this machine's loopback address. */
    public WebServer(File file, int port) throws IOException {
        this.file = file;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        WebServer server = new WebServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stand-in web server on port " + server.port() + ", serving " + args[0]);
        server.run();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                // the headers, up to the blank line
                for (String line = request; line != null && line.length() > 0; line = in.readLine()) {
                }
                byte[] body = request != null && request.startsWith("GET ") ? Files.readAllBytes(file.toPath()) : null;
                String head = body != null ? "200 OK\r\nContent-Type: text/plain" : "404 Not Found";
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.0 " + head + "\r\nContent-Length: " + (body != null ? body.length : 0)
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (body != null)
                    out.write(body);
                out.flush();
                System.out.println(request + " -> " + head.substring(0, 3));
            } catch (IOException e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }
}
