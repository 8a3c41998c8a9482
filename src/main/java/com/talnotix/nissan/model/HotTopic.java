/*
 * Fetches the hot topic list for the API user's hot topic area and hands it to a callback.
 * getHotTopicFromResult turns the response into a HotTopic holding at most three feeds and the
 * update text.
 */
package com.talnotix.nissan.model;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class HotTopic {
	public static interface Callback {
		public void onLoad(HotTopic topic, JSONObject result);

	}

	public ArrayList<FeedInfo> list = new ArrayList<FeedInfo>();
	public String area;
	public String dateText;

	public static void load(final Callback callback) {
		APIRequest request = APIHelper.getInstance().getRequest("/api/hottopic?area=" + NissanApplication.getInstance().getAPIUser().hotTopicAreaCode);
		// The loading indicator is not hidden automatically when the request ends.
		request.autoHideLoading = false;
		request.setListener(new APIRequest.APIRequestListener() {
			@Override
			public void onFailedRequest(APIRequest request) {
				super.onFailedRequest(request);
				// On failure the callback still runs, with both arguments null.
				callback.onLoad(null, null);
			}
			
			@Override
			public void onCompleteRequest(APIRequest request) {
				try {
					// topic is null if the response lacks "list" or "update_text", but the raw
					// result is still passed.
					HotTopic topic = getHotTopicFromResult(request.result);
					callback.onLoad(topic, request.result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		request.execute();
	}

	public static HotTopic getHotTopicFromResult(JSONObject result) {
		HotTopic topic = null;
		try {
			topic = new HotTopic();
			FeedInfo[] list = FeedInfo.listByJSONObject(result.getJSONArray("list"));
			for (FeedInfo info : list) {
				topic.list.add(info);
				// Keeps only the first three parsed feeds.
				if (topic.list.size() >= 3) {
					break;
				}
			}
			topic.dateText = result.getString("update_text");
			return topic;
		} catch (Exception e) {
		}
		return null;
	}
}
