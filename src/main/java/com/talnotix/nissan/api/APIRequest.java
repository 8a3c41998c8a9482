/*
 * Describes one API call: URL, HTTP method, form parameters and credentials, and once it
 * completes, the parsed result or the error message. execute hands the request to a new
 * APIRequestTask, which calls the listener and fills in result, resultString and errorMessage. A
 * listener is optional; getListener substitutes a no-op one so the task can always call it.
 */
package com.talnotix.nissan.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APIRequest {
	public String url;
	public JSONObject result;
	public String resultString;
	/**
	 * Stays null with the one-argument constructor. addPostParam and sending a body need the
	 * two-argument constructor.
	 */
	public List<NameValuePair> post_params = null;
	public String method;
	public Boolean checkGreeting = false;
	private IAPIRequestListener listener;
	public String errorMessage;
	private APIRequestTask task;
	public String authUser;
	public String authPass;
	/**
	 * When true, the task hides the loading indicator once it finishes. POST defaults to false and
	 * leaves hiding to the caller.
	 */
	public Boolean autoHideLoading;

	private static ExecutorService requestExecutor;

	public APIRequest(String url) {
		this.url = url;
		this.method = "GET";

		this.autoHideLoading = true;
	}
	public APIRequest(String url,String method) {
		this.url = url;
		this.method = method;
		post_params = new ArrayList<NameValuePair>();
		this.autoHideLoading = !method.equals("POST");
	}
	public void addPostParam(String post_name,String post_value) {
		post_params.add(new BasicNameValuePair(post_name, post_value));
	}

	/**
	 * Each call creates a new task, and cancel reaches only the latest one. If the executor
	 * rejects the task, it waits 1 ms and tries again until the task is accepted.
	 */
	public void execute() {
		task = new APIRequestTask(this);
		try {
			task.execute();
		} catch (RejectedExecutionException e) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			//実行
			execute();
		}
	}

	/**
	 * 送出したリクエストをキャンセルする
	 */
	public void cancel() {
		if(task != null) {
			// false does not interrupt a request already running. A cancelled AsyncTask skips
			// onPostExecute, so the complete and failed callbacks are not delivered.
			task.cancel(false);
		}
	}

	public APIRequest setListener(IAPIRequestListener listener) {
		this.listener = listener;
		return this;
	}
	/**
	 * リスナーの取得
	 */
	public IAPIRequestListener getListener() {
		if(listener == null) {
			listener = new APIRequestListener();
		}
		return listener;
	}
	/**
	 * 指定したパラメータを取得する
	 * @param name : パラメータの名前
	 * @return 得られたパラメータ（エラーの場合null）
	 */
	public String getString(String name) {
		// Reads a top-level field of the parsed result. Returns null when there is no result or
		// the field is missing.
		String result = null;
		if(this.result != null) {
			try {
				result = this.result.getString(name);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * リクエストの状態変化を受け取るためのリスナーのインターフェース
	 */
	public interface IAPIRequestListener {
		/**
		 * APIリクエストが開始された場合に呼び出される
		 * @param request
		 */
		public void onStartRequest(APIRequest request);
		/**
		 * APIリクエストへ処理が終了した場合に呼び出される
		 */
		public void onFinishRequest(APIRequest request);
		/**
		 * APIリクエストへの送出に成功した場合に呼び出される
		 */
		public void onCompleteRequest(APIRequest request);

		/**
		 * 指定したAPIリクエストに失敗した場合に呼び出される
		 * @param request : 失敗したリクエスト（errorMessageにエラーメッセージ）
		 */
		public void onFailedRequest(APIRequest request);
		/**
		 * ネットワークエラーが発生した場合に呼び出される
		 */
		public void onNetworkError(APIRequest request);
	}
	/**
	 * A no-op base class: subclass it and override only the callbacks you need.
	 */
	public static class APIRequestListener implements IAPIRequestListener {
		@Override
		public void onStartRequest(APIRequest request) {
		}
		@Override
		public void onFinishRequest(APIRequest request) {
		}
		@Override
		public void onCompleteRequest(APIRequest request) {
		}
		@Override
		public void onFailedRequest(APIRequest request) {
		}
		@Override
		public void onNetworkError(APIRequest request) {
		}
	}
}
