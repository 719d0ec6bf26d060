/*
 * Tells whether a string is null or has zero length.
 */
package net.obrera.tool.sdk;

public class StringUtil {

	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}
}
