/*
 * Checks Tag.validate on JSON that Gson turns into a Tag, each case built by cutting one field out
 * of VALID or appending to it. It also checks how Tag.getAdnwWithTagMap builds an AdNetwork from a
 * map of loosely typed values. valid wraps the given fields in braces, so every case parses as a
 * single object.
 */
package jp.co.dorvalio.dacadssdk.models.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jp.co.dorvalio.dacadssdk.models.AdNetwork;

/** Tag's rules, on tags that Gson reads as ApiRequestAbstract does. */
@RunWith(RobolectricTestRunner.class)
public class TagTest {
    /**
     * Each replace below removes one entry together with its comma, so the JSON stays well formed.
     */
    static final String VALID = "\"placement_id\":\"7\",\"pub_id\":3,\"site_id\":4,\"width\":320,"
            + "\"height\":50,\"tags\":[],\"rtb\":{}";

    static boolean valid(String fields) {
        return new Gson().fromJson("{" + fields + "}", Tag.class).validate();
    }

    @Test
    public void validateRejectsZeroOrMissingFields() {
        assertTrue(valid(VALID));
        // A zero pub_id fails just as a missing field does.
        assertFalse(valid(VALID.replace("\"pub_id\":3", "\"pub_id\":0")));
        assertFalse(valid(VALID.replace("\"height\":50,", "")));
        assertFalse(valid(VALID.replace("\"placement_id\":\"7\",", "")));
        assertFalse(valid(VALID.replace(",\"rtb\":{}", "")));
    }

    @Test
    public void validateChecksCycleTimeOnlyWithRotation() {
        // cycle_time is required only when rotate_flag is 1; with 0, its absence passes.
        assertTrue(valid(VALID + ",\"rotate_flag\":0"));
        assertFalse(valid(VALID + ",\"rotate_flag\":1"));
        assertTrue(valid(VALID + ",\"rotate_flag\":1,\"cycle_time\":5"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adNetworkTakesIdsAndNumericPrms() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_tag", "<p>ad</p>");
        // The ids are doubles, the way Gson reads JSON numbers into a map, and come out as the
        // ints 11 and 5.
        map.put("lineitem_id", 11.0);
        map.put("adnw_id", 5.0);
        map.put("ratio", 2.0);
        map.put("prm01", 1.9);
        map.put("prm02", 2);
        map.put("prm03", "3");
        map.put("prm10", true);
        AdNetwork adnw = Tag.getAdnwWithTagMap(map);
        assertEquals("<p>ad</p>", adnw.htmlStr);
        assertEquals(5, adnw.getAdnwId());
        assertEquals(11, adnw.getLineItemId());
        Field prms = AdNetwork.class.getDeclaredField("prms");
        prms.setAccessible(true);
        // Only prm entries with numeric values are kept. 1.9 is cut to 1, and the Integer 2 and
        // the string "3" give 2 and 3. The boolean prm10 is dropped, and ratio is not among the
        // prms.
        assertEquals(Map.of("prm01", 1, "prm02", 2, "prm03", 3), prms.get(adnw));
    }
}
