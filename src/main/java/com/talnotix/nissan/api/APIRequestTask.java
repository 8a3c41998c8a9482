/*
 * Runs an APIRequest over HTTP on a background thread and reports the outcome through the
 * request's listener. onPreExecute records the start time and builds a response handler that keeps
 * the body on 200 and sets an error otherwise. doInBackground builds the request with app headers,
 * a form body and optional basic auth, then executes it. onPostExecute, on the main thread, parses
 * the JSON, writes the outcome onto the request and calls the listener. The stages share state
 * only through the http_* fields, so each task instance serves a single request.
 */
package com.talnotix.nissan.api;

import android.os.AsyncTask;
import android.util.Log;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.util.ViewHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequestTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Marks errors reported through onNetworkError: status codes other than 200 and 404, and I/O
	 * exceptions.
	 */
	private static int ERROR_TYPE_NETWORK = 100;
	private APIRequest request;
	private String request_encoding = "UTF-8";
	private String response_encoding = "UTF-8";
	private ResponseHandler<Void> response_handler = null;
	/**
	 * -1 means no network-type error has occurred.
	 */
	private int http_err_type = -1;
	private String http_err_msg = null;
	private String http_ret_msg = null;
	private Date startDate;

	public APIRequestTask(APIRequest request) {
		super();
		this.request = request;
	}

	@Override
	protected void onPreExecute() {
		/** 待ち受け受信オブジェクト */
		this.startDate = new Date();
		response_handler = new ResponseHandler<Void>() {
			@Override
			public Void handleResponse(HttpResponse response) throws IOException {
				Log.d("Nissan","レスポンスコード：" + response.getStatusLine().getStatusCode());
				// 200 keeps the body for parsing. 404 and every other code set only an error
				// message and leave the body unread.
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					/* レスポンス処理 */
					Log.d("Nissan", String.format("レスポンス取得に成功:%d ms",getProcessTime()));
					http_ret_msg = EntityUtils.toString(response.getEntity(), response_encoding);
					break;
				case HttpStatus.SC_NOT_FOUND:
					Log.d("Nissan","存在しない");
					http_err_msg = "404 Not Found";
					break;
				default:
					Log.d("Nissan","通信エラー");
					http_err_msg = "通信エラーが発生";
					http_err_type = ERROR_TYPE_NETWORK;
					break;
				}
				return null;
			}
		};
	}
	@Override
	protected Void doInBackground(Void... unused) {
		// onStartRequest runs on the background thread, not the UI thread.
		request.getListener().onStartRequest(request);
		URI uri;

		// URIインスタンス生成
		try {
			uri = new URI(request.url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			this.http_err_msg = "不正なURL";
			return null;
		}

		/** リクエスト準備 */
		HttpUriRequest req ;
		// Any method other than GET, including DELETE, is sent as POST with the form body.
		if(request.method.equals("GET")) {
			req = new HttpGet(uri);
		} else {
			req = new HttpPost(uri);
		}

		//ヘッダの設定
		req.addHeader("APP-DEVICE", NissanApplication.DEVICE_INFO);
		req.addHeader("APP-VERSION", NissanApplication.APP_VERSION);
		req.addHeader("APP-LANG", NissanApplication.APP_LANG);

		// Requires post_params to be set, as the two-argument constructor does.
		if(req instanceof HttpPost) {
			Log.d("Nissan","POST="+request.post_params.toString());
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(request.post_params,request_encoding);
				((HttpPost)req).setEntity(entity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				this.http_err_msg = "不正な文字コード";
				return null;
			}
		}

		// Basic認証・・・
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Credentials apply to any host and port, and are set only when both user and password are
		// present.
		if(request.authUser != null && request.authPass != null) {
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(request.authUser, request.authPass));
			httpClient.setCredentialsProvider(credProvider);
		}

		/** リクエスト実行 */
		Log.d("Nissan","リクエスト開始[" + request.method + "]" +uri);
		/* 待ち受け実行 */
		try {
			// A protocol error sets only a message and ends as a failed request. An I/O error is
			// also flagged as a network error.
			httpClient.execute(req, response_handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			this.http_err_msg = "プロトコルのエラー";
		} catch (IOException e) {
			e.printStackTrace();
			this.http_err_msg = "IOエラー";
			this.http_err_type = ERROR_TYPE_NETWORK;
		}
		/* コネクションクローズ */
		httpClient.getConnectionManager().shutdown();

		return null;
	}
	@Override
	protected void onPostExecute(Void unused) {
		//onFinishRequestの呼び出し
		if(http_err_msg != null && http_err_type == APIRequestTask.ERROR_TYPE_NETWORK) {
			request.getListener().onNetworkError(request);
		}
		// Fires for every outcome, before onCompleteRequest or onFailedRequest.
		request.getListener().onFinishRequest(request);

		//JSONObjectに変換する
		JSONObject resultObj = null;
		// A 200 body that is not JSON becomes a failure. A JSON body with error.message also
		// becomes one: {"error":{"message":"x"}} reports "x". Without that object, the request
		// succeeds.
		if(http_err_msg == null) {
			try {
				resultObj = new JSONObject(http_ret_msg);
			} catch (JSONException e) {
				resultObj = null;
				http_err_msg = "JSONのパースに失敗";
			}
			if(resultObj != null) {
				try {
					http_err_msg = resultObj.getJSONObject("error").getString("message");
				} catch (Exception e) {
				}
			}
		}
		// On failure, result keeps whatever value it had before. resultString holds the raw body,
		// or null if the status was not 200.
		if(http_err_msg != null) {
			request.errorMessage = http_err_msg;
			request.resultString = http_ret_msg;
			//onFailedRequestを呼び出す
			request.getListener().onFailedRequest(request);
			Log.d("Nissan", String.format(" -onFailedRequest(%s\n\t%s", http_err_msg,http_ret_msg));
		} else {
			request.errorMessage = null;
			request.result = resultObj;
			request.resultString = http_ret_msg;
			//onCompleteRequestを呼び出す
			request.getListener().onCompleteRequest(request);
		}
		
		if(request.autoHideLoading) {
			Log.d("Nissan","autoHideLoading(" + request.url + ")");
			ViewHelper.hideLoading();
		}
	}
	/**
	 * 処理開始からの経過時間（ミリ秒）を取得する
	 */
	public long getProcessTime() {

		// Returns 0 until onPreExecute has set the start time. It is used to log how long the
		// response took.
		long milliSecond = 0;
		if(startDate != null) {
			//現在の時刻を取得
			Date endDate = new Date();
			//差分を取得
			milliSecond = endDate.getTime() - startDate.getTime();
		}
		return milliSecond;
	}
}
