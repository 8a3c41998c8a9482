// Stand-in for the Facebook Android SDK, a sign-in service that can't be had here: only the
// members the app calls. The me request answers the signed-in account; a post needs an open
// session with publish_stream, is kept, and is answered with its new id. No network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    private static final List<GraphObject> posts = new ArrayList<GraphObject>();

    private final Session session;
    private final GraphObject postObject;
    private final GraphUserCallback meCallback;
    private final Callback postCallback;

    private Request(Session session, GraphObject postObject, GraphUserCallback meCallback, Callback postCallback) {
        this.session = session;
        this.postObject = postObject;
        this.meCallback = meCallback;
        this.postCallback = postCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, null, callback, null);
    }

    /**
     * graphPath is ignored and nothing is sent. The SDK posts graphObject to graphPath on the
     * Graph API.
     */
    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        return new Request(session, graphObject, null, callback);
    }

    /** What was posted, oldest first. */
    public static List<GraphObject> posts() {
        return posts;
    }

    /**
     * This returns nothing and runs execute on the main looper with no network. The SDK's
     * executeAsync returns a RequestAsyncTask and makes the call on a background thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        if (session == null || !session.isOpened()) {
            respond(null, new FacebookRequestError("An open session is required"));
        } else if (meCallback != null) {
            respond(GraphObject.Factory.create(json("id", session.userId, "name", session.userName)), null);
        } else if (!session.getPermissions().contains("publish_stream")) {
            respond(null, new FacebookRequestError("publish_stream permission is required"));
        } else {
            posts.add(postObject);
            respond(GraphObject.Factory.create(json("id", session.userId + "_" + posts.size())), null);
        }
    }

    private void respond(GraphObject graph, FacebookRequestError error) {
        Response response = new Response(graph, error);
        if (meCallback != null) {
            meCallback.onCompleted(graph == null ? null : (GraphUser) graph, response);
        } else if (postCallback != null) {
            postCallback.onCompleted(response);
        }
    }

    private static JSONObject json(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
