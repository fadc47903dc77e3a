// Stand-in for the sentence-export server (per-language index page and bz2 exports), the flag
// image server and the sentence audio server the app downloads from. It serves the small data in
// server/data on 127.0.0.1; StubRouting sends the app's https hosts here.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final String INDEX = "/exports/per_language/";
    private static final Pattern EXPORT = Pattern.compile(INDEX + "([a-z]+)/([a-z_]+)(-([a-z]+)_links)?\\.tsv\\.bz2");
    private static final Pattern FLAG = Pattern.compile("/img/flags/([a-z]+)\\.svg");
    private static final Pattern AUDIO = Pattern.compile("/sentences/([a-z]+)/([0-9]+)\\.mp3");
    private static final Map<String, String> FLAG_COLORS = Map.of("eng", "#1f4e9c", "fra", "#d62828",
            "jpn", "#e91e63", "cmn", "#f4c430", "toki", "#2e9e44");

    private static HttpServer server;

    /**
     * Starts the server once on a free port and returns that port; later calls return the same.
     */
    public static int start() throws IOException {
        return start(0);
    }

    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return server.getAddress().getPort();
    }

    /**
     * Optional argument: the port (default a free one).
     */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server: http://127.0.0.1:" + port + INDEX);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File data = dataFolder();
        byte[] body = null;
        String type = "application/octet-stream";
        Matcher m;
        if (path.equals(INDEX)) {
            StringBuilder sb = new StringBuilder("<html><body><h1>Index of " + INDEX + "</h1>\n<a href=\"../\">../</a>\n");
            for (File folder : languageFolders(data)) {
                sb.append("<a href=\"").append(folder.getName()).append("/\">").append(folder.getName()).append("/</a>\n");
            }
            body = sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else if ((m = EXPORT.matcher(path)).matches()) {
            String text = m.group(3) != null ? links(data, m.group(1), m.group(4))
                    : read(new File(data, m.group(1) + "/" + m.group(2) + ".tsv"));
            if (text != null && !text.isEmpty()) {
                body = bzip2(text);
            }
        } else if ((m = FLAG.matcher(path)).matches()) {
            // Each flag is a plain 30 by 20 rectangle in one colour from FLAG_COLORS, grey for any
            // other code, rather than a drawing of the real flag.
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"30\" height=\"20\">"
                    + "<rect width=\"30\" height=\"20\" fill=\"" + FLAG_COLORS.getOrDefault(m.group(1), "#888888")
                    + "\"/></svg>\n";
            body = svg.getBytes(StandardCharsets.UTF_8);
            type = "image/svg+xml";
        } else if ((m = AUDIO.matcher(path)).matches()) {
            File mp3 = new File(data, m.group(1) + "/" + m.group(2) + ".mp3");
            if (mp3.isFile()) {
                body = Files.readAllBytes(mp3.toPath());
                type = "audio/mpeg";
            }
        }
        int status = 200;
        if (body == null) {
            status = 404;
            body = "Not found\n".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The copy on the class path (built from stubs/), else stubs/server/data under the working
     * folder.
     */
    private static File dataFolder() {
        URL readme = StubServer.class.getResource("data/README.md");
        try {
            if (readme != null && "file".equals(readme.getProtocol())) {
                return new File(readme.toURI()).getParentFile();
            }
        } catch (URISyntaxException ignored) {
        }
        return new File("stubs/server/data");
    }

    private static File[] languageFolders(File data) {
        File[] folders = data.listFiles(File::isDirectory);
        Arrays.sort(folders);
        return folders;
    }

    /**
     * Lines of links.tsv whose first sentence is in language from and second in language to.
     */
    private static String links(File data, String from, String to) throws IOException {
        Map<String, String> languages = new HashMap<>();
        for (File folder : languageFolders(data)) {
            String sentences = read(new File(folder, folder.getName() + "_sentences.tsv"));
            if (sentences != null) {
                for (String line : sentences.split("\n")) {
                    String[] fields = line.split("\t");
                    languages.put(fields[0], fields[1]);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String line : read(new File(data, "links.tsv")).split("\n")) {
            String[] ids = line.split("\t");
            if (from.equals(languages.get(ids[0])) && to.equals(languages.get(ids[1]))) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static byte[] bzip2(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
