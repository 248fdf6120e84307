// Stand-in for the app's remote media host, media.example.org:8000, which cannot be had here
// (stubs/hosts points the name at this machine). It serves the audio files in stubs/media, a
// podcast RSS feed of the episode files, and a live stream with a SHOUTcast-style status page,
// /7.html, that reports the stream's real listener counts and bitrate. Tests and the start
// command start it; it is part of no app.
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaServer {
    public static final String HOST = "http://media.example.org:8000";
    /** The files it serves under /audio/. */
    public static final File MEDIA = new File("stubs/media");
    /** How many listeners the live stream admits at once. */
    public static final int MAX_LISTENERS = 32;

    private static MediaServer running;

    private final byte[] live;
    private final OggInfo liveInfo;
    /** The live stream's bitrate in kbps, from its file's size and length. */
    public final int bitrate;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    /** Starts the server on the loopback address once per process. */
    public static synchronized MediaServer start() throws IOException {
        if (running == null) {
            running = new MediaServer();
        }
        return running;
    }

    private MediaServer() throws IOException {
        live = Files.readAllBytes(new File(MEDIA, "live.ogg").toPath());
        liveInfo = new OggInfo(live);
        bitrate = (int) Math.ceil(live.length * 8.0 / liveInfo.durationMillis);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/audio/", this::audio);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::status);
        server.start();
    }

    private void audio(HttpExchange exchange) throws IOException {
        File file = new File(MEDIA, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, "audio/ogg", Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** Lists the episode files, newest last, with their tags. */
    private void feed(HttpExchange exchange) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Podcast</title>\n");
        File[] episodes = MEDIA.listFiles((dir, name) -> name.startsWith("episode-"));
        Arrays.sort(episodes);
        for (File episode : episodes) {
            OggInfo info = new OggInfo(Files.readAllBytes(episode.toPath()));
            rss.append("<item><title>").append(info.tags.get("TITLE")).append("</title><description>")
                    .append(info.tags.get("ALBUM")).append(", ").append(info.tags.get("YEAR"))
                    .append("</description><enclosure url=\"").append(HOST).append("/audio/")
                    .append(episode.getName()).append("\" length=\"").append(episode.length())
                    .append("\" type=\"audio/ogg\"/></item>\n");
        }
        rss.append("</channel></rss>\n");
        send(exchange, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Plays the live file over and over at its bitrate until the listener leaves. */
    private void live(HttpExchange exchange) throws IOException {
        if (listeners.get() >= MAX_LISTENERS) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        int second = bitrate * 1000 / 8;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; ; ) {
                int length = Math.min(second, live.length - at);
                out.write(live, at, length);
                out.flush();
                at = (at + length) % live.length;
                Thread.sleep(1000L * length / second);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** SHOUTcast's /7.html: current,status,peak,max,unique,bitrate,song title. */
    private void status(HttpExchange exchange) throws IOException {
        String body = "<html><body>" + listeners.get() + ",1," + peakListeners.get() + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + ","
                + liveInfo.tags.get("TITLE") + "</body></html>";
        send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
