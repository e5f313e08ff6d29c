package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the report server (rpt.example/report.do) and the cloud-log server
 * (cloud-log.example/api/log/put): one HTTPS server on this machine's port 443, which stubs/hosts
 * maps both names to. It serves with the key store that the build makes (the one named by
 * javax.net.ssl.trustStore) and keeps every request it receives. report.do answers
 * {"isSuccess":true} when the form holds act and p; the log path answers how many logs it keeps.
 */
public final class ReportServer {

    public static final class Received {
        public final String path;
        public final String query;
        public final String body;

        Received(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** the url-encoded form in the body, decoded */
        public Map<String, String> form() {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return form;
        }
    }

    private final HttpsServer mServer;
    private final List<Received> mReceived = new CopyOnWriteArrayList<Received>();

    private ReportServer(HttpsServer server) {
        mServer = server;
    }

    public static ReportServer start() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ReportServer report = new ReportServer(server);
        server.createContext("/", report::handle);
        server.start();
        return report;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Received received = new Received(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                new String(body, StandardCharsets.UTF_8));
        mReceived.add(received);
        String answer;
        int status = 200;
        if (received.path.equals("/report.do")) {
            Map<String, String> form = received.form();
            answer = "{\"isSuccess\":" + (form.containsKey("act") && form.containsKey("p")) + "}";
        } else if (received.path.equals("/api/log/put")) {
            long logs = mReceived.stream().filter(r -> r.path.equals("/api/log/put")).count();
            answer = "{\"isSuccess\":true,\"logs\":" + logs + "}";
        } else {
            status = 404;
            answer = "{\"isSuccess\":false}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public List<Received> received() {
        return mReceived;
    }

    public void stop() {
        mServer.stop(0);
    }
}
