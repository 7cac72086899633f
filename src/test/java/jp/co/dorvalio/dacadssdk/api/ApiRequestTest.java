/*
 * Points TagApiRequest at the AdServerRule server, which is told per path what status and body to
 * answer with. The tests then check the resulting status and parsed Tag. Each request() call
 * builds a fresh request for placement 7 with 50 and 320 and runs it before the assertions read
 * it.
 */
package jp.co.dorvalio.dacadssdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import jp.co.dorvalio.dacadssdk.AdServerRule;
import jp.co.dorvalio.dacadssdk.models.request.TagApiParameter;

/** How ApiRequestAbstract.request turns an answer into a status and a result. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    /**
     * A minimal result whose pub_id is 3; getResultStr must hand back this exact string.
     */
    static final String TAG = "{\"result\":{\"placement_id\":\"7\",\"pub_id\":3}}";

    @Rule
    public AdServerRule server = new AdServerRule();

    TagApiRequest request() {
        TagApiRequest request = new TagApiRequest(new TagApiParameter(7, 50, 320),
                RuntimeEnvironment.getApplication());
        request.request();
        return request;
    }

    @Test
    public void okParsesResultOrLeavesItNull() {
        server.answer("/tag", 200, TAG);
        TagApiRequest request = request();
        assertEquals(ApiRequestAbstract.Status.OK, request.getResultStatus());
        assertEquals(3, request.getResult().getPub_id());
        assertEquals(TAG, request.getResult().getResultStr());

        // A 200 whose body isn't JSON still gives Status.OK while getResult stays null, so callers
        // must check the result as well as the status.
        server.answer("/tag", 200, "no json");
        request = request();
        assertEquals(ApiRequestAbstract.Status.OK, request.getResultStatus());
        assertNull(request.getResult());
    }

    @Test
    public void errorCodesMapToStatuses() {
        // With no answer set for /tag the request ends in NOT_FOUND, and a code with no status of
        // its own, such as 418, falls into OTHER.
        assertEquals(ApiRequestAbstract.Status.NOT_FOUND, request().getResultStatus());
        server.answer("/tag", 418, "");
        assertEquals(ApiRequestAbstract.Status.OTHER, request().getResultStatus());
    }

    @Test
    public void gzipBodyIsRead() throws Exception {
        // The body is gzip-compressed and answerGzip serves it that way, so a pub_id of 3 is only
        // read if the request decompresses it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(TAG.getBytes(StandardCharsets.UTF_8));
        }
        server.answerGzip("/tag", bytes.toByteArray());
        assertEquals(3, request().getResult().getPub_id());
    }
}
