package com.soltevo.moha_lasquale.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for a live stream's Shoutcast server, which is outside this project. Any path but
 * /7.html gets an endless MP3 stream: the given file over and over, or, with none, silence made
 * here (128 kbps). /7.html gets the status line the app's HtmlInfoTask reads, worked out from this
 * server's own state: open stream connections, status 1 (on air), the most connections at once,
 * MAX_LISTENERS, distinct client addresses, the file's bitrate and its name as the song title.
 *
 * Run: java -cp target/classes com.soltevo.moha_lasquale.stubs.ShoutcastServer [port [file.mp3]]
 * The port is 8000 by default, the one in @string/live_stream_url.
 */
public final class ShoutcastServer {

    public static final int DEFAULT_PORT = 8000;
    static final int MAX_LISTENERS = 32;
    // kbps by the bitrate index of an MPEG-1 Layer III frame header
    private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    private final byte[] audio;
    private final int bitrate;
    private final String title;
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private int current;
    private int peak;

    private ShoutcastServer(File file) throws IOException {
        if (file == null) {
            // one silent frame: 128 kbps, 44.1 kHz, mono, all side info and data zero
            audio = new byte[417];
            audio[0] = (byte) 0xFF; audio[1] = (byte) 0xFB; audio[2] = (byte) 0x90; audio[3] = (byte) 0xC4;
            title = "Silence";
        } else {
            audio = Files.readAllBytes(file.toPath());
            title = file.getName().replaceFirst("\\.[^.]*$", "");
        }
        bitrate = bitrateOf(audio);
    }

    /** The kbps of the first MPEG-1 Layer III frame, after an ID3v2 tag; 0 if there is none. */
    private static int bitrateOf(byte[] b) {
        int i = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                ? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)) : 0;
        for (; i + 2 < b.length; i++) {
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xfe) == 0xfa) {
                return KBPS[(b[i + 2] & 0xff) >> 4];
            }
        }
        return 0;
    }

    /** Starts serving on address (port 0: any free port); file null streams silence. */
    public static HttpServer start(InetSocketAddress address, File file) throws IOException {
        ShoutcastServer state = new ShoutcastServer(file);
        HttpServer server = HttpServer.create(address, 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                state.status(exchange);
            } else {
                state.stream(exchange);
            }
        });
        server.start();
        return server;
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + "," + bitrate + "," + title;
        }
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized (this) {
            peak = Math.max(peak, ++current);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-name", title);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            // a tenth of a second of audio at a time, so the stream runs at its bitrate
            byte[] chunk = new byte[Math.max(bitrate, 8) * 1000 / 8 / 10];
            for (int pos = 0; ; ) {
                for (int i = 0; i < chunk.length; i++, pos = (pos + 1) % audio.length) {
                    chunk[i] = audio[pos];
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener has gone
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(new InetSocketAddress(port), args.length > 1 ? new File(args[1]) : null);
        System.out.println("Shoutcast stand-in on port " + port + ": stream at /, status at /7.html");
    }
}
