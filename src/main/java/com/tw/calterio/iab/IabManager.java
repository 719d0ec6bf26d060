/*
 * Singleton that connects to the Play in-app billing service, lists and consumes owned in-app
 * items, and posts JSON requests to backend URLs taken from native code. Callers call initialize
 * with a context first, then onResume, which reads the native parameter string and binds the
 * service. The connection callback checks billing support, marks setup done and starts a
 * background pass over unconsumed purchases. Purchases are launched through IabActivity with
 * startActivityForResult under REQUEST_CODE. onDestroy unbinds and marks the instance disposed, so
 * it stays inert until initialize runs again; backend calls run on their own threads and dialogs
 * are posted to the UI thread.
 */
package com.tw.calterio.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.tw.calterio.prisla.AppUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IabManager {
	/** 結果コード：OK */
    public static final int RESPONSE_RESULT_OK = 0;

    /** 結果コード：error */
    public static final int RESPONSE_RESULT_BAD = -1;

    /** 結果コード：既に所有済み */
    public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** リクエストコード */
    public static final int REQUEST_CODE = new Random().nextInt(9999) + 1;

    //
    // 内部定数
    //

    /* log */
    final static String TAG = "IabManager";

    //
    // 内部変数
    //

    /** Singletonインスタンス */
    private static IabManager _instance = new IabManager();

    /** Androidコンテキスト */
    private Context _context;

    /**
     * Id from nativeGetOwnId, refreshed in onResume and launchPurchaseFlow, and sent as own_id in
     * every backend request body.
     */
    private long _ownId;

    private String _osType;
    /**
     * Each URL is the base from field 2 of the native parameter string joined with a path from
     * field 3, 4 or 5; _confUrl is handed to IabActivity and _deleteUrl is the target of
     * deleteDevPayload.
     */
    private String _confUrl;
    private String _createUrl;
    private String _deleteUrl;
    /**
     * Sent as the User-Agent header on every backend POST.
     */
    private String _userAgent;
    
    /** 破棄フラグ */
    private boolean _disposed;

    /** サービスコネクション */
    private ServiceConnection _serviceConn;

    /** InAppBillingService */
    private IInAppBillingService _service;

    /** 初期化フラグ */
    private boolean _setupDone;

    //
    // 構築／破棄
    //

    /**
     * コンストラクタ
     */
    private IabManager() {
    }

    /**
     * 共通インスタンスを取得する
     * 
     * @return 共通インスタンス
     */
    public static IabManager commonInstance() {
        return _instance;
    }

    //
    // 情報取得
    //

    /**
     * 破棄フラグを取得する
     * 
     * @return 破棄フラグ
     */
    public boolean isDisposed() {
        return _disposed;
    }

    /**
     * InAppBillingtがセットアップされているかどうか取得する
     * 
     * @return セットアップフラグ
     */
    public boolean isSetupDone() {
        return _setupDone;
    }

    //
    // インスタンス化
    //

    /**
     * コンテキストを設定して初期化する
     * 
     * @param context
     *            アプリケーションコンテキスト
     */
    public void initialize(Context context) {

        // Must run before onResume and the billing calls, which all read _context; calling it
        // again after onDestroy clears the disposed flag so onResume can bind again.
        _context = context;

        // 破棄フラグ初期化
        _disposed = false;
    }

    public void onResume() {
    	
    	_ownId = nativeGetOwnId();
    	
		try {
			// The native string is pipe-separated: field 0 is the OS type, 1 the user agent, 2 a
			// URL base and 3 to 5 path parts, so for "a|b|h|c|n|d" the create URL is "hn". If the
			// string is null or too short the exception is swallowed, and fields not yet assigned
			// keep their earlier values.
			String parmstr = nativeGetParamsWithString();
			String[] parms = parmstr.split("\\|");
			_osType = parms[0];
			_confUrl = parms[2]+parms[3];
			_createUrl = parms[2]+parms[4];
			_deleteUrl = parms[2]+parms[5];
			_userAgent = parms[1];
		}
		catch (Exception e) {
		}

		//billing service 接続
        if (!_disposed && !_setupDone) {
            // Skipped once the connection callback has confirmed billing support, and after
            // onDestroy until initialize resets the flag.
            startService();
        }

    }
    
    //
    // 破棄
    //

    /**
     * 本体を破棄する
     */
    public void onDestroy() {
        // Unbinds only if startService created a connection and the context is still set; then all
        // billing state is dropped, and the disposed flag keeps onResume and onServiceConnected
        // from reviving it.
        if (_serviceConn != null && _context != null) {
            _context.unbindService(_serviceConn);
        }
        _setupDone = false;
        _disposed = true;
        _context = null;
        _serviceConn = null;
        _service = null;
    }

    //
    // 実装
    //
    /**
     * BuldleからResultCodeを取得する(暫定)
     * 
     * @param bundle
     * @return ResultCode
     */
    public int getResponseCodeFromBundle(Bundle bundle) {
        // A missing key yields null, which matches neither type, so the result is
        // RESPONSE_RESULT_BAD (-1); a Long is narrowed to int, keeping only its low 32 bits.
        Object code = bundle.get("RESPONSE_CODE");
        if (code instanceof Integer) {
            return ((Integer)code).intValue();
        }
        else if (code instanceof Long) {
            return (int)((Long) code).longValue();
        }
        return RESPONSE_RESULT_BAD;
    }

    /**
     * IntentからResultCodeを取得する(暫定)
     * 
     * @param data
     * @return ResultCode
     */
    public int getResponseCodeFromIntent(Intent data) {
        // Same decoding as getResponseCodeFromBundle, applied to the intent's extras.
        Object code = data.getExtras().get("RESPONSE_CODE");
        if (code instanceof Integer) {
            return ((Integer)code).intValue();
        }
        else if (code instanceof Long) {
            return (int)((Long) code).longValue();
        }
        return RESPONSE_RESULT_BAD;
    }

    /**
     * 購入
     * 
     * @param productId
     * @param developerPayload
     * @return 結果
     */
    public Bundle getBuyIntent(String productId, String developerPayload) {

        try {
            // Uses billing API version 3 for an "inapp" item; a failed remote call returns null,
            // so callers must check for null before reading the bundle.
            return _service.getBuyIntent(3, _context.getPackageName(), productId, "inapp", developerPayload);
        }
        catch (RemoteException e) {
        }
        return null;
    }

    /**
     * 消費
     * 
     * @param purchaseToken
     */
    public void consumePurchase(String purchaseToken) {

        try {
            // A failed remote call is ignored, so callers get no signal whether the token was
            // consumed.
            _service.consumePurchase(3, _context.getPackageName(), purchaseToken);
        }
        catch (RemoteException e) {
        }
    }

    /**
     * 消費
     * 
     * @param ProductId
     */
    public void consumePurchaseByProductId(String ProductId)
    {
    	AppUtil.Log("consumePurchaseByProductId start ProducyId:"+ProductId);
        // Consumes every owned purchase whose product id matches, not just the first; if none
        // match, nothing happens.
        ArrayList<IabPurchase> iapPurchases = getPurchases();
        for (IabPurchase purchase : iapPurchases) {
        	AppUtil.Log("consumePurchaseByProductId for ProducyId:"+purchase.getProductId());
            if (purchase.getProductId().equals(ProductId)) {
            	AppUtil.Log("consumePurchaseByProductId find ProducyId:"+ProductId);
            	AppUtil.Log("consumePurchaseByProductId find Token");
                consumePurchase(purchase.getPurchaseToken());
            }
         }
    }
    
    /**
     * 未消費商品一覧を取得する
     * 
     * @return 未消費商品一覧
     */
    public ArrayList<IabPurchase> getPurchases() {

        // Pages through results: each call passes the continuation token of the previous page,
        // starting with null, until the service returns no token.
        String continueToken = null;
        ArrayList<IabPurchase> list = new ArrayList<IabPurchase>();

        do {
            Bundle ownedItems = null;
            try {
                ownedItems = _service.getPurchases(3, _context.getPackageName(), "inapp", continueToken);
            }
            catch (RemoteException e) {
                // A remote failure, or a null _service before the connection is made, ends the
                // loop and returns whatever was collected so far.
                return list;
            }
            catch (NullPointerException e) {
                return list;
            }

            // A non-OK code, or a page missing any of the three lists, also returns the partial
            // list.
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != RESPONSE_RESULT_OK) {
                return list;
            }
            else if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // Data and signature lists are paired by index; entries with malformed JSON or an
                // empty purchase token are skipped.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    try {
                        IabPurchase purchase = new IabPurchase(purchaseData, signature);
                        if (!TextUtils.isEmpty(purchase.getPurchaseToken())) {
                            list.add(purchase);
                        }
                    }
                    catch (JSONException e) {
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            }
            else {
                return list;
            }
        } while (!TextUtils.isEmpty(continueToken));
        return list;
    }

    /**
     * BillingServiceの開始
     */
    private void startService() {
        // Android calls these on the main thread; a connection that arrives after onDestroy is
        // ignored.
        _serviceConn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With the binder cleared, getPurchases returns an empty list through its
                // NullPointerException catch until the service reconnects.
                _service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (_disposed) {
                    return;
                }

                _service = IInAppBillingService.Stub.asInterface(service);
                try {
                    String packageName = _context.getPackageName();
                    // Result 0 means in-app billing is supported for this package; only then is
                    // setup marked done and the leftover purchases processed in the background.
                    int response = _service.isBillingSupported(3, packageName, "inapp");
                    if (response == 0) {
                        _setupDone = true;

                        //消費されてない商品を消化
                        consumeToPoint();
                    }
                }
                catch (RemoteException e) {
                }
            }
        };

        // Binding is limited to the Play Store package and tried only if a matching service is
        // installed; otherwise setup never completes.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!_context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            _context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);
        }
    }

    public JSONObject createRequestDataList() {
        // Base body of every backend request: own_id from native code and not_ver_chk set to 1,
        // onto which connectToBackend adds the caller's pairs.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("own_id", _ownId);
            jobj.put("not_ver_chk", 1);
        }
        catch (JSONException e) {

        }
        return jobj;
    }
    
    public int connectToBackend(String requestURL, String params, ResponseHandler<Boolean> handler)
    {
        // POSTするJsonデータ作成
        JSONObject jobj = createRequestDataList();
        // params uses form syntax: it is split on '&', then each entry on its first '=', so a
        // value may contain '='; each entry needs an '=' or substring throws. Values are stored as
        // JSON strings and a repeated key replaces the earlier one, e.g. "dev_payload=ab=c" adds
        // {"dev_payload":"ab=c"}.
        String[] parmlist = params.split("&");
        for(int i=0;i<parmlist.length;i++) {
        	String kvstr = parmlist[i];
        	int idx = kvstr.indexOf("=");
        	String k = kvstr.substring(0,idx);
        	String v = kvstr.substring(idx+1);
        	try{jobj.put(k,v);}catch(JSONException e){}
        }
        String apistr = jobj.toString();
        // The request runs synchronously on the calling thread; deleteDevPayload calls this from a
        // worker thread.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        boolean apiret = false;
        try {
            HttpPost requestPost = new HttpPost(requestURL);
            requestPost.addHeader("User-Agent", _userAgent);
            requestPost.addHeader("Content-type", "application/json");
            requestPost.setEntity(new StringEntity(apistr));
            // The handler decides success, and its Boolean becomes the return value 1 (true) or 0
            // (false); -1, -2 and -3 mark encoding, protocol and I/O failures.
            apiret = httpclient.execute(requestPost, handler);

        }
        catch (UnsupportedEncodingException e) {
        	return -1;
        }
        catch (ClientProtocolException e) {
        	return -2;
        }
        catch (IOException e) {
        	return -3;
        }

        httpclient.getConnectionManager().shutdown();
        return apiret?1:0;
    }
    
    public void launchPurchaseFlow(Activity activity, String productId) {
   	
    	AppUtil.Log("prisla launchPurchaseFlow: Start: "+productId);
    	// Re-reads the native id and parameters here as well, so the values are refreshed at each
    	// purchase; a parse failure is only logged.
    	_ownId = nativeGetOwnId();

    	try {
			String parmstr = nativeGetParamsWithString();
			String[] parms = parmstr.split("\\|");
			_osType = parms[0];
			_confUrl = parms[2]+parms[3];
			_createUrl = parms[2]+parms[4];
			_deleteUrl = parms[2]+parms[5];
			_userAgent = parms[1];
    	}catch (Exception e) {
        	AppUtil.Log("prisla launchPurchaseFlow: Exception: "+e.getMessage());
    	}

		//通信用の画面展開
        Intent intent = new Intent(_context, IabActivity.class);
        // IabActivity receives the product id and conf URL; its outcome comes back to the caller's
        // onActivityResult under REQUEST_CODE.
        intent.putExtra("productId", productId);
        intent.putExtra("confUrl", _confUrl);
        activity.startActivityForResult(intent, IabManager.REQUEST_CODE);
        AppUtil.Log("prisla launchPurchaseFlow: End: "+_confUrl);
    }
    
    private void consumeToPoint()
    {
    	// Runs on a new thread because getPurchases makes blocking remote calls. For each purchase
    	// it builds a "purchase=<json>&signature=<sig>" body and a handler that consumes that
    	// purchase's token when the response body starts with "YES".
    	Runnable task1 = new Runnable() {
			public void run() {
		        ArrayList<IabPurchase> iapPurchases = getPurchases();
		        for (final IabPurchase purchase : iapPurchases) {
					StringBuilder sb = new StringBuilder();
					sb.append("purchase=");
					sb.append(purchase.getOriginalJson());
					sb.append("&signature=");
					sb.append(purchase.getSignature());
					ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				            try {
				                // The body is read as UTF-8; any other body leaves the purchase
				                // unconsumed, and the handler still returns true.
				                String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
				                if (responseBody.startsWith("YES")) {
				                    consumePurchase(purchase.getPurchaseToken());
				                }
				            }
				            catch (ClientProtocolException e) {
				                throw e;
				            }
				            catch (IOException e) {
				                throw e;
				            }
				            return true;
				        }
				    };
					connectToBackend(_confUrl, sb.toString(), handler);
		         }
			}
        };
        new Thread( task1 ).start() ;
    }
    
    public interface OnCreateDevPayloadResultListener {
        public void onCreateDevPayloadResult(String devPayload);
    }
    
    public void createDevPayload(String productId, OnCreateDevPayloadResultListener listener) {
    	// Reports at once on the caller's thread, always with an empty payload, without contacting
    	// the backend.
    	listener.onCreateDevPayloadResult("");
    }
 
    public void deleteDevPayload(final String devPayload)
    {
    	// Posts dev_payload=<value> to the delete URL on a new thread; success means HTTP 200, but
    	// the result of connectToBackend is not passed back to the caller.
    	Runnable task1 = new Runnable() {
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append("dev_payload=");
				sb.append(devPayload);
		        // 通信して消去
				ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			            boolean success = false;
			            if (response.getStatusLine().getStatusCode() == 200) {
			                success = true;
			            }
			            return success;
			        }
			    };
		        
				connectToBackend(_deleteUrl, sb.toString(), handler);
	        }
        };
        new Thread( task1 ).start() ;
    }
    
    public void ShowMessageDialog(String title, String msg)
    {
	    // Copied to finals for the Runnable. _context must be an Activity, since it is cast to
	    // post the dialog to the UI thread, which lets this be called from worker threads.
	    final String stitle = title;
	    final String smsg = msg;

		//NOT UI Thread
		((Activity)_context).runOnUiThread(new Runnable(){
			public void run(){   
	    	    DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {	
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    			} 
	    	    }; 
	    	    
	    	    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	    builder.setTitle(stitle);
	    	    builder.setMessage(smsg); 
	    	    builder.setPositiveButton("OK",lis);
	    	    // Not cancelable, so only the OK button, which just dismisses, closes it.
	    	    builder.setCancelable(false);
	    		builder.show(); 
			}
		});
	    
    }

    /**
     * Shows a fixed warning about a rooted device; pressing OK finishes the activity and ends the
     * process with System.exit(0).
     */
    public void ShowErrorDialog()
    {
		//NOT UI Thread
		((Activity)_context).runOnUiThread(new Runnable(){
			public void run(){   
	    	    DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {	
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    				((Activity)_context).finish();
	    				System.exit(0);
	    			} 
	    	    }; 
	    	    
	    	    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	    builder.setTitle("警告");
	    	    builder.setMessage("檢測到機器有Root,為了您的權益請移除後在重新進入遊戲!");
	    	    builder.setPositiveButton("OK",lis);
	    	    builder.setCancelable(false);
	    		builder.show(); 
			}
		});
	    
    }
    
    //
    // Native
    //
    
    private native String nativeGetParamsWithString();
    
    private native long nativeGetOwnId();
    
    public native int nativeSetSendSDKResult();
	
	public native void nativeSendPaymentResultToSDK(String paymentId, String productId, String resultData);
}
