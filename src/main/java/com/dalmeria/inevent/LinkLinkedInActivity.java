package com.dalmeria.inevent;

import android.content.Context;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links the signed-in user's LinkedIn account: the same OAuth steps as signing in with
 * LinkedIn, then the access token is bound to the user, who is stored with the linked id.
 */
public class LinkLinkedInActivity extends SignInWithLinkedInActivity {

    @Override
    protected String callback() {
        return "inevent://linkedin/link";
    }

    @Override
    protected void onAccessToken(String accessToken) {
        final Context context = this;
        final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        final Person user = globalContents.getAuthenticatedUser();
        user.updateLinkedIn(accessToken, new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                    ToastHelper.make(R.string.toastNetworkError, context);
                    return;
                }
                try {
                    Person linked = new Person(result.getJSONArray("data").getJSONObject(0));
                    linked.setTokenID(user.getTokenID());
                    linked.saveToBD(context);
                    globalContents.setAuthenticatedUser(linked);
                    ToastHelper.make(R.string.toastAccountLinked, context);
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    ToastHelper.make(R.string.toastNetworkError, context);
                }
            }

            @Override
            public Context getContext() {
                return context;
            }
        }));
    }
}
