/*
 * Shared static configuration: fixed names and version plus mutable fields that
 * OnlineToolSDK.initialize fills and OtUtil.buildParam reads when signing requests.
 */
package net.obrera.tool.sdk;

public class OtSettings {
	
	public static final String VERSION = "1.0";
	public static String API_URL = "http://api.sdk.example";
	
	public static final String SHARE_ACTION_FILE_NAME = "online_tool_sdk_action";
	public static final String SHARE_USER_FILE_NAME = "online_tool_sdk_user";
	
	public static boolean DEBUG = false;
	
    public static String ENCRYPT_KEY = "";
    public static String APP_PACKAGE= "";
    public static String USER_DEVICE = "";
    
	/**
	 * Plain concatenation, so paths need their own leading "/".
	 */
	public static String getUrl(String path)
	{
		return API_URL+path;
	}
	
}
