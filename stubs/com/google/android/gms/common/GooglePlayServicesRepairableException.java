/* Stand-in for Google Play services' exception of the same name, thrown where Play services need repair. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
	public GooglePlayServicesRepairableException(String msg) {
		super(msg);
	}
}
