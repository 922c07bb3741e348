/*
 * Stand-in for the web font service FontManager asks, which can't be had here: a loopback HTTP
 * server answering GET /css?family=NAME with a stylesheet linking /NAME.ttf, and serving one TTF
 * file for every .ttf path. Families: all, or only those given (others get 400).
 * Run: java FontServer.java PORT [TTF [FAMILY...]]
 */
package com.telvitec.rube.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FontServer {

    private final ServerSocket server;
    private final byte[] ttf;
    private final Set<String> families;

    public FontServer(int port, String ttfPath, String... families) throws IOException {
        ttf = Files.readAllBytes(Paths.get(ttfPath));
        this.families = families.length == 0 ? null : new HashSet<>(Arrays.asList(families));
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "FontServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String path = in.readLine().split(" ")[1];
                while (!in.readLine().isEmpty()) {
                    // headers
                }
                answer(socket.getOutputStream(), path);
            } catch (Exception e) {
                // closed or a broken request
            }
        }
    }

    private void answer(OutputStream out, String path) throws IOException {
        String status = "200 OK", type = "text/css";
        byte[] body = new byte[0];
        if (path.startsWith("/css?family=")) {
            // Only the family up to the first & is read, so other parameters change nothing, and a
            // name holding | is one family here, where a web font service would serve several.
            String family = URLDecoder.decode(path.substring(12).split("&")[0], "UTF-8");
            if (families == null || families.contains(family)) {
                body = ("@font-face {\n  font-family: '" + family + "';\n  src: url(http://127.0.0.1:"
                        + getPort() + "/" + family.replaceAll("[^A-Za-z0-9]", "-")
                        + ".ttf) format('truetype');\n}\n").getBytes(StandardCharsets.UTF_8);
            } else {
                status = "400 Bad Request";
            }
        } else if (path.endsWith(".ttf")) {
            type = "font/ttf";
            body = ttf;
        } else {
            status = "404 Not Found";
        }
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        String ttfPath = args.length > 1 ? args[1] : "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
        FontServer server = new FontServer(Integer.parseInt(args[0]), ttfPath,
                Arrays.copyOfRange(args, Math.min(2, args.length), args.length));
        System.out.println("CSS base URL: http://127.0.0.1:" + server.getPort() + "/css");
        Thread.currentThread().join();
    }
}
