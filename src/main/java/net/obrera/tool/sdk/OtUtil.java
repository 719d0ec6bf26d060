/*
 * Static helpers for the SDK: MD5 hex digests, debug-only logging, the current time in seconds,
 * fingerprints of an installed package's signing certificate, and signed request parameters.
 * buildParam adds the device, package, version and time fields from OtSettings plus an MD5 "sign"
 * computed over the sorted values and the app key.
 */
package net.obrera.tool.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtUtil {

	public static String MD5(String str){  
		MessageDigest m=null;
		
		try {
			// Returns an empty string if the platform has no MD5 implementation.
			m = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
    		return "";
		} 
		
		try{
			m.update(str.getBytes("UTF-8"));
		}
		catch(Exception e)
		{
			 // Falls back to the platform default charset if UTF-8 encoding throws.
			 m.update(str.getBytes());
		}
         
    	byte byteBuffer[] = m.digest();
    	  
    	StringBuffer hexValue = new StringBuffer(); 
    	for ( int i = 0; i < byteBuffer.length; i++ ) 
    	{ 
            int val = byteBuffer[i] & 0xff; 
            // Pads single-digit bytes, e.g. 0x0a gives val 10 and "0a", so the result is always 32
            // lowercase hex characters.
            if ( val < 16 ) 
            { 
                hexValue.append( "0" ); 
            } 
            hexValue.append( Integer.toHexString( val ) ); 
    	} 
         
    	m.reset();  
    	
    	return hexValue.toString();  
    }
	
	public static <T> void log(T  message)
	{
		// Both log and err print nothing unless OtSettings.DEBUG is true.
		if(!OtSettings.DEBUG)
		{
			return;
		}
		Log.e("OnlineToolSDK", message.toString());		
	}
	
	public static <T> void err(T message)
	{
		if(!OtSettings.DEBUG)
		{
			return;
		}
		Log.e("OnlineToolSDK", (String)message);
	}
	
	public static int getTime()
	{
		int time = 0;
		try
		{
			Date currentdate = new Date();
			// Milliseconds divided by 1000 give epoch seconds, narrowed to int.
			time = (int)(currentdate.getTime()/1000);
		}
		catch(Exception e)
		{
			
		}
		return time;
	}
	
	public static String getSignPublicKey(Context context, String packageName)
	{			
		PackageManager packageManager = context.getPackageManager();
		String hash = null;
		try {

		    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		    Signature sign = packageInfo.signatures[0];
		    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
		    String pubKey = cert.getPublicKey().toString();
		    // Takes the first run of 256 to 512 lowercase hex characters in the key's text; if
		    // there is none, the whole text is hashed.
		    Pattern pattern = Pattern.compile("[0-9a-f]{256,512}");
		    Matcher matcher = pattern.matcher(pubKey);
		    if(matcher.find())
		    {
		    	pubKey = matcher.group();
		    }
		    hash = MD5(pubKey);
		    
		} catch (Exception e) {

		}
		
		// Null when any step throws, for example for an unknown package.
		return hash;
	}
	
	public static String getPackeageSHA(Context context, String packageName)
	{
		String hash = "";
		PackageManager packageManager = context.getPackageManager();
		try {
		    PackageInfo packageInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
		    Signature[] signatures = packageInfo.signatures;
		    if(signatures.length!=0){  
			    Signature sign = signatures[0]; 
		        // "SHA" selects SHA-1 here; Base64 flag 0 is DEFAULT, which ends the output with a
		        // newline that becomes part of the result.
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(sign.toByteArray());
		        hash = Base64.encodeToString(md.digest(), 0); 
		    }
		} catch (Exception e) {
			
		}
		
		return hash;
	}
	
	public static String getPackageSHAMd5(Context context, String packageName)
	{
		// If the SHA lookup fails, this hashes the empty string rather than returning empty.
		return OtUtil.MD5(OtUtil.getPackeageSHA(context, packageName));
	}
	
	/**
	 * Changes the given map in place. Example: {act=a1} gains package, serial, time and version;
	 * sorted keys act, package, serial, time, version give the string "a1" + package + serial +
	 * time + "1.0" + ENCRYPT_KEY, whose MD5 becomes "sign". Keys never enter the hash, and "sign"
	 * is added afterwards, so it is not part of its own input.
	 */
	public static HashMap<String, String> buildParam(HashMap<String, String> param)
	{
		if(param == null)
		{
			param = new HashMap<String, String>();
		}
		param.put("time", Integer.toString(OtUtil.getTime()));
		param.put("serial", OtSettings.USER_DEVICE);
		param.put("package", OtSettings.APP_PACKAGE);
		param.put("version", OtSettings.VERSION);
		
		
		Object[] key_arr = param.keySet().toArray();
		Arrays.sort(key_arr);	
		
		StringBuffer buffer = new StringBuffer();
		for (Object key : key_arr) {
			Object value = param.get(key);
			buffer.append(value);
		}

		buffer.append(OtSettings.ENCRYPT_KEY);
		
		param.put("sign", MD5(buffer.toString()));
		return param;
	}
	
	public static String buildRequestUrl(String url, HashMap<String, String> param)
	{
		if(param == null)
		{
			param = new HashMap<String, String>();
		}
		
		// Chooses "?" or "&" depending on whether the URL already has a query; values are appended
		// unencoded.
		if(url.indexOf("?") < 0)
		{
			url += "?"+(buildRequestStr(param));
		}
		else
		{
			url += "&"+(buildRequestStr(param));
		}
		
		return url;
	}
	
	public static String buildRequestStr(HashMap<String, String> param)
	{
		StringBuffer buffer = new StringBuffer();
		Object[] key_arr = param.keySet().toArray();
		Arrays.sort(key_arr);
		// The separator starts empty, so "&" goes only between pairs; an empty map returns "", and
		// buildRequestUrl then ends in a bare "?".
		String separator = "";
		for (Object key : key_arr) {
			Object value = param.get(key);
			buffer.append(separator + key + "=" + value);
			if("".equals(separator)) {
				separator = "&";
			}
		}
		return buffer.toString();
	}
}
