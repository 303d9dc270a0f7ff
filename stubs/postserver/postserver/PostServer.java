/*
 * Stand-in for the site whose posts the app saves, which cannot be reached from here: a small HTTP
 * server (plain JDK) that serves posts from a folder, one sub-folder a post, named by its code. A
 * post's media are the files in its folder, in name order: .mp4 files are videos, image files are
 * photos.
 *   GET /p/CODE/?__a=1  the post as JSON (graphql.shortcode_media, with
 *                       edge_sidecar_to_children for a post of several files)
 *   GET /p/CODE?__a=1   301 to /p/CODE/?__a=1
 *   GET /media/SIZE/CODE/NAME  the file's bytes (SIZE 640, 750 or 1080: the same file)
 * An unknown post or file answers 404.
 * Run: java stubs/postserver/postserver/PostServer.java PORT stubs/postserver/posts
 */
package postserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostServer {

    private static final Pattern POST = Pattern.compile("/p/([A-Za-z0-9_-]+)(/?)");
    private static final Pattern MEDIA = Pattern.compile("/media/(640|750|1080)/([A-Za-z0-9_-]+)/([^/]+)");
    private static final String[] SIZES = {"640", "750", "1080"};

    private final HttpServer server;
    private final File posts;

    /** Listens on this machine's loopback address; port 0 takes a free port. */
    public PostServer(int port, File posts) throws IOException {
        this.posts = posts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher post = POST.matcher(path);
        Matcher media = MEDIA.matcher(path);
        if (post.matches() && "__a=1".equals(query) && !media(post.group(1)).isEmpty()) {
            if (post.group(2).isEmpty()) {
                exchange.getResponseHeaders().set("Location", host + path + "/?__a=1");
                send(exchange, 301, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/json",
                        json(host, post.group(1)).getBytes(StandardCharsets.UTF_8));
            }
        } else if (media.matches() && media(media.group(2)).contains(media.group(3))) {
            File file = new File(new File(posts, media.group(2)), media.group(3));
            send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "no such post or file".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The names of the post's photos and videos, in name order; empty for an unknown post. */
    private List<String> media(String code) {
        List<String> names = new ArrayList<>();
        String[] files = new File(posts, code).list();
        if (files != null) {
            Arrays.sort(files);
            for (String name : files) {
                if (isVideo(name) || name.toLowerCase().matches(".*\\.(jpe?g|png|gif)")) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    private static boolean isVideo(String name) {
        return name.toLowerCase().endsWith(".mp4");
    }

    private String json(String host, String code) {
        List<String> names = media(code);
        StringBuilder children = new StringBuilder();
        for (String name : names) {
            children.append(children.length() == 0 ? "" : ",").append("{\"node\":").append(node(host, code, name)).append('}');
        }
        String first = node(host, code, names.get(0));
        String sidecar = names.size() == 1 ? ""
                : ",\"edge_sidecar_to_children\":{\"edges\":[" + children + "]}";
        return "{\"graphql\":{\"shortcode_media\":" + first.substring(0, first.length() - 1) + sidecar + "}}}";
    }

    private static String node(String host, String code, String name) {
        if (isVideo(name)) {
            return "{\"is_video\":true,\"video_url\":\"" + host + "/media/1080/" + code + "/" + name + "\"}";
        }
        StringBuilder resources = new StringBuilder();
        for (String size : SIZES) {
            resources.append(resources.length() == 0 ? "" : ",")
                    .append("{\"src\":\"").append(host).append("/media/").append(size).append('/')
                    .append(code).append('/').append(name).append("\"}");
        }
        return "{\"is_video\":false,\"display_resources\":[" + resources + "]}";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        PostServer server = new PostServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("post server on " + server.address() + ", posts from " + new File(args[1]).getAbsolutePath());
    }
}
