/*
 * Stand-in for the Lorvenor update server (updates.example) and the download hosts github.com and gluonhq.com,
 * which can't be reached here. Run from source: java stubs/UpdateServer.java CONTENT PORT KEYSTORE PASSWORD
 *
 * It listens on loopback PORT as an HTTPS proxy: a CONNECT request is tunnelled to its own HTTPS listener,
 * whose certificate (in the PKCS12 KEYSTORE) names the three hosts. That listener serves CONTENT/HOST/PATH,
 * and for updates.example the latest release of each product under CONTENT/updates.example/products/NAME.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private static final Pattern LATEST_RELEASE = Pattern.compile("/api/internal/products/([^/]+)/releases/latest");

    private static Path content;

    public static void main(String[] args) throws Exception {
        content = Paths.get(args[0]).toAbsolutePath();
        char[] password = args[3].toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", UpdateServer::handle);
        https.start();

        try (ServerSocket proxy = new ServerSocket(Integer.parseInt(args[1]), 50, loopback)) {
            System.out.println("Update server stand-in on " + proxy.getLocalSocketAddress());
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client, https.getAddress())).start();
            }
        }
    }

    private static void tunnel(Socket client, InetSocketAddress target) {
        try (Socket c = client; Socket server = new Socket(target.getAddress(), target.getPort())) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            if (!head.startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pump(in, server));
            up.start();
            pump(server.getInputStream(), c);
            up.join();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString("US-ASCII").endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString("US-ASCII");
    }

    private static void pump(InputStream in, Socket out) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.getOutputStream().write(buffer, 0, n);
            }
            out.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        Matcher release = LATEST_RELEASE.matcher(path);
        if (host.equals("updates.example") && release.matches()) {
            Path productDir = content.resolve("updates.example/products/" + release.group(1));
            if (Files.isDirectory(productDir)) {
                body = latestRelease(productDir, "https://updates.example/products/" + release.group(1) + "/");
            }
        } else {
            Path file = content.resolve(host + path.replaceFirst("/$", ""));
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + host + path + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] latestRelease(Path productDir, String urlBase) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(productDir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder json = new StringBuilder("{\"files\":[");
        for (Path file : files) {
            String fileName = productDir.relativize(file).toString().replace('\\', '/');
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"fileName\":\"").append(fileName)
                    .append("\",\"hash\":\"").append(md5(Files.readAllBytes(file)))
                    .append("\",\"url\":\"").append(urlBase).append(fileName).append("\"}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
