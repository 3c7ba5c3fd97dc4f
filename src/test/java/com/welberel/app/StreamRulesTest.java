/*
 * Tests with fixed inputs for Sse, which frames lines into named events, and Model, which folds
 * those events into app state. Lines are fed one at a time and events one by one.
 */
package com.welberel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The framing and folding that every streamed event goes through. */
public class StreamRulesTest {

    @Test
    public void sseDispatchesOnTheBlankLineOnly() {
        List<String> got = new ArrayList<>();
        // The listener throws for bad. The expected list lacks that event while later events still
        // arrive, so the throw does not stop the stream.
        Sse sse = new Sse((name, data) -> {
            if (name.equals("bad")) throw new IllegalStateException();
            got.add(name + "=" + data);
        });
        // The lines cover a comment, a trailing \r on a field and on the blank line, and two data
        // lines joined with \n that keep the second space. They also cover an id field, an event
        // with no data that sends nothing, and data with no event name, which is sent as message.
        for (String line : new String[]{": ping", "", "event: bad", "data: x", "",
                "event: price\r", "data: {\"bid\":1,", "data:  \"ask\":2}", "id: 7", "\r",
                "event: gone", "", "data: plain", ""}) {
            sse.line(line);
        }
        assertEquals(List.of("price={\"bid\":1,\n \"ask\":2}", "message=plain"), got);
    }

    @Test
    public void modelFoldsSnapsAndEvents() throws Exception {
        Model m = new Model();
        m.apply("feed", "\"live\"");
        // The snap has neither feed nor ask, and the asserts show it resets them to offline and
        // NaN; expiresAt is 0.
        m.apply("snap", "{\"price\":{\"bid\":4168.42},\"sw\":[{\"tf\":\"A\"},{\"tf\":\"B\",\"side\":\"BUY\"}],"
                + "\"contact\":\"desk\",\"min_ver\":2}");
        assertEquals("offline", m.feed);
        assertEquals(0, m.expiresAt);
        assertTrue(Double.isNaN(m.ask));
        // The snap lists A then B, oldest first, while the model keeps newest first, so after C
        // the order is C, B, A.
        m.apply("sw", "{\"tf\":\"C\"}");
        assertEquals("C", m.sw.get(0).tf);
        assertEquals("B", m.sw.get(1).tf);
        assertTrue(m.sw.get(1).buy);
        assertFalse(m.sw.get(0).buy);
        assertEquals(0, m.sw.get(0).tp.length);

        // ver changes only the fields it carries; min_ver and contact from the snap stay.
        m.apply("ver", "{\"latest_ver\":6}");
        assertEquals(6, m.latestVer);
        assertEquals(2, m.minVer);
        assertEquals("desk", m.contact);
        // A price without bid leaves the bid as it was.
        m.apply("price", "{\"ask\":1}");
        assertEquals(4168.42, m.bid, 0);

        // usa with h 2350 and l 2340 fills its slots, index 4 being the midpoint 2345, while the
        // pre range stays NaN, as t[0] shows.
        m.apply("usa", "{\"on\":1,\"h\":2350,\"l\":2340}");
        double[] t = m.levels();
        assertTrue(Double.isNaN(t[0]));
        assertEquals(2345, t[4], 0);
    }
}
