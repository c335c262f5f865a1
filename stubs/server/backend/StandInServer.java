// Stand-in for the app's backend (not the real service): an HTTP server on the JDK's com.sun.net.httpserver, on a free
// local port, serving the paths the app calls (rules in Backend, seed data in data.json). Tests call start() (which
// points BuildConfig.API_URL here through the api.url property) and reset(); main() runs it by itself.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public final class StandInServer {

    private static HttpServer server;
    private static String base;
    private static Backend backend;
    private static final Map<String, Long> delays = new ConcurrentHashMap<>();

    private StandInServer() {
    }

    /** Starts the server once (per class loader) and returns its base URL, ending in "/"; also sets api.url to it. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            backend = new Backend(base);
        }
        System.setProperty("api.url", base);
        return base;
    }

    /** Seeds the state again from data.json: codes, sign-ins, driver, GPS and order states are forgotten. */
    public static synchronized void reset() {
        start();
        boolean printCodes = backend.printCodes;
        backend = new Backend(base);
        backend.printCodes = printCodes;
        delays.clear();
    }

    /** Answers the requests to this path (e.g. "fillInBCard") ms late, so that a test can order two answers; until reset(). */
    public static void delay(String path, long ms) {
        delays.put(path, ms);
    }

    /** The SMS code last sent to this phone (any format) and not yet confirmed, or null. */
    public static synchronized String smsCode(String phone) {
        return backend.smsCodes.get(Backend.digits(phone));
    }

    /** Marks the phone as having confirmed its SMS code, as userRegister + userConfirm do. */
    public static synchronized void signIn(String phone) {
        backend.signIn(phone);
    }

    /** The live state of the client with this phone (cards, transactions, requisites, checks, tickets, signedParks, pushToken), or null. */
    public static synchronized JsonObject client(String phone) {
        return backend.client(phone);
    }

    /** The balance of the card, e.g. "12500.00", or null when no client has that card. */
    public static synchronized String balance(String cardId) {
        for (var c : backend.data.getAsJsonArray("clients"))
            for (var card : c.getAsJsonObject().getAsJsonArray("cards"))
                if (card.getAsJsonObject().get("id").getAsString().equals(cardId)) return card.getAsJsonObject().get("balance").getAsString();
        return null;
    }

    /** The last stateId sent to updateBDriverState (1 online, 3 offline), or null. */
    public static synchronized Integer driverState() {
        return backend.driverState;
    }

    /** The last {latitude, longitude} sent to updateBDriverGps, or null. */
    public static synchronized double[] gps() {
        return backend.gps == null ? null : backend.gps.clone();
    }

    /** The last stateId sent to updateClientOrderState for this order, or null. */
    public static synchronized Integer orderState(long orderId) {
        return backend.orderStates.get(orderId);
    }

    /** The registrations received by processBRegistration: {phone, fields: {id: value}, files: [names]}. */
    public static synchronized JsonArray registrations() {
        return backend.registrations.deepCopy();
    }

    /** Lets allowBJumper answer that the driver has paid for the jumper (refused by default and after reset). */
    public static synchronized void allowJumper(boolean allowed) {
        backend.jumperAllowed = allowed;
    }

    /** Makes this path (e.g. "processBContract") answer with the HTTP status and an HTML error page, until reset; 0 answers again. */
    public static synchronized void trouble(String path, int status) {
        if (status == 0) backend.troubled.remove(path);
        else backend.troubled.put(path, status);
    }

    /** Sets whether processBRegistration connects the new driver to the parks at once (on in data.json and after reset). */
    public static synchronized void autoRegistration(boolean auto) {
        backend.data.getAsJsonObject("registration").addProperty("driverAutoRegistration", auto ? 1 : 0);
    }

    /** Lets getAppPages answer with no pages (the seeded ones are back after reset). */
    public static synchronized void noAppPages() {
        backend.data.add("appPages", new JsonArray());
    }

    public static void main(String[] args) {
        String url = start();
        synchronized (StandInServer.class) {
            backend.printCodes = true;
        }
        System.out.println("Stand-in server at " + url + " (seeded phone +79991234567; SMS codes are printed here)");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            LockSupport.parkNanos(delays.getOrDefault(exchange.getRequestURI().getPath().substring(1), 0L) * 1_000_000);
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            else if (type != null && type.startsWith("multipart/"))
                parseMultipart(body, type, params, files);
            Backend.Reply reply;
            synchronized (StandInServer.class) {
                reply = backend.serve(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1),
                        new Backend.Req(params, files));
            }
            if (reply == null)
                reply = new Backend.Reply(404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (RuntimeException e) {
            byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, text.length);
            exchange.getResponseBody().write(text);
        } finally {
            exchange.close();
        }
    }

    /** name=value pairs joined by "&", URL-encoded; a later value replaces an earlier one. */
    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename go to files (by part name), the others are text fields. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) files.put(name, content);
            else params.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
