/*
 * Reports app installs and custom events to a remote tracking endpoint as HTTP GET requests whose
 * query strings carry device identifiers and the Google advertising ID. sendinstall stores the
 * caller's identifiers in static fields and tries to fetch the advertising ID, then either runs
 * sendInstall, which first reports an OPEN event through sendEvent and then retries the install
 * request, or makes a single request through sendEventNotForInstall. sendInstall and sendEvent
 * each loop at most ten times, sleeping three seconds per pass, until the advertising ID is cached
 * in the VELBETIX_DATA preferences and the server answers 200. All state is static, so the latest
 * caller's values and the latest responseCode are shared by every method. Each request blocks for
 * up to 15 s to connect and 30 s to read.
 */
package com.velbetix.action;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Declared as an Activity, but only sendinstall needs an instance; every other method is static
 * and works through the shared fields below.
 */
public class AppURLConnection extends Activity{
	
	private static String velbetixAdid;
	private static String velbetixDeviceid;
	private static String velbetixLocaltime;
	/**
	 * sendinstall and sendEvent reset this to the placeholder "velbetix", and getIdThread replaces
	 * it when an ID is found; only sendEventNotForInstall sends this field, while the retry loops
	 * send the cached preference instead.
	 */
	private static String velbetixGoogleADID;
	private static String velbetixMac;
	private static Context velbetixContext;
	/**
	 * Set to true by sendinstall and to false by sendEvent; sendinstall reads it to choose between
	 * the install path and the single event request.
	 */
	private static boolean isInstall;
	
	private static String velbetixIMEI;
	private static String velbetixUUID;
	/**
	 * Assigned by sendinstall and sendEvent; getIdThread and sendInstall dereference it, so one of
	 * those two must have run first.
	 */
	public static SharedPreferences velbetix_settings;
	public static final String velbetix_data = "VELBETIX_DATA";
	public static final String velbetix_googleadid = "VELBETIX_GOOGLEADID";
	/**
	 * The base already holds a query string, so every added parameter starts with "&".
	 */
	public static String velbetix_record_url = "http://api.tracker.example/record.php?ver=1.0&dt=2";
	
	public static short ERROR_CODE_INIT = -1;
	/**
	 * Matches HTTP 200 OK, the only value that ends the retry loops; the 1001 and higher codes lie
	 * outside the HTTP status range, so they cannot be mistaken for a server status.
	 */
	public static short ERROR_CODE_SUCCEED = 200;
	public static short ERROR_CODE_NULL_DATA_RESPONSE = 1001;
	public static short ERROR_CODE_CANNOT_CONNECT_SERVER = 1002;
	public static short ERROR_CODE_XML_MISSED_DATA = 1003;
	public static short ERROR_CODE_WRONG_DATA_FORMAT = 1004;
	public static short ERROR_CODE_NULL_DATA_REQUEST = 1005;
	public static short ERROR_CODE_ACTION_CHECK_FAILED = 1006;
	public static short ERROR_CODE_CONNECT_TIMEOUT = 1007;
	public static short ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT = 1008;

	/**
	 * Overwritten by every request, with either the HTTP status or one of the codes above, so it
	 * reflects only the most recent attempt.
	 */
	public static short responseCode 							= ERROR_CODE_INIT;
	
	/**
	 * Entry point: records the identifiers passed in plus the device IMEI and UUID, then sends the
	 * install report on the calling thread, blocking for the whole retry loop.
	 */
	public void sendinstall(Context context,String adid ,String deviceid ,String mac,String time){
		velbetixContext = context;
		velbetix_settings = velbetixContext.getSharedPreferences(velbetix_data, Activity.MODE_PRIVATE);
		velbetixGoogleADID = "velbetix";
		isInstall = true;
		
		velbetixAdid 		= adid;
		velbetixDeviceid 	= deviceid;
		velbetixMac 		= mac;
		velbetixLocaltime  = time;
		velbetixIMEI       = AppConnection.getIMEI(velbetixContext);
		velbetixUUID       = AppConnection.getUUID(velbetixContext);
		// An early lookup, so the advertising ID may already be in preferences when sendInstall
		// first checks it.
		getIdThread();

		if (isInstall) {
			Log.v("ADID","step1 ??? = 1");
			sendInstall();
			Log.v("ADID","step1 ..............???");
		}
        else {
        	Log.v("ADID","step2 ??? = ");
        	sendEventNotForInstall();
        	Log.v("ADID","step2 ??? = ");
        }
	
	}
	
	/********************************************************************************/
	/*		install                                									*/
	/********************************************************************************/
	private static String sendInstall() {
		// Sends the OPEN event first, so the install request waits behind that event's own retry
		// loop of up to about 30 s of sleeps.
		Log.v("ADID","sendInstall , velbetixAdid = " + velbetixAdid + 
				" velbetixDeviceid = " + velbetixDeviceid + 
				" velbetixLocaltime = " + velbetixLocaltime
				);
		// record an OPEN event before the install
		sendEvent(velbetixContext, velbetixAdid, velbetixDeviceid, velbetixMac, velbetixLocaltime, "OPEN", 0);

		String requestURL = null;
		// At most ten passes of three seconds each. An interrupted sleep skips the decrement, so
		// that pass is repeated rather than counted.
		int count = 10;
		while (count > 0)
		{
			// An empty string is the default when the key is absent, so this branch runs until
			// getIdThread has stored an ID.
			if (velbetix_settings.getString(velbetix_googleadid, "").equals("")) //若沒有抓到appmaGoogleADID
			{
				getIdThread();
				
				try {
					Thread.sleep(3000);
					count -= 1;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} else {
				try {
					// The wait happens even when the ID is ready, so the first install attempt
					// starts no sooner than three seconds in.
					Thread.sleep(3000);
					count -= 1;
					
					// to record install on server
					requestURL = velbetix_record_url;
					requestURL += "&adid=" + velbetixAdid;
					requestURL += "&deviceid=" + velbetixDeviceid;
					// The UUID and IMEI are read again from AppConnection here rather than taken
					// from the fields set in sendinstall.
					requestURL += "&uuid=" + AppConnection.getUUID(velbetixContext);
					requestURL += "&gadid=" + velbetix_settings.getString(velbetix_googleadid, "");
					requestURL += "&imei=" + AppConnection.getIMEI(velbetixContext);
					requestURL += "&time=" + velbetixLocaltime;
					requestURL += "&actiontype=4";
					requestURL += "&mac=" + velbetixMac;
					requestURL += "&cy=4";
					requestURL += "&SDKI=1.2";
					requestURL += "&ext=5";
					
					
					// Only spaces are escaped; a time value such as "10:00 AM" becomes
					// "10:00%20AM", while other characters in the parameters pass through
					// unencoded.
					requestURL = requestURL.replaceAll(" ", "%20");
					Log.d("requestURL", "requestURL = " + requestURL);
					try{
						HttpGet request = new HttpGet(requestURL);
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is established.
						int timeoutConnection = 15000;
						HttpConnectionParams.setConnectionTimeout(httpParameters,
						        timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT) 
						// in milliseconds which is the timeout for waiting for data.
						int timeoutSocket = 30000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						
						HttpClient httpClient = new DefaultHttpClient(httpParameters);
						HttpResponse response = httpClient.execute(request);			
						if(response != null){
							// HTTP status codes fit in a short, so the cast keeps the value, e.g.
							// 200 stays 200.
							responseCode = (short)response.getStatusLine().getStatusCode(); 
						}else{
							responseCode = ERROR_CODE_CANNOT_CONNECT_SERVER; 
						}				
						
						// install response
						HttpEntity httpEntity = response.getEntity();
						// Reads the whole response body as text; it is used only for the log lines
						// below.
						String installResult = EntityUtils.toString(httpEntity);
			    		
			    		//remove wrong string at response string beginning 
			    		if (installResult.length() > 3) { 
			    			// Drops the first three characters, so a body "abcOK" becomes "OK";
			    			// bodies of three characters or fewer are kept whole.
			    			installResult = installResult.substring(3, installResult.length());
			    		}			
						
						AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
						AppLog.i("URL_CONNECTION_ADStarus", "install response status: " 
								+ response.getStatusLine().getStatusCode());
						AppLog.i("URL_CONNECTION_ADStarus", "install response size: " 
								+ installResult.length());		
						AppLog.i("URL_CONNECTION_ADStarus", "install response: ");
						AppLog.i("URL_CONNECTION_ADStarus", "" + installResult);	
						AppLog.i("URL_CONNECTION_ADStarus", "--------------------");	
					}catch (HttpHostConnectException e){
	                  	// The specific catches must come before the general Exception catch, or
	                  	// Java rejects them as unreachable; each maps its failure to a distinct
	                  	// code.
	                  	responseCode = ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;	
					}catch (SocketTimeoutException e1){
	                  	responseCode = ERROR_CODE_CONNECT_TIMEOUT;	
					}catch (Exception e){	
	                  	responseCode = ERROR_CODE_CANNOT_CONNECT_SERVER;
	                  	
	                  	AppLog.e("URL_CONNECTION_ADStarus", "install Exception: " + e.toString());
	                  	System.out.println("Exception: " + e.toString());
	                }
					
					// Only an exact 200 ends the loop early; any other status, such as 500, is
					// retried until the count runs out.
					if (responseCode == ERROR_CODE_SUCCEED) {
						count = 0;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.v("VelbetixEventException", "VelbetixEventException , InterruptedException = " + e);
				} catch (Exception e) {
					Log.v("VelbetixEventException", "VelbetixEventException = " + e);
				}
			}
		}
		// Returns the URL of the last attempt, or null if the advertising ID never appeared within
		// the ten passes.
		return requestURL;
	}
	
	/********************************************************************************/
	/*		Event                                									*/
	/********************************************************************************/
	public static String sendEvent(Context context,
			String adid, String deviceid, String mac, String gm, String event_tag, int event_target_id) {
		// Reports one tagged event using the same wait-and-retry pattern as sendInstall and
		// replaces the shared context and preferences handle with its own arguments.
		velbetixContext = context;
		String requestURL = null;
		
		velbetix_settings = velbetixContext.getSharedPreferences(velbetix_data, Activity.MODE_PRIVATE);
		
		int count = 10;
		while (count > 0)
		{
			Log.v("VelbetixEventException", "velbetix_googleadid = " + velbetix_settings.getString(velbetix_googleadid, ""));
			Log.v("VelbetixEventException", "count = " + count);
			// Reading the same key that getIdThread writes lets this loop pick up an ID found by
			// an earlier call.
			if (velbetix_settings.getString(velbetix_googleadid, "").equals(""))
			{
				getIdThread();
				try {
					Thread.sleep(3000);
					count -= 1;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(3000);
					count -= 1;
					
					Log.v("ADID","event_tag = " + event_tag + ", " + "value = " + event_target_id);
					// Overwrites the shared fields with this event's values on each pass, so a
					// later sendEventNotForInstall sends these values.
					velbetixGoogleADID = "velbetix";
					isInstall = false;
					
					velbetixAdid 		= adid;
					velbetixDeviceid 	= deviceid;
					velbetixMac 		= mac;
					velbetixLocaltime  = gm;
					velbetixIMEI       = AppConnection.getIMEI(velbetixContext);
					velbetixUUID       = AppConnection.getUUID(velbetixContext);
				
					// to record event on server
					requestURL = velbetix_record_url;
					requestURL += "&adid=" + velbetixAdid;
					requestURL += "&deviceid=" + velbetixDeviceid;
					requestURL += "&uuid=" + AppConnection.getUUID(velbetixContext);
					requestURL += "&gadid=" + velbetix_settings.getString(velbetix_googleadid, "");
					requestURL += "&imei=" + AppConnection.getIMEI(velbetixContext);
					requestURL += "&time=" + velbetixLocaltime;
					requestURL += "&actiontype=6";
					requestURL += "&mac=" + velbetixMac;
					// Uri.encode turns a tag such as "level up" into "level%20up", so the space
					// replacement below leaves it unchanged.
					requestURL += "&event_tag=" + Uri.encode(event_tag);
					requestURL += "&cy=4";
					requestURL += "&SDKI=1.2";
					requestURL += "&ext=5";
					
					
					
					requestURL = requestURL.replaceAll(" ", "%20");
					Log.d("requestURL", "requestURL = " + requestURL);
					try{
						HttpGet request = new HttpGet(requestURL);
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is established.
						int timeoutConnection = 15000;
						HttpConnectionParams.setConnectionTimeout(httpParameters,
						        timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT) 
						// in milliseconds which is the timeout for waiting for data.
						int timeoutSocket = 30000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						
						HttpClient httpClient = new DefaultHttpClient(httpParameters);
						HttpResponse response = httpClient.execute(request);			
						if(response != null){
							responseCode = (short)response.getStatusLine().getStatusCode(); 
						}else{
							responseCode = ERROR_CODE_CANNOT_CONNECT_SERVER; 
						}				
						
						// event response
						HttpEntity httpEntity = response.getEntity();
						String installResult = EntityUtils.toString(httpEntity);			
				    		
			    		//remove wrong string at response string beginning 
			    		if (installResult.length() > 3) { 
			    			installResult = installResult.substring(3, installResult.length());
			    		}			
			    		
			    		
						
						AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
						AppLog.i("URL_CONNECTION_ADStarus", "install response status: " 
								+ response.getStatusLine().getStatusCode());
						AppLog.i("URL_CONNECTION_ADStarus", "install response size: " 
								+ installResult.length());		
						AppLog.i("URL_CONNECTION_ADStarus", "install response: ");
						AppLog.i("URL_CONNECTION_ADStarus", "" + installResult);	
						AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
						Log.v("ADID", "httpResponse = " + installResult);
					}catch (HttpHostConnectException e){
		            	responseCode = ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
					}catch (SocketTimeoutException e1){
		            	responseCode = ERROR_CODE_CONNECT_TIMEOUT;
					}catch (Exception e){
		            	responseCode = ERROR_CODE_CANNOT_CONNECT_SERVER;
		            	
		            	AppLog.e("URL_CONNECTION_ADStarus", "install Exception: " + e.toString());
		            	System.out.println("Exception: " + e.toString());
		            	Log.v("ADID", "Exception = " + e.toString());
		            }
					Log.v("VelbetixEventException", "VelbetixEventException , responseCode = " + responseCode);
					// As in sendInstall, only a 200 stops the retries; failures fall through to
					// the next three-second wait.
					if (responseCode == ERROR_CODE_SUCCEED) {
						count = 0;
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.v("VelbetixEventException", "VelbetixEventException , InterruptedException = " + e);
				} catch (Exception e) {
					Log.v("VelbetixEventException", "VelbetixEventException = " + e);
				}
			}
		}
		// Returns the last URL built, or null if no pass found the advertising ID.
		return requestURL;
	}
	
	/**
	 * Makes one request with no wait for the advertising ID, using the static fields from the last
	 * sendinstall or sendEvent call and the in-memory velbetixGoogleADID, which may still be the
	 * placeholder.
	 */
	public static String sendEventNotForInstall() {
		String requestURL = null;
		
		// to record event on server
		requestURL = velbetix_record_url;
		requestURL += "&adid=" + velbetixAdid;
		requestURL += "&deviceid=" + velbetixDeviceid;
		requestURL += "&uuid=" + AppConnection.getUUID(velbetixContext);
		// Unlike the retry loops, this sends the field rather than the cached preference value.
		requestURL += "&gadid=" + velbetixGoogleADID;
		requestURL += "&imei=" + AppConnection.getIMEI(velbetixContext);
		requestURL += "&time=" + velbetixLocaltime;
		requestURL += "&actiontype=6";
		requestURL += "&mac=" + velbetixMac;
		requestURL += "&cy=4";
		requestURL += "&SDKI=1.2";
		requestURL += "&ext=5";
		requestURL = requestURL.replaceAll(" ", "%20");
		Log.d("requestURL", "requestURL = " + requestURL);
		
		try{
			HttpGet request = new HttpGet(requestURL);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
			        timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(request);			
			if(response != null){
				responseCode = (short)response.getStatusLine().getStatusCode(); 
			}else{
				responseCode = ERROR_CODE_CANNOT_CONNECT_SERVER; 
			}				
			
			// event response
			HttpEntity httpEntity = response.getEntity();
			String installResult = EntityUtils.toString(httpEntity);			
	    		
    		//remove wrong string at response string beginning 
    		if (installResult.length() > 3) { 
    			installResult = installResult.substring(3, installResult.length());
    		}			
			
			AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
			AppLog.i("URL_CONNECTION_ADStarus", "install response status: " 
					+ response.getStatusLine().getStatusCode());
			AppLog.i("URL_CONNECTION_ADStarus", "install response size: " 
					+ installResult.length());		
			AppLog.i("URL_CONNECTION_ADStarus", "install response: ");
			AppLog.i("URL_CONNECTION_ADStarus", "" + installResult);	
			AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
		}catch (HttpHostConnectException e){
          	responseCode = ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
          	// On failure the return value becomes a short marker instead of the URL: "2" for a
          	// refused host connection, "1" for a read timeout and "0" for anything else.
          	requestURL = "2";
		}catch (SocketTimeoutException e1){
          	responseCode = ERROR_CODE_CONNECT_TIMEOUT;
          	requestURL = "1";
		}catch (Exception e){
          	responseCode = ERROR_CODE_CANNOT_CONNECT_SERVER;
          	
          	AppLog.e("URL_CONNECTION_ADStarus", "install Exception: " + e.toString());
          	System.out.println("Exception: " + e.toString());
          	requestURL = "0";
        }
		return requestURL;
	}
		
	/**
	 * Runs the advertising ID lookup on the calling thread and blocks until Google Play services
	 * answers or throws.
	 */
	public static void getIdThread() {
		Log.v("ADID","gpid???");
		AdvertisingIdClient.Info adInfo = null;
		try {
			// Each failure is only logged, leaving adInfo null so that nothing is stored and the
			// retry loops keep waiting.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(velbetixContext); //此處沒拋出例外表示有找到廣告ID
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			Log.v("ADID","gpid1???" + e2);
		} catch (GooglePlayServicesRepairableException e2) {
			e2.printStackTrace();
			Log.v("ADID","gpid 2???" + e2);
		} catch (IOException e) {
			Log.v("ADID","gpid 3???" + e);
		} catch (GooglePlayServicesNotAvailableException e) {
			// Unrecoverable error connecting to Google Play services.
			Log.v("ADID","gpid 4???" + e);
		} 
		// commit writes synchronously, so the next getString in a retry loop sees the new ID at
		// once.
		if(adInfo!=null)
		{
			velbetixGoogleADID = adInfo.getId();
			velbetix_settings.edit().putString(velbetix_googleadid, velbetixGoogleADID).commit();
			Log.v("ADID","gpid=" + velbetixGoogleADID);
		}
		// The Limit Ad Tracking flag is read only to be logged; it does not change what is stored
		// or sent.
		if(adInfo!=null)
		{
			// Check if user has enabled Limit Ad Tracking
			boolean isLAT = adInfo.isLimitAdTrackingEnabled();
			Log.v("ADID","isLAT=" + isLAT);
		} 
	}
}
