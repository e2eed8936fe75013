/*
 * Checks Polygon.hitTest on an L-shaped outline built from JSON points, and on the ground plan
 * areas read from the sample hall_data.json. For each test point, it collects the type and hall
 * ids of every area the point falls in. An empty point array yields no polygon at all.
 */
package com.misalia.messefrankfurt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Which outline a tap on the ground plan or a hall plan hits. */
@RunWith(RobolectricTestRunner.class)
public class PolygonTest
{
    @Test
    public void aPointHitsTheOutlineItLiesIn() throws Exception
    {
        // an L: the notch at the upper right is outside
        Polygon outline = Polygon.fromJson(JsonParser.parseString("[{\"x\":0,\"y\":0},{\"x\":10,\"y\":0},{\"x\":10,\"y\":4},"
                + "{\"x\":4,\"y\":4},{\"x\":4,\"y\":10},{\"x\":0,\"y\":10}]").getAsJsonArray());
        assertTrue(outline.hitTest(2, 8));
        assertTrue(outline.hitTest(8, 2));
        // (8,8) lies in the cut-out square from (4,4) to (10,10), so it misses.
        assertFalse(outline.hitTest(8, 8));
        // Points outside the outline's bounds miss as well.
        assertFalse(outline.hitTest(-1, 2));
        assertFalse(outline.hitTest(2, 11));
        assertNull(Polygon.fromJson(new JsonArray()));

        HallData hallData = GsonUtils.getInstance().fromJson(SampleData.read("apparel2027/hall_data.json"), HallData.class);
        List<String> hit = new ArrayList<>();
        // Four points against three expected entries: the list records hits, not points.
        for (float[] point : new float[][]{{100, 100}, {200, 100}, {300, 60}, {10, 160}})
        {
            for (GroundPlan.Area area : hallData.getGroundPlan().getAreas())
            {
                if (area.hitTest(point[0], point[1]))
                {
                    // The type followed by the list's string form, so type "hall" with ids [3.0]
                    // gives "hall[3.0]".
                    hit.add(area.getType() + area.getHallIds());
                }
            }
        }
        assertEquals(List.of("hall[3.0]", "hall[4.1]", "clearway[]"), hit);
    }
}
