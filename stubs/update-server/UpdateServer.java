/*
 * Stand-in for the hot-update servers (center/h51/res.update.example), which can't be reached here.
 * It serves a content folder over HTTPS on 127.0.0.1:443:
 *   POST /server/getHotfixVersion  {"v1": "<code version>.<resource version>"} from the content
 *   GET  /h5src/...                 the file under h5src/ (query ignored)
 *   GET  /hotupdate_res/N.zip       hotupdate_res/N/ zipped under "N/", plus hotupdate_res/N.meta
 * Run: java stubs/update-server/UpdateServer.java <content folder> [keystore]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a content folder over HTTPS on the loopback address, with its key loaded from a PKCS12
 * keystore, and routes every request through one handler that maps URL paths to files. The version
 * call reports the largest of the version map's quoted values, joined with the highest numbered
 * folder under hotupdate_res. It adds an audit flag when a file named audit exists. A numbered zip
 * is built in memory from the matching folder plus its .meta file. A runtime failure inside the
 * handler becomes a 500 response whose body is the exception text.
 */
public final class UpdateServer {
    private static final String VERSION_MAP = "h5src/srcFilename-md5-size-2-version.json";
    private static final Pattern MAP_VALUE = Pattern.compile("\"[^\"]*\"\\s*:\\s*\"([^\"]*)\"");

    public static HttpsServer start(File content, File keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(content, exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void handle(File content, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        File file = new File(content, path.substring(1));
        if (path.contains("..")) {
            send(exchange, 404, new byte[0]);
        } else if (path.equals("/server/getHotfixVersion") && "POST".equals(exchange.getRequestMethod())) {
            String version = codeVersion(new File(content, VERSION_MAP));
            if (version == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            int res = resourceVersion(new File(content, "hotupdate_res"));
            String v1 = res > 0 ? version + "." + res : version;
            String audit = new File(content, "audit").exists() ? ", \"audit\": true" : "";
            send(exchange, 200, ("{\"v1\": \"" + v1 + "\"" + audit + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/h5src/") && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (path.matches("/hotupdate_res/\\d+\\.zip")) {
            String version = file.getName().replace(".zip", "");
            File folder = new File(file.getParentFile(), version);
            if (!folder.isDirectory()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                addTree(out, folder, version + "/");
                File meta = new File(folder.getParentFile(), version + ".meta");
                if (meta.isFile()) {
                    out.putNextEntry(new ZipEntry(meta.getName()));
                    out.write(Files.readAllBytes(meta.toPath()));
                }
            }
            send(exchange, 200, zip.toByteArray());
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** The highest version named in the version map, or null without one. */
    static String codeVersion(File map) throws IOException {
        if (!map.isFile()) {
            return null;
        }
        String best = null;
        Matcher values = MAP_VALUE.matcher(new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));
        while (values.find()) {
            if (best == null || Long.parseLong(values.group(1)) > Long.parseLong(best)) {
                best = values.group(1);
            }
        }
        return best;
    }

    /** The highest N with a folder hotupdate_res/N/, or 0. */
    static int resourceVersion(File folder) {
        int best = 0;
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory() && child.getName().matches("\\d+")) {
                best = Math.max(best, Integer.parseInt(child.getName()));
            }
        }
        return best;
    }

    private static void addTree(ZipOutputStream out, File folder, String prefix) throws IOException {
        for (File child : folder.listFiles()) {
            if (child.isDirectory()) {
                addTree(out, child, prefix + child.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + child.getName()));
                out.write(Files.readAllBytes(child.toPath()));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        File keystore = new File(args.length > 1 ? args[1] : "stubs/update-server/server.p12");
        start(new File(args[0]), keystore);
        System.out.println("UpdateServer listening on https://127.0.0.1:443 for " + args[0]);
    }
}
