/*
 * Checks the contract DefAPI keeps with its Delegate when it runs a GET built by HttpClientHelper.
 * The status, headers and parsed body reach requestResults, and a body that is not JSON arrives as
 * an empty JSONObject. A 401 leads to sign-out only when the delegate supplies a Context. Sends
 * that fail on an unknown host are queued in APISynchronizer and replayed once after the next
 * success. Tests set the destination through the HttpClientHelper.HOST_PROPERTY system property
 * and wait for the recorder's list to grow before reading it.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.network.APISynchronizer;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of DefAPI that every server call rests on. */
public class DefApiRulesTest extends AppTestCase {

    /** Records what reaches it. */
    class Recorder extends Delegate {
        /**
         * One entry per delivery, in arrival order, holding hasInternet, response and result at
         * indexes 0, 1 and 2; the value argument is not kept.
         */
        final List<Object[]> calls = new ArrayList<>();
        /**
         * Returned by getContext. A null here gives a delegate with no context, which is how the
         * 401 test tells the sign-out path from plain delivery.
         */
        final Context context;

        Recorder(Context context) {
            this.context = context;
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            calls.add(new Object[]{hasInternet, response, result});
        }

        @Override
        public Context getContext() {
            return context;
        }
    }

    /**
     * Every request carries eventID 1 beside the given action and token. The token is sent as
     * given, so an empty or expired one reaches the server unchanged.
     */
    private HttpClientHelper request(String action, String tokenID) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", action);
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", "1");
        return client;
    }

    private void send(HttpClientHelper client, Recorder recorder) {
        // A fresh DefAPI for each send, with the same recorder as its delegate and as the
        // request's delegate.
        DefAPI api = new DefAPI(recorder);
        api.newRequest(client, DefAPI.GET, recorder);
    }

    @Test
    public void statusHeadersAndJsonReachTheDelegate() throws Exception {
        Recorder recorder = new Recorder(null);
        send(request("person.badge.find", server.tokenFor(ANA)), recorder);
        await(() -> recorder.calls.size() == 1);
        HttpResponse response = (HttpResponse) recorder.calls.get(0)[1];
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("flow", ((JSONObject) recorder.calls.get(0)[2]).getJSONArray("data").getJSONObject(0).getString("target"));

        // A 409 is still handed to the delegate with the server's X-Error header intact, so error
        // statuses other than 401 take the normal delivery path.
        send(request("quiz.respond", server.tokenFor(ANA)), recorder);
        await(() -> recorder.calls.size() == 2);
        response = (HttpResponse) recorder.calls.get(1)[1];
        assertEquals(409, response.getStatusLine().getStatusCode());
        assertEquals("missing quizID", response.getFirstHeader("X-Error").getValue());
    }

    @Test
    public void aBodyThatIsNotJsonGivesAnEmptyResult() {
        // Pointing the host at the file path makes the answer a body that is not JSON. hasInternet
        // stays true, and the result is an empty object rather than null.
        System.setProperty(HttpClientHelper.HOST_PROPERTY, server.host() + "/files");
        Recorder recorder = new Recorder(null);
        send(request("person.badge.find", ""), recorder);
        await(() -> recorder.calls.size() == 1);
        assertTrue((Boolean) recorder.calls.get(0)[0]);
        assertEquals(0, ((JSONObject) recorder.calls.get(0)[2]).length());
    }

    @Test
    public void a401WithAContextSignsOutInsteadOfCallingTheDelegate() throws Exception {
        signIn(ANA);
        Recorder withContext = new Recorder(app);
        send(request("person.badge.find", "expired-token"), withContext);
        await(() -> GlobalContents.getGlobalContents(app).getAuthenticatedUser() == null);
        settle();
        assertTrue(withContext.calls.isEmpty());
        assertEquals(ProfileEventActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The same 401 without a context goes to the delegate with its status.
        signIn(ANA);
        Recorder withoutContext = new Recorder(null);
        send(request("person.badge.find", "expired-token"), withoutContext);
        await(() -> withoutContext.calls.size() == 1);
        assertEquals(401, ((HttpResponse) withoutContext.calls.get(0)[1]).getStatusLine().getStatusCode());
    }

    @Test
    public void anUnknownHostQueuesTheRequestAndTheNextSuccessReplaysEachOnce() throws Exception {
        String token = server.tokenFor(ANA);
        // A .invalid name never resolves, so all three clears fail before reaching the server. The
        // delegate is told there is no internet, and each request is kept in the queue.
        System.setProperty(HttpClientHelper.HOST_PROPERTY, "inevent-offline.invalid");
        Recorder offline = new Recorder(app);
        for (String target : new String[]{"flow", "event", "schedule"}) {
            HttpClientHelper clear = request("person.badge.clear", token);
            clear.addParamForGet("target", target);
            send(clear, offline);
        }
        await(() -> offline.calls.size() == 3);
        assertFalse((Boolean) offline.calls.get(0)[0]);
        assertEquals(3, APISynchronizer.get(app).size());

        // Back on the real host, one successful find is enough to start replaying the queue.
        System.setProperty(HttpClientHelper.HOST_PROPERTY, server.host());
        Recorder online = new Recorder(app);
        send(request("person.badge.find", token), online);
        await(() -> online.calls.size() == 1);
        // The test waits for three clears, then settles and counts again, so a clear sent twice
        // would show as four. The emptied queue and the zeroed badge count show that the replays
        // took effect.
        await(() -> server.log.stream().filter("person.badge.clear"::equals).count() == 3);
        settle();
        assertEquals(3, server.log.stream().filter("person.badge.clear"::equals).count());
        assertEquals(0, APISynchronizer.get(app).size());
        assertEquals(0, server.table("badges").get(0).get("count").getAsInt());
    }
}
