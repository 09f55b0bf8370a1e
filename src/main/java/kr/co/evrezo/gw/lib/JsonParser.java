/*
 * Runs one HTTP request in the background, parses the body as JSON and gives the result to a
 * JsonCallBack on the UI thread. download and debug send a GET, and sendPost sends a form-encoded
 * POST. Each stores a method tag, which onPostExecute hands back along with the result. A
 * ProgressDialog, when present, is shown before the request and dismissed after it. The result is
 * a JSONObject or a JSONArray, or null for a non-200 status, a body that is neither, or an
 * exception.
 */
package kr.co.evrezo.gw.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser extends AsyncTask<Object, ProgressDialog, Object> {
	private final static String TAG = "JsonParser";
	private JsonCallBack mActivity;
	/**
	 * Only the Context constructor sets this; with the other constructors it stays null and no
	 * dialog appears.
	 */
	private ProgressDialog dialog;
	private String method;
	private boolean isDebug;
	private Handler handler;

	public JsonParser(JsonCallBack activity) {
		mActivity = activity;
	}

	public JsonParser(JsonCallBack activity, Context context) {
		this(activity);
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The text is shown exactly as written, not looked up as a string resource.
		dialog.setMessage("please_wait");
	}

	public JsonParser(JsonCallBack activity, Handler handler) {
		mActivity = activity;
		this.handler = handler;
	}

	public void download(String method, String url) {
		Log.i(TAG, method + ": " + url);
		this.method = method;
		// Passing only the URL leaves doInBackground without data, so it sends a GET. An AsyncTask
		// can be executed once only, so each instance serves a single request.
		execute(url);
	}

	public void debug(String method, String url) {
		Log.i(TAG, method + ": " + url);
		this.method = method;
		isDebug = true;
		execute(url);
	}

	public void sendPost(String method, String url, ArrayList<BasicNameValuePair> data) {
		sendPost(method, url, data, "utf-8");
	}

	/**
	 * data must not be null, because size() is called on it. An empty list still sends a POST,
	 * because doInBackground checks for null, not for emptiness.
	 */
	public void sendPost(String method, String url, ArrayList<BasicNameValuePair> data, String encoding) {
		Log.i(TAG, method + ": " + url + " / size : " + data.size());
		for (int i = 0; i < data.size(); i++) {
			// only parameter names are logged, values may hold credentials
			Log.i(TAG, data.get(i).getName() + " : ***");
		}
		this.method = method;
		execute(url, data, encoding);
	}

	@Override
	protected void onPreExecute() {
		if (dialog != null)
			dialog.show();
	}

	@Override
	protected void onPostExecute(Object obj) {
		if (dialog != null)
			dialog.dismiss();

		// Also called when the request failed, in which case obj is null, so every callback must
		// handle null.
		mActivity.onCompleteParsing(method, obj);
	}

	@Override
	protected Object doInBackground(Object... args) {
		// args holds the URL, then optionally the form data, then optionally the encoding.
		String url = (String) args[0];
		ArrayList<BasicNameValuePair> data = null;
		if (args.length > 1) {
			if (args[1] != null)
				data = (ArrayList<BasicNameValuePair>) args[1];
		}

		String encoding = null;
		if (args.length > 2) {
			if (args[2] != null)
				encoding = (String) args[2];
		}

		Object result = null;
		// A new client is made for each request and closed in the outer finally, even after an
		// early return.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			HttpRequestBase request = null;
			try {
				if (data == null) {
					Log.d("parser", "get");
					request = new HttpGet(url);
					HttpResponse response = client.execute(request);
					int status = response.getStatusLine().getStatusCode();
					// Any status other than 200 gives a null result.
					if (status != HttpStatus.SC_OK) {
						Log.w("XmlDownloader", "Error " + status + " while retrieving json ");
						return result;
					}
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = null;
						try {
							inputStream = entity.getContent();
							StringBuffer sb = new StringBuffer();
							BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
							String temp = null;
							while (true) {
								// readLine drops line breaks, so the lines are joined with no
								// separator; newlines between JSON tokens are only whitespace.
								temp = br.readLine();
								if (temp == null)
									break;
								sb.append(temp);
							}
							// The first non-blank character decides the type: "  [1,2]" trims to
							// "[1,2]" and becomes a JSONArray. An empty body makes substring
							// throw, and the catch below turns that into a null result.
							if (sb.toString().trim().substring(0, 1).equals("{"))
								result = new JSONObject(sb.toString());
							else if (sb.toString().trim().substring(0, 1).equals("["))
								result = new JSONArray(sb.toString());
						} finally {
							if (inputStream != null)
								inputStream.close();
							entity.consumeContent();
						}
					}
				} else {
					Log.d("parser", "post");
					// An unknown encoding name throws here and also ends with a null result.
					UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(data, encoding);
					request = new HttpPost(url);
					((HttpPost) request).setEntity(reqEntity);
					HttpResponse response = client.execute(request);
					int status = response.getStatusLine().getStatusCode();
					if (status != HttpStatus.SC_OK) {
						Log.w("XmlDownloader", "Error " + status + " while retrieving json ");
						return result;
					}
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = null;
						try {
							inputStream = entity.getContent();
							StringBuffer sb = new StringBuffer();
							BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
							String temp = null;
							while (true) {
								temp = br.readLine();
								if (temp == null)
									break;
								sb.append(temp);
							}
							if (sb.toString().trim().substring(0, 1).equals("{"))
								result = new JSONObject(sb.toString());
							else if (sb.toString().trim().substring(0, 1).equals("["))
								result = new JSONArray(sb.toString());
						} finally {
							if (inputStream != null)
								inputStream.close();
							entity.consumeContent();
						}
					}
				}
			} catch (Exception e) {
				// Aborting frees the connection; the exception is swallowed and result keeps the
				// value it had.
				if (null != request) {
					request.abort();
				}
			}
		} finally {
			if (null != client) {
				client.close();
			}
		}
		return result;
	}

	/**
	 * A list used as a stack whose top is the last element. getDepth is size minus one, so it is
	 * -1 when the stack is empty, and removeTag and getTagName then throw
	 * IndexOutOfBoundsException.
	 */
	public class TagStack {
		private ArrayList<String> stackList;

		public TagStack() {
			stackList = new ArrayList<String>();
		}

		public void addTag(String tag) {
			stackList.add(tag);
		}

		public void removeTag() {
			stackList.remove(getDepth());
			stackList.trimToSize();
		}

		public String getTagName() {
			return stackList.get(getDepth());
		}

		public int getDepth() {
			return stackList.size() - 1;
		}

		/**
		 * Five spaces for each level below the top: three tags give depth 2 and ten spaces.
		 */
		public String getDepthSpace() {
			String tab = "";
			for (int i = 0; i < this.getDepth(); i++) {
				tab += "     ";
			}
			return tab;
		}

		public int getSize() {
			return stackList.size();
		}
	}

}
