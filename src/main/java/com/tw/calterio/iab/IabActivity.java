/*
 * An in-app purchase screen that runs one purchase of the product id passed in its launch extras,
 * from request to final result. onCreate checks that the shared IabManager is set up, then asks it
 * for a developer payload; the reply in onCreateDevPayloadResult either launches the billing
 * purchase UI or, for an already-owned item, hands the existing purchase on. The billing UI
 * reports back through onActivityResult, which passes a verified purchase to the native SDK or
 * turns failures into numbered error dialogs. Every exit goes through finish(), which returns
 * _resultCode and _resultData to the caller, so those fields must be set before finishing.
 */
package com.tw.calterio.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class IabActivity extends Activity implements IabManager.OnCreateDevPayloadResultListener {
	static final String TAG = "IabManager";
	/**
	 * Chosen once per class load: nextInt(9999) gives 0..9998, so the code falls in 1..9999;
	 * onActivityResult only handles results that carry this value.
	 */
	private static final int REQUEST_CODE = new Random().nextInt(9999) + 1;
	private String _productId;
	private String _confUrl;
	private String _devPayload;
	private ProgressDialog _progressDialog;
	/**
	 * Starts at 0, which equals RESULT_CANCELED, so finishing before any path sets it reports a
	 * cancel.
	 */
	private int _resultCode;
	private Intent _resultData;
	
	// 顯示錯誤訊息(可點選關閉)
	private void showErrorDialog(int errorCode, String errorMsg) {
		_progressDialog.dismiss(); // because show dialog later.
		
		// The OK handler forces a cancel result with no data, overriding anything a caller set
		// earlier.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				_resultCode = Activity.RESULT_CANCELED;
				_resultData = null;
				finish();
		   }
		};
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setIcon(android.R.drawable.ic_dialog_alert);
		build.setTitle("錯誤碼:" + errorCode);
		build.setMessage(errorMsg);
		build.setPositiveButton("OK", listener);
		// Not cancelable, and key and touch events are swallowed, so the OK button is the only way
		// out.
		build.setCancelable(false);
		build.show();
	}
	
	/**
	 * Unlike the error dialog, this keeps whatever _resultCode and _resultData the caller set
	 * before showing it.
	 */
	private void showSuccessDialog() {
		_progressDialog.dismiss(); // because show dialog later.
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
		   }
		};
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage("公主鑽購買成功");
		build.setPositiveButton("OK", listener);
		build.setCancelable(false);
		build.show();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes every key, including Back, so the user cannot leave mid-flow except through a
		// dialog button.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public void finish() {
		// Every path that finishes this activity reports the result through here.
		setResult(_resultCode, _resultData);
		super.finish();
	}
	
    /**
     * Called by IabManager.createDevPayload with the payload, which is later needed to delete it
     * on cancel.
     */
    public void onCreateDevPayloadResult(String devPayload) {	
    	_devPayload = devPayload;
    	Bundle buyIntentBundle = IabManager.commonInstance().getBuyIntent(_productId, _devPayload);
    	// A null bundle means no purchase could be requested at all, reported as 1001.
    	if (buyIntentBundle == null) {
    		showErrorDialog(1001, "無法開始購買流程");
    	} else {
	    	int responseCode = IabManager.commonInstance().getResponseCodeFromBundle(buyIntentBundle);
	    	
	        switch(responseCode){
	        case 0: // OK
	        	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	    		
	    		try {
					// Launches the billing UI; its outcome comes back to onActivityResult tagged
					// with REQUEST_CODE, with no flags changed.
					startIntentSenderForResult(pendingIntent.getIntentSender(), 
							REQUEST_CODE, new Intent(), Integer.valueOf(0), 
							Integer.valueOf(0), Integer.valueOf(0));
					// The progress dialog is dismissed only after a successful launch; on failure
					// showErrorDialog dismisses it.
					_progressDialog.dismiss();
				} catch (IntentSender.SendIntentException e) {
					showErrorDialog(1003, "無法開始購買流程");
				}
	    		
	        	break;
	        case 7: // item already owned
	        	launchOwnedItemConsumeFlow(_productId);
	        	break;
	        default:
	        	showErrorDialog(1002, "無法開始購買流程(" + responseCode + ")");
	        	break;	
	        }
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		// A plain white view serves as the background behind the dialogs.
		setContentView(new View(getApplicationContext()){
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				canvas.drawColor(Color.WHITE);
			}
		});
        
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setMessage("Connecting...");
        _progressDialog.setCancelable(false);
        _progressDialog.show();
        
        // The launch intent must carry extras with productId and confUrl.
        _productId = getIntent().getExtras().getString("productId");
        _confUrl = getIntent().getExtras().getString("confUrl");
		
		IabManager iabManager = IabManager.commonInstance();
        // The purchase only starts when the manager is set up and not disposed; the payload reply
        // arrives in onCreateDevPayloadResult.
        if (iabManager.isDisposed() == false 
        		&& iabManager.isSetupDone() == true) {
        	IabManager.commonInstance().createDevPayload(_productId, this);
        } else {
        	showErrorDialog(1004, "尚未開啟付費服務");
        }
    }
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult Start");
			
		if (requestCode == REQUEST_CODE) {
			IabManager iabManager = IabManager.commonInstance();
			if (iabManager.isDisposed() == false 
		        		&& iabManager.isSetupDone() == true) {
				// No data means neither the response code nor the purchase fields can be read.
				if (data == null) {
					showErrorDialog(9001, "發生非預期的錯誤");
				} else {
					int responseCode = iabManager.getResponseCodeFromIntent(data);
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					
	                        // Success needs both the activity result RESULT_OK and billing
	                        // response code 0.
	                        if (resultCode == RESULT_OK && responseCode == 0) {
						if (purchaseData == null || dataSignature == null) { 
							showErrorDialog(9002, "發生非預期的錯誤");
							return;
						}
						
						try {
							Log.w(TAG, "resultCode:" + resultCode + "responseCode:" + responseCode);
							// Parses the purchase JSON; malformed data throws JSONException and is
							// reported as 9003.
							IabPurchase purchase = new IabPurchase(purchaseData, dataSignature);
							// 送給SDK處理，SDK會送給backend，backend驗證後會從google_play回傳購買結果。
							IabManager.commonInstance().nativeSendPaymentResultToSDK(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
							// Custom code 99 tells the caller the purchase went to the SDK; the
							// activity then closes without a success dialog.
							_resultCode = 99;
							finish();
							Log.w(TAG, "finished by result code 99.");
						} catch (JSONException e) {
							showErrorDialog(9003, "發生非預期的錯誤");
						}
		        	   } else if (resultCode == RESULT_OK) {
		        		   // 被Android判定為購買成功，但回應碼為失敗。
		        		   showErrorDialog(9004, "發生非預期的錯誤(" + responseCode + ")");
		        	   } else if (resultCode == RESULT_CANCELED) {
		        		   	// 不需特別處理，刪除dev payload即可。
		        		   if (TextUtils.isEmpty(_devPayload) == false) {
		        			   // A cancelled purchase leaves its payload unused, so it is deleted
		        			   // when one was created.
		        			   iabManager.deleteDevPayload(_devPayload);
		        		   }
		        		   
		        		   _resultCode = RESULT_CANCELED;
		         		   _resultData = null;
		         		   finish();
		        	   } else {
		        		   // Reached for result codes other than RESULT_OK and RESULT_CANCELED.
		        		   showErrorDialog(9005, "發生非預期的錯誤");
		        	   }
					
					Log.d(TAG, "onActivityResult End");
				}
			} else {
				showErrorDialog(1005, "尚未開啟付費服務");
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Polls nativeSetSendSDKResult: above 1 shows error 2010 with that value, 1 consumes the
	 * purchase and shows success, and anything else leaves the result unset. Each run reposts
	 * itself on the handler 2000 ms later; the handler belongs to the thread calling this method,
	 * so only the first check runs on the new thread.
	 */
	private void waitSendSDKResult(final IabPurchase purchase) {
		Log.d(TAG, "waitSendSDKResult Start");
        		
        final Handler handler = new Handler();
        
		Runnable runnable = new Runnable() {
			public void run() {
				final int result = IabManager.commonInstance().nativeSetSendSDKResult();
						    
			    Log.d(TAG, "SendSDKResult Wating... Result:" + result);
	  
			    if (result > 1) // error
			    {
					handler.post(new Runnable() {
						public void run() {
							showErrorDialog(2010, "購買失敗,錯誤代碼(" + result + ")");								
							handler.removeCallbacks(this);
						}
					});
			    }
			    else if (result == 1) // success	    	
			    {
			        handler.post(new Runnable() {
			            public void run() {
			            	IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());	  
			            	_resultCode = Activity.RESULT_OK;
			            	showSuccessDialog();
							Log.d(TAG, "consumePurchase:" + purchase.getPurchaseToken());	
							
			                handler.removeCallbacks(this);
			            }
			        });
			    }
			    handler.postDelayed(this, 2000);
			}
		};
		
        new Thread(runnable).start();
	}
	
	/**
	 * Posts the purchase JSON and signature to _confUrl on a worker thread; UI updates are posted
	 * back through a handler bound to the calling thread.
	 */
	private void buyComplete(final IabPurchase purchase) {	
		Log.d(TAG, "buyComplete Start");
		
        final Handler handler = new Handler();
        
		Runnable runnable = new Runnable() {
			public void run() {
				String originalJson = purchase.getOriginalJson();
				String signature = purchase.getSignature();
						
				ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
				    public Boolean handleResponse(HttpResponse response)
				            throws ClientProtocolException, IOException{
						boolean result = false;
				    	try {
				    		final int responseCode = response.getStatusLine().getStatusCode();
				    		
				    		if (responseCode == 200) { // 200: HTTP OK
				    			// switch to UTF-8
				    			final String responseData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				    			
				    			result = true;
				    			
				    			// Only a body starting with "YES" consumes the purchase; "YES" and
				    			// "NO" bodies both count as handled.
				    			boolean isComplete = responseData.startsWith("YES");	
				    			if (isComplete) {
				    				IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
				    			}
				    			
				    			if (isComplete | responseData.startsWith("NO")) {
				    				handler.post(new Runnable() {
							            public void run() {
							                // The body is split on "|" and the second field
							                // becomes the loadUrl extra, e.g. "NO|page" gives
							                // loadUrl "page" with RESULT_OK.
							                String[] responseParse = responseData.split("\\|");
							                
											_resultData = new Intent();
											_resultData.putExtra("loadUrl", responseParse[1]);
											_resultCode = Activity.RESULT_OK;
											showSuccessDialog();
							            }
							        });
				    			} else {
				    				// A 200 reply whose body starts with neither prefix is
				    				// reported as 2001.
				    				handler.post(new Runnable() {
							            public void run() {
							            	showErrorDialog(2001, "伺服器連線失敗");
							            }
							        });
				    			}
				    		} else {
				    			// Any status other than 200 shows 2002 with that status.
				    			handler.post(new Runnable() {
						            public void run() {
						            	showErrorDialog(2002, "伺服器連線失敗(" + responseCode + ")");
						            }
						        });
				    		}
				    	} catch (ClientProtocolException e)  {
				    		throw e;
				    	} catch (IOException e) {
				    		throw e;
				    	}
				        return result;
				    }
				};
				
				// Produces a query such as "purchase=<json>&signature=<sig>" with the raw JSON and
				// signature.
				String url = "purchase=" + originalJson + "&signature=" + signature;
				final int result = IabManager.commonInstance().connectToBackend(_confUrl, url, responseHandler);
				// A negative result from connectToBackend is shown as error 2010 with that value.
				if (result < 0) {
					handler.post(new Runnable() {
			            public void run() {
			            	showErrorDialog(2010, "伺服器連線失敗(" + result + ")");
			            }
			        });
				}
			}
        };
        new Thread(runnable).start();
		
	}
	
	/**
	 * Handles response code 7: the owned purchase for this product is sent to the SDK instead of
	 * buying again.
	 */
	private void launchOwnedItemConsumeFlow(final String productId) {		
		Log.d(TAG, "launchOwnedItemConsumeFlow Start");
		_progressDialog.show();

        final Handler handler = new Handler();
        
		Runnable runnable = new Runnable() {
			public void run() {
				// Each owned purchase whose product id matches is sent to the SDK, and the
				// activity finishes with code 99.
				ArrayList<IabPurchase> purchases = IabManager.commonInstance().getPurchases();
			    for (IabPurchase purchase : purchases) {
			    	if (productId.equals(purchase.getProductId())) {
			    		StringBuilder query = new StringBuilder();
				    	query.append("purchase=");
				    	query.append(purchase.getOriginalJson());
				    	query.append("&signature=");
				    	query.append(purchase.getSignature());
				    		
			    		// 送給SDK處理，SDK會送給backend，backend驗證後會從google_play回傳購買結果。
			    		IabManager.commonInstance().nativeSendPaymentResultToSDK(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
			    		_progressDialog.dismiss();
			    		_resultCode = 99;
			    		finish();
			    	}
			    }
			    
				handler.post(new Runnable() {
		            public void run() {
		            }
		        });   
			}
        };
        new Thread(runnable).start();
	}
}
