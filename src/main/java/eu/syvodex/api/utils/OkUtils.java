/*
 * Builds OkHttp requests for the API host held by the session manager and reads JSON replies. get
 * and post start from a builder that already carries an Authorization header, attach the body when
 * posting, and resolve the target through replaceUrlParams. That method reads base URL, session
 * URL, session id and username from the session manager at call time, so the same path string
 * resolves differently before and after rollcall or login.
 */
package eu.syvodex.api.utils;

import eu.syvodex.api.session.UserSessionManager;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

public class OkUtils {
    private final UserSessionManager userSessionManager;

    public OkUtils(UserSessionManager userSessionManager) {
        this.userSessionManager = userSessionManager;
    }

    private Request.Builder request() {
        return new Request.Builder()
                .addHeader("Authorization", "{MCASH-KEY}");
    }

    public Request.Builder get(String url) {
        return request().get().url(replaceUrlParams(url));
    }

    public Request.Builder post(String url, Object body) {
        return request().post(jsonBody(body)).url(replaceUrlParams(url));
    }

    private RequestBody jsonBody(Object body) {
        // The body is serialised with toString, so a JSONObject goes out as its JSON text.
        return RequestBody.create(MediaType.parse("application/json"), body.toString());
    }

    public JSONObject jsonResponse(Response response) throws IOException, JSONException {
        // The body stream is read once here, and the cast throws ClassCastException when the
        // top-level value is an array or scalar rather than an object.
        return (JSONObject) new JSONTokener(response.body().string()).nextValue();
    }

    /**
     * Picks the base by the URL's shape: "/x" becomes base + "/x", "{sessionUri}login/" becomes
     * base + session URL + "login/", and "rollcall/" becomes base + "/appapi/v1/rollcall/". With
     * no session URL yet, the placeholder stays in the URL and only an error is logged.
     */
    public String replaceUrlParams(String url) {
        if (url.startsWith("/")) {
            url = userSessionManager.getBaseURL() + url;
        } else if (url.contains("{sessionUri}")) {
            if (userSessionManager.getUserSessionURL() != null) {
                url = url.replace("{sessionUri}",
                        userSessionManager.getBaseURL() + userSessionManager.getUserSessionURL());
            } else {
                Timber.e("Trying to access session resource without active session: " + url);
            }
        } else {
            url = userSessionManager.getBaseURL() + "/appapi/v1/" + url;
        }
        // Each placeholder is left untouched when its session value is still null.
        if (userSessionManager.getUserSessionId() != null) {
            url = url.replace("{sessionId}", userSessionManager.getUserSessionId());
        }
        if (userSessionManager.getUserSrpUsername() != null) {
            url = url.replace("{userId}", userSessionManager.getUserSrpUsername());
        }
        return url;
    }
}
