/*
 * Records app "actions" with a remote service so that each one survives until the server accepts
 * it. initialize must run first: it stores the app key, package name and a device string in
 * OtSettings, then resubmits every action still saved from earlier runs. actionComplete hands each
 * action to a Task on a single worker; the Task saves it to SharedPreferences, posts it through
 * OtHttpRequest and removes it once the reply's code permits. Listeners hear success or failure
 * per action.
 */
package net.obrera.tool.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineToolSDK {
	
	private Context context = null;
	private static OnlineToolSDK instance = null;
	/**
	 * The queue is unbounded, so ThreadPoolExecutor never grows past its core size of 1, and the
	 * discard policy is never reached while the pool runs; Tasks therefore start one at a time in
	 * submission order.
	 */
	private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private int maximumPoolSize_ = 15;
	private ThreadPoolExecutor poolExecutor = null;
	private boolean isInit = false;
	
	private OnlineToolSDK()
	{
		 poolExecutor = new ThreadPoolExecutor(1, maximumPoolSize_, 0L, TimeUnit.SECONDS,
				 queue, new ThreadPoolExecutor.DiscardOldestPolicy());
	}
	
	public static OnlineToolSDK getInstance()
	{
		if(instance == null)
        {
			instance = new OnlineToolSDK();
        }
		return instance;
	}
	
	public String getVersion()
	{
		return OtSettings.VERSION;
	}
	public void initialize(Context context, String appKey)
	{
		this.context = context;
		SharedPreferences share = context.getSharedPreferences(OtSettings.SHARE_USER_FILE_NAME, Context.MODE_PRIVATE);
		
		//初始化signkey
		OtSettings.ENCRYPT_KEY = appKey;
		
		//获取包名
		OtSettings.APP_PACKAGE = context.getPackageName();
		//获取设备信息
		OtSettings.USER_DEVICE = share.getString("ot_device", "");
		// The device string is built only when nothing is cached under "ot_device", so it stays
		// the same across launches once saved.
		if(StringUtil.isEmpty(OtSettings.USER_DEVICE))
		{
			TelephonyManager telephonemanage = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        String deviceId = telephonemanage.getDeviceId();		    
		    
		    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = wifi.getConnectionInfo();
		    String mac = "";
		    if(info.getMacAddress() != null)
		    {
		        mac = info.getMacAddress();
			}
		    // Gives "deviceId,mac" when a device ID exists, else just the MAC (possibly empty).
		    if(!StringUtil.isEmpty(deviceId))
		    {
		    	deviceId += ","+mac;
		    }
		    else
		    {
		    	deviceId = mac;
		    }
		    OtSettings.USER_DEVICE = deviceId;
		    
		    share.edit().putString("ot_device", OtSettings.USER_DEVICE).commit();
		}		
		// Must be set before retryAllAction, because actionComplete drops every call while isInit
		// is false.
		isInit = true;
		retryAllAction();
	}
	
	public void actionComplete(String actionID)
	{
		this.actionComplete(actionID, null);
	}
	
	public void actionComplete(String actionID, ActionListener listener)
	{
		// Calls made before initialize are not queued or saved; they are silently lost.
		if(!isInit)
		{
			return;
		}
		Task task = new Task();
		task.setAction(actionID, listener);
		poolExecutor.execute(task);
	}
	
	private void retryAllAction()
	{
		// Each stored entry maps MD5(actionId) to actionId, so only the values are resubmitted,
		// and none of them has a listener.
		final SharedPreferences share = context.getSharedPreferences(OtSettings.SHARE_ACTION_FILE_NAME, Context.MODE_PRIVATE);
		@SuppressWarnings("unchecked")
		Map<String,String> actions = (Map<String,String>)share.getAll();
	    Set<String> keys = actions.keySet();
	    Iterator<String> iter = keys.iterator();
	    while(iter.hasNext())
	    {
	    	String key = iter.next();
	    	String action = actions.get(key);
	    	actionComplete(action);
	    }
	}
	
	private class Task implements Runnable {

		private String actionId = "";
		private String dataKey = "";
		private ActionListener listener;
		
		public void setAction(String action, ActionListener actionListener)
		{
			this.actionId = action;
			// Hashing the ID gives a fixed key per action, so repeating the same actionId
			// overwrites one entry instead of adding another.
			this.dataKey = OtUtil.MD5(this.actionId);
			listener = actionListener;
		}
		@Override
		public void run() {
			if(!StringUtil.isEmpty(this.actionId))
			{	  
					final SharedPreferences share = context.getSharedPreferences(OtSettings.SHARE_ACTION_FILE_NAME, Context.MODE_PRIVATE);
					// The action is saved before the request, so if the process dies mid-request
					// it is sent again on the next initialize.
					share.edit().putString(this.dataKey, this.actionId).commit();
					try {
						OtHttpRequest.HttpRequstListener httpRequstListener = new OtHttpRequest.HttpRequstListener()
						{
							public void onSuccess(String result, String url, HashMap<String, String> param)
							{
								OtUtil.log(result);
								try
								{
									JSONObject response = new JSONObject(result);
									int code = response.getInt("code");
									// Integer division keeps the record only for codes whose
									// hundreds part is 99: 9901/100 = 99 keeps it for retry, while
									// 200/100 = 2 deletes it. The listener still gets onSuccess in
									// both cases.
									if(code/100 != 99)
									{
										share.edit().remove(dataKey).commit();
									}
									if(listener != null)
									{
										listener.onSuccess(actionId);
									}
									OtUtil.log("================ submit success ===============");
								}
								catch(JSONException ex)
								{
									
									if(listener != null)
									{
										listener.onFailure(actionId);
									}
								}
							}
							
							public void onFail(int errorCode, String url, HashMap<String, String> param)
							{
								OtUtil.log("================ submit fail ==============="+errorCode);
								if(listener != null)
								{
									listener.onFailure(actionId);
								}
							}
						};
						HashMap<String, String> httpData = new HashMap<String, String>();
						httpData.put("act", actionId);					
						OtHttpRequest httpRequest = new OtHttpRequest(OtSettings.getUrl("/mission/complete"), OtUtil.buildParam(httpData), httpRequstListener);
						// With one retry, the first failed attempt is repeated silently and only
						// the second failure reaches onFail.
						httpRequest.setRetries(1);						
						httpRequest.post();
						
					} catch (Exception e) {
						OtUtil.log("Exception："+e.getMessage());
						if(listener != null)
						{
							listener.onFailure(actionId);
						}
					}					
				}
		}
	}
	
	public static abstract class ActionListener
	{
		public abstract void onSuccess(String action);
		public abstract void onFailure(String action);
	}
}
