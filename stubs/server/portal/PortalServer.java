/*
 * Replacement of the portal's LoginSetup web service and of the signal server's token service,
 * which can't be had here. A JDK HttpsServer on 127.0.0.1:443 that computes each answer from its
 * request and from the data file (portal.properties beside this folder). The app keeps its host
 * names: the hosts file beside it maps them to 127.0.0.1, and the certificate the pom makes with
 * keytool is trusted by the JVM. Started once per JVM by the tests and the launcher.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    private static final Pattern CLIENT_XML = Pattern.compile("(?s)<client_xml>(.*)</client_xml>");

    /** The data file's contents, which the answers are computed from. */
    public static final Properties data = new Properties();
    /** The fields each room's requests sent, the latest of each name. */
    public static final Map<String, Map<String, String>> kept = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /**
     * Starts the replacement once, from the system properties portal.data (the data file),
     * portal.keystore and portal.password (its certificate).
     */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("portal.data")), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        char[] password = System.getProperty("portal.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/webservices/iSalusSecurityService.asmx", PortalServer::loginSetup);
        server.createContext("/token", PortalServer::token);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The latest value of a field that a request for the room sent, or null.
     */
    public static String kept(String room, String field) {
        Map<String, String> fields = kept.get(room);
        return fields == null ? null : fields.get(field);
    }

    /**
     * The room's entry in the data file: provider, reconnect answer, token; null for an unknown
     * room.
     */
    private static String[] room(String room) {
        String entry = room == null ? null : data.getProperty("room." + room);
        return entry == null ? null : entry.split("\\|");
    }

    private static void loginSetup(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"op=LoginSetup".equals(exchange.getRequestURI().getQuery())) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        request = request.substring(Math.max(0, request.indexOf("</security>")));

        Map<String, String> fields = new LinkedHashMap<>();
        Matcher clientXml = CLIENT_XML.matcher(request);
        if (clientXml.find()) {
            fields.put("client_xml", clientXml.group(1));
            request = clientXml.replaceFirst("");
        }
        Matcher field = FIELD.matcher(request);
        while (field.find())
            fields.put(field.group(1), unescape(field.group(2)));

        String system = String.valueOf(fields.get("system"));
        String roomId = fields.get("room");
        String[] room = room(roomId);
        Map<String, String> reply = new LinkedHashMap<>();

        if ("appversion".equals(system)) {
            reply.put("passed", compareVersions(fields.get("version"), data.getProperty("lowest_version")) >= 0 ? "1" : "0");
            if ("0".equals(reply.get("passed")))
                reply.put("message", "Version " + fields.get("version") + " is no longer supported");
        } else if (!system.matches("startup|initialize|legal|rating|reconnect")) {
            reply.put("passed", "0");
            reply.put("message", "Unknown system " + system);
        } else if (room == null) {
            reply.put("passed", "0");
            reply.put("message", "Room is not valid");
        } else {
            kept.computeIfAbsent(roomId, key -> new ConcurrentHashMap<>()).putAll(fields);
            reply.put("passed", "1");
            reply.put("room", roomId);
            if ("startup".equals(system)) {
                reply.put("telemed_signal_server", data.getProperty("telemed_signal_server"));
                reply.put("telemed_refresh_seconds", data.getProperty("telemed_refresh_seconds"));
                reply.put("legal", data.getProperty("legal"));
                reply.put("legal_deny", data.getProperty("legal_deny"));
            } else if ("initialize".equals(system)) {
                reply.put("call_with", room[0]);
            } else if ("reconnect".equals(system)) {
                reply.put("reconnect_ind", room[1]);
            }
        }

        Map<String, String> shown = new LinkedHashMap<>(fields);
        shown.remove("system");
        shown.remove("room");
        shown.remove("legal");
        shown.computeIfPresent("client_xml", (key, value) -> value.length() + " chars");
        System.out.println(String.format("portal: %s %s room=%s %s -> passed=%s", exchange.getRequestHeaders().getFirst("Host"),
                system, roomId, shown, reply.get("passed")));

        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : reply.entrySet())
            body.append(String.format("<%1$s>%2$s</%1$s>", entry.getKey(), escape(entry.getValue())));
        send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<LoginSetupResponse xmlns=\"http://www.lorvifen.webservices/\"><LoginSetupResult>"
                + "<response xmlns=\"http://www.lorvifen.webservices/\">" + body + "</response>"
                + "</LoginSetupResult></LoginSetupResponse></soap:Body></soap:Envelope>");
    }

    /**
     * GET /token?room=...: a new token for a room whose data allows one, else an error status.
     */
    private static void token(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String roomId = query != null && query.startsWith("room=") ? URLDecoder.decode(query.substring(5), "UTF-8") : null;
        String[] room = room(roomId);
        boolean granted = "GET".equals(exchange.getRequestMethod()) && room != null && "yes".equals(room[2]);
        System.out.println(String.format("portal: %s token room=%s -> %s", exchange.getRequestHeaders().getFirst("Host"),
                roomId, granted ? "token" : "refused"));
        if (granted)
            send(exchange, 200, "application/json", "{\"token\": \"" + UUID.randomUUID() + "\"}");
        else
            send(exchange, 403, "application/json", "{\"error\": \"No token for room " + roomId + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0.
     */
    private static int compareVersions(String version, String lowest) {
        String[] a = String.valueOf(version).split("\\.");
        String[] b = lowest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y)
                return Integer.compare(x, y);
        }
        return 0;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
