// Stand-in for the Facebook Android SDK, a sign-in service that can't be had here: only the
// members the app calls. A graph object wraps one JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

    JSONObject getInnerJSONObject();

    Object getProperty(String name);

    final class Factory {
        private Factory() {
        }

        public static GraphObject create(final JSONObject json) {
            // Every object is a GraphUser here, so casting to GraphUser works. The SDK's
            // create(json) proxy implements only GraphObject.
            return new GraphUser() {
                public JSONObject getInnerJSONObject() {
                    return json;
                }

                public Object getProperty(String name) {
                    return json.opt(name);
                }

                public String getId() {
                    return json.optString("id", null);
                }

                public String getName() {
                    return json.optString("name", null);
                }

                @Override
                public String toString() {
                    return json.toString();
                }
            };
        }
    }
}
