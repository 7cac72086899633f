/*
 * For each test, starts a JDK HttpServer on a free loopback port, points the SDK's base URL
 * property at it, and resets TestMode and LogQueue's static state. Tests register answers with
 * answer, answerGzip or tag, and then read the recorded requests. waitFor drives the Robolectric
 * main looper while background work finishes, and field and setStatic reach private fields through
 * reflection.
 */
package jp.co.dorvalio.dacadssdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.co.dorvalio.dacadssdk.models.TestMode;

/**
 * A local ad server for the tests: each path answers what the test set for it (404 when nothing
 * is set), and every request is recorded as "METHOD /path?query body". SdkConfig points at it.
 */
public class AdServerRule extends ExternalResource {
    /**
     * A copy-on-write list, because the server's own thread appends to it while the test thread
     * reads it.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Each value is {status, body bytes, gzip flag}, keyed by the exact request path without its
     * query.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // The body is read in full before answering, so POST bodies appear in the record; a
            // GET leaves an empty body after the trailing space.
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(exchange.getRequestMethod() + " " + path
                        + (query == null ? "" : "?" + query) + " "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            Object[] answer = answers.getOrDefault(path, new Object[]{404, new byte[0], false});
            byte[] body = (byte[]) answer[1];
            if ((boolean) answer[2]) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // With HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // url("") ends with "/", matching the paths that are appended to the base without a
        // leading slash.
        System.setProperty("dacadssdk.baseUrl", url(""));
        // the state that a new process starts with
        TestMode.setMode(false);
        TestMode.setResponse(null);
        // Both fields are static, so without this a queue instance or a sending flag left over
        // from an earlier test would carry over.
        setStatic(LogQueue.class, "sInstance", null);
        setStatic(LogQueue.class, "sIsSending", false);
    }

    @Override
    protected void after() {
        server.stop(0);
        // Clearing the property restores SdkConfig's default base URL for whatever runs next.
        System.clearProperty("dacadssdk.baseUrl");
    }

    /** Reads a private field of target, or a static one where target is null. */
    static Object field(Class<?> clazz, Object target, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> clazz, String name, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void answer(String path, int code, String body) {
        answers.put(path, new Object[]{code, body.getBytes(StandardCharsets.UTF_8), false});
    }

    public void answerGzip(String path, byte[] gzipped) {
        answers.put(path, new Object[]{200, gzipped, true});
    }

    /** Answers /tag with a tag whose networks carry the given ad tags, adnw_id 1, 2, 3... */
    public void tag(int rotate, int cycle, int request, int rtbRatio, String... adTags) {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < adTags.length; i++) {
            // Two ad tags give [{lineitem_id 10, adnw_id 1, ...},{lineitem_id 11, adnw_id 2,
            // ...}]. Each ad tag is inserted raw into the JSON string, so it must not contain a
            // double quote.
            tags.append(i == 0 ? "" : ",").append("{\"lineitem_id\":").append(10 + i)
                    .append(",\"adnw_id\":").append(1 + i).append(",\"ratio\":1,\"ad_tag\":\"")
                    .append(adTags[i]).append("\"}");
        }
        // rotate sets both rotate_flag and animation_flag. The RTB part always has adnw_id 99,
        // lineitem_id 98 and noad_interval 2, with a url back to this server's /rtb.
        answer("/tag", 200, "{\"result\":{\"placement_id\":\"7\",\"rotate_flag\":" + rotate
                + ",\"animation_flag\":" + rotate + ",\"pub_id\":3,\"site_id\":4,\"width\":320,"
                + "\"height\":50,\"cycle_time\":" + cycle + ",\"request_time\":" + request
                + ",\"tags\":[" + tags + "],\"rtb\":{\"url\":\"" + url("rtb") + "\",\"rtb_ratio\":"
                + rtbRatio + ",\"noad_interval\":2,\"adnw_id\":99,\"lineitem_id\":98}}}");
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted callbacks, so results that background threads
            // hand to the main thread are delivered between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met within 5 s");
    }
}
