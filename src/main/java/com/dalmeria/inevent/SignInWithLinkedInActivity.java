package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.google.code.linkedinapi.client.constant.LinkedInApiUrls;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with LinkedIn: the OAuth steps of LinkedIn's API (the linkedin-j endpoints, on the
 * host that the system property "linkedin.host" names, if any) in the browser, then the access
 * token goes to the API server. It finishes only once the person is signed in.
 */
public class SignInWithLinkedInActivity extends ToolbarActivity {

    private OAuthConsumer consumer;
    private OAuthProvider provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setTitle("LinkedIn");

        consumer = new DefaultOAuthConsumer(getString(R.string.linkedin_key), getString(R.string.linkedin_secret));
        provider = new DefaultOAuthProvider(url(LinkedInApiUrls.LINKED_IN_OAUTH_REQUEST_TOKEN_URL),
                url(LinkedInApiUrls.LINKED_IN_OAUTH_ACCESS_TOKEN_URL), url(LinkedInApiUrls.LINKED_IN_OAUTH_AUTHORIZE_URL));
        new OAuthStep() {
            @Override
            protected String step(String verifier) throws Exception {
                return provider.retrieveRequestToken(consumer, callback());
            }

            @Override
            protected void done(String authorizeUrl) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)));
            }
        }.execute("");
    }

    private static String url(String linkedInUrl) {
        String host = System.getProperty("linkedin.host");
        return host == null ? linkedInUrl : linkedInUrl.replaceFirst("^https?://[^/]+", "http://" + host);
    }

    /**
     * Where the browser returns once the person has allowed the access; the manifest sends it to
     * this screen.
     */
    protected String callback() {
        return "inevent://linkedin/signin";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri == null || uri.getQueryParameter("oauth_verifier") == null) {
            ToastHelper.make(R.string.toastNetworkError, this);
            return;
        }
        new OAuthStep() {
            @Override
            protected String step(String verifier) throws Exception {
                provider.retrieveAccessToken(consumer, verifier);
                return consumer.getToken();
            }

            @Override
            protected void done(String accessToken) {
                onAccessToken(accessToken);
            }
        }.execute(uri.getQueryParameter("oauth_verifier"));
    }

    /**
     * Signs in on the API server with the LinkedIn access token.
     */
    protected void onAccessToken(String accessToken) {
        final Context context = this;
        Person.signInWithLinkedIn(accessToken, new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                    ToastHelper.make(R.string.toastNetworkError, context);
                    return;
                }
                try {
                    Person person = new Person(result.getJSONArray("data").getJSONObject(0));
                    Event event = GlobalContents.getGlobalContents(context).getCurrentEvent();
                    if (event != null)
                        person.refresh(event, context);
                    new SignInFragment.BindDevice(person, context);
                    ContentHelper.getContentHelper(context).insertAuthenticatedUser(person, context);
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

    /**
     * One OAuth step, on a background thread; a failure shows the network error.
     */
    abstract class OAuthStep extends AsyncTask<String, Void, String> {
        protected abstract String step(String verifier) throws Exception;

        protected abstract void done(String result);

        @Override
        protected String doInBackground(String... verifier) {
            try {
                return step(verifier[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null)
                ToastHelper.make(R.string.toastNetworkError, SignInWithLinkedInActivity.this);
            else
                done(result);
        }
    }
}
