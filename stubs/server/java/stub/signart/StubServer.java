/*
 * Stand-in for the SignArt signing server, which can't be had here (see README, stubs/). A plain
 * HTTP server on loopback that answers the exact requests SignArtClientAPI writes, keeps its state
 * in memory while it runs and does the real work with BouncyCastle and iText.
 */
package stub.signart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
    public static final File DEFAULT_SETTINGS = new File("stubs/server/signart-stub.properties");

    interface Endpoint {
        Reply handle(StubRequest request) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Live sessions: session id to user name. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Properties settings;
    private final Pki pki;
    final AccountService accounts;

    private StubServer(int port, Properties settings) throws Exception {
        this.settings = settings;
        pki = new Pki(new File(settings.getProperty("pki.folder", "target/signart-stub-pki")),
                settings.getProperty("pki.password", "").toCharArray(), settings.getProperty("phones", "").split(","));
        accounts = new AccountService(this);
        new ConversionService(this);
        PkiService pkiService = new PkiService(this, pki);
        CmsVerifier verifier = new CmsVerifier(pkiService);
        new CmsService(this, pki, pkiService, verifier);
        new PadesService(this, verifier, pki);
        new MobileService(this, pki);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on loopback; port 0 takes a free one. */
    public static StubServer start(int port, File settingsFile) throws Exception {
        return new StubServer(port, load(settingsFile));
    }

    private static Properties load(File settingsFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            properties.load(in);
        }
        return properties;
    }

    /** The URL to hand to SignArtClientAPI.setSignArtUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The server's PKI: its CA, responders, signers and phone keys. */
    public Pki pki() {
        return pki;
    }

    void endpoint(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            StubRequest request = StubRequest.read(exchange);
            Endpoint endpoint = endpoints.get(request.path);
            boolean open = request.path.startsWith("/aa/");
            if (endpoint == null) {
                reply = Reply.fail("404", "Unknown endpoint " + request.path);
            }
            else if (!open && (request.sessionId == null || !sessions.containsKey(request.sessionId))) {
                reply = Reply.fail("au-03", "No live session, please log in");
            }
            else {
                reply = endpoint.handle(request);
            }
        }
        catch (Exception e) {
            reply = Reply.fail("999", String.valueOf(e).replace('<', '(').replace('>', ')'));
        }
        byte[] body = reply.bytes();
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        if (reply.cookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", reply.cookie);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: StubServer [port] [settings file]; the port defaults to the settings' port. */
    public static void main(String[] args) throws Exception {
        File settingsFile = args.length > 1 ? new File(args[1]) : DEFAULT_SETTINGS;
        Properties settings = load(settingsFile);
        int port = Integer.parseInt(args.length > 0 ? args[0] : settings.getProperty("port", "8080"));
        StubServer server = new StubServer(port, settings);
        System.out.println("SignArt stub server: " + server.getBaseUrl());
        System.out.println("API user: " + settings.getProperty("api.username"));
        System.out.println("PKI folder (signer.p12, ca.cer): " + server.pki().folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
