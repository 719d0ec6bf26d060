/*
 * Performs one HTTP GET or POST on a newly started thread and reports its progress to an
 * HttpRequstListener as start, success or fail, and finish. Results go through a Handler bound to
 * the main looper unless setHandleUiThread(false) asks for direct calls on the worker thread. A
 * failure with retries left does not reach the listener; it consumes one retry and starts the
 * whole request again on another thread. Request data is sent form-encoded, in the body for POST
 * or in the query string for GET.
 */
package net.obrera.tool.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OtHttpRequest{
	
	private static final int STATE_START = 1;
	private static final int STATE_SUCCESS = 2;
	private static final int STATE_FAIL = 3;
	private static final int STATE_FINISH = 4;
	
	private String url;
	private String type = "get";
	private HttpRequstListener listener;
	/**
	 * Counts retries still allowed; sendMessage lowers it on each failure that triggers a repeat.
	 */
	private int retries = 1;
	private boolean redirect = false;
	private boolean handleOnMainThread = true;
	private HashMap<String,String> data;
	
	public OtHttpRequest(String requestUrl, HashMap<String,String> requestData, HttpRequstListener resultListener) 
	{
		this.url = requestUrl;
		this.listener = resultListener;
		this.data = requestData;
	}
	
	public void setRetries(int retryCount)
	{
		this.retries = retryCount;
	}
	
	public void setEnableRedirect(boolean enable)
	{
		this.redirect = enable;
	}
	
	public void setHandleUiThread(boolean handle)
	{
		this.handleOnMainThread = handle;
	}
	
	public void request()
	{
		new Thread(new Runnable(){
            @Override
            public void run() {
            	doRequest();
            }
		}).start();
	}
	
	public void post()
	{
		type = "post";
		request();
	}
	
	public void get()
	{
		type = "get";
		request();
	}
	
	private String doRequest() {
		
		String result = null;
		String param = buildParam(data);
		HttpURLConnection urlConnection = null;
		
		try {
			sendMessage(STATE_START, "");
			String rUrl = url;
			// Appends with "&" if the URL already has a query, else with "?"; POST leaves the URL
			// untouched.
			if("get".equalsIgnoreCase(type) && param.length() > 0)
			{
				rUrl += url.indexOf("?") >= 0 ? "&"+param : "?"+param;
			}
			URL pUrl = new URL(rUrl);
			urlConnection = (HttpURLConnection) pUrl.openConnection(); 		
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);
			urlConnection.setDoInput(true);			
			urlConnection.setInstanceFollowRedirects(redirect);		
			urlConnection.setRequestProperty("Content-Type", "text/html");
			urlConnection.setRequestProperty("Accept-Charset", "utf-8");
			urlConnection.setRequestProperty("contentType", "utf-8");	
			// setRequestProperty replaces an earlier value for the same header, so the
			// form-urlencoded Content-Type is the one sent.
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if("post".equalsIgnoreCase(type))
			{				
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.connect();
				DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
				out.writeBytes(param);
				out.flush();
				out.close();
			}
			else
			{
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
			}	
			
			
			// Any status other than 200, redirects included, is reported as a failure whose error
			// code is that status.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				sendMessage(STATE_FAIL, urlConnection.getResponseCode());
			} else {
				
				InputStream iStream = urlConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
				String content = "";
				result = "";
				
				while ((content = br.readLine()) != null){
					// readLine strips line breaks, so a multi-line body arrives as one joined
					// string.
					result += content;
				}
				
				iStream.close();
				br.close();

				sendMessage(STATE_SUCCESS, result);
			}
		} catch (MalformedURLException e) {
			// Error codes 2 and 3 are this class's own markers for a bad URL and for I/O failure.
			sendMessage(STATE_FAIL, 2);
		} catch (IOException e) {
			sendMessage(STATE_FAIL, 3);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		// Sent after the success or failure report, once per doRequest run.
		sendMessage(STATE_FINISH, "");
		
		return result;
	}
	
	private void sendMessage(int what, Object result) {
		
		// Example with retries = 1: the first failure drops retries to 0 and starts a new thread;
		// the second failure skips this branch and is delivered.
		if(what == STATE_FAIL && retries > 0)
		{
			retries--;
			request();
		}
		else
		{
			if(handleOnMainThread)
			{
				Message m = handler.obtainMessage();
				m.what = what;
				m.obj = result;
				m.sendToTarget();
			} 
			else 
			{
				Message m = new Message();
				m.what = what;
				m.obj = result;
				handle(m);
			}
		}
		
	}

	/**
	 * Bound to the main looper when the object is built, so messages reach the main thread
	 * whichever thread creates the request.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			handle(msg);
		}
	};

	private void handle(Message msg) {
		
		if (listener != null) {
			switch (msg.what) {
			case STATE_START:
				listener.onStart();
				break;
			case STATE_SUCCESS:
				String result = (String) msg.obj;
				listener.onSuccess(result, url, data);
				break;
			case STATE_FAIL:
				// STATE_FAIL messages always carry an int boxed to Integer, and STATE_SUCCESS
				// messages carry the body String.
				int errorCode = (Integer)msg.obj;
				listener.onFail(errorCode, url, data);
				break;
			case STATE_FINISH:
				listener.onFinish();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Only values are URI-encoded; keys go in as given, joined in HashMap iteration order. Null
	 * data yields an empty string.
	 */
	private String buildParam(HashMap<String, String> data)
	{
		String param = "";
		
		if(data != null)		
		{
			Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				if(param.length()> 0)
					param += "&";
				param +=key+"="+Uri.encode(val);
			}
			return param;
		}
		else
		{
			return param;
		}
		
		
	}
	
	public static abstract class HttpRequstListener {
		
		public abstract void onSuccess(String result, String url, HashMap<String, String> param);
		public abstract void onFail(int errorCode, String url, HashMap<String, String> param);
		
		/**
		 * onStart and onFinish are optional hooks that do nothing unless overridden.
		 */
		public void onStart() {
		}
		
		public void onFinish() {
		}
	}

}
