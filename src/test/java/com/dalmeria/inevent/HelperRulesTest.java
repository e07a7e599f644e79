package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules with branches in the helpers: paging, the empty/offline overlays, the usage log. */
public class HelperRulesTest extends AppTestCase {

    @Test
    public void endlessScrollAsksForEachPageOnceNearTheEnd() {
        List<Integer> asked = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                asked.add(totalItemsCount);
            }
        };
        listener.onScroll(null, 0, 10, 25);   // first page arrives, its end is far
        listener.onScroll(null, 12, 10, 25);  // near the end: ask
        listener.onScroll(null, 13, 10, 25);  // still loading: don't ask again
        listener.onScroll(null, 13, 10, 50);  // next page arrived, far from its end
        listener.onScroll(null, 37, 10, 50);  // near its end: ask
        listener.onScroll(null, 0, 10, 25);   // the list was replaced: paging starts again
        listener.onScroll(null, 12, 10, 25);
        assertEquals(List.of(25, 50, 25), asked);
    }

    @Test
    public void unavailableContentShowsOneOverlayAtATime() {
        View empty = new View(app), offline = new View(app);
        UnavailableContent overlays = new UnavailableContent(empty, offline);
        overlays.show(UnavailableContent.Type.NO_NETWORK);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, offline.getVisibility());
        overlays.show(UnavailableContent.Type.NO_CONTENT);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
        overlays.dismiss();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void trackingSendsItsQueueOnceAndEmptiesIt() throws Exception {
        signIn(ANA);
        Tracking tracking = Tracking.getInstance(app);
        tracking.track(new Tracking.Data(SUMMIT, "screen/event", 0, 1_800_000_000_000L));
        tracking.track(new Tracking.Data(SUMMIT, "action/share/activity", 3, 1_800_000_060_000L));
        tracking.dispatch();
        tracking.dispatch();
        await(() -> server.table("tracking").size() == 2);
        settle();
        assertEquals(1, server.log.stream().filter("tracking.create"::equals).count());
        assertEquals("action/share/activity", server.table("tracking").get(1).get("target").getAsString());
        assertEquals(1_800_000_060L, server.table("tracking").get(1).get("date").getAsLong());
    }
}
