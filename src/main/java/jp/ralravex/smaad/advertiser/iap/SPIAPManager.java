/*
 * Queues and reports in-app purchase conversions by charge type. sendConversion and sendUnsentLog
 * start minimum-priority threads running a_2 or c once the initial conversion has ended. sendLog
 * sends each queued record as an HTTP GET carrying the charge type, and stops when callback b
 * clears the shared flag.
 */
package jp.ralravex.smaad.advertiser.iap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.ralravex.smaad.a.d;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.iap.a.a.a;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.h_2;

public final class SPIAPManager implements SAINoProguard {

	/**
	 * No counter is used here; the record carries only the charge type, the time and 0 in b.
	 */
	static a createConversionModel(long time, int chargetype) {
		a iapentity = new a();
		iapentity.a(chargetype);
		iapentity.a(time);
		iapentity.b(0);
		return iapentity;
	}

	public static void sendConversion(Context context, int chargetype) {
		if (!SPConversionManager.isDisableConversion(context)
				&& !jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_iap_conversion", false)
				&& SPConversionManager.isEndedInitConversion(context)) {
			Thread t = new Thread(new a_2(context, chargetype));
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	static synchronized void sendLog(Context context, jp.ralravex.smaad.advertiser.iap.a.a_2 dao) {
		// A null cursor ends the method at once; a non-null one is closed in the finally block.
		Cursor cursor = dao.a();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// shared with the callback; sending goes on while it stays true
					boolean continueSending[] = { true };
					do {
						a iap = dao.a(cursor);
						try {
							Uri uri = jp.ralravex.smaad.a.a.a(
									context,
									d.Advertiser,
									jp.ralravex.smaad.a.a.c(),
									new String[] {
											"uu",
											SPConversionManager.getUID(context) },
									new String[] {
											"charge_type",
											String.valueOf(iap.a()) });
							jp.ralravex.smaad.util.d.d httpGetTransaction = new jp.ralravex.smaad.util.d.d(uri.toString(),
									jp.ralravex.smaad.a.a.a(context),
									15000, 15000, new b(dao, iap, continueSending));
							httpGetTransaction.run();
						} catch (Exception exception) {
							h_2.a(exception);
						}
						// Stops the walk when the callback cleared the flag; daoimpl.b() runs
						// first only if the finish flag is set.
						if (!continueSending[0]) {
							if (jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_iap_conversion", false))
								dao.b();
							return;
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				h_2.a(e);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Unlike sendConversion, the finish flag is not checked here, so queued records can still be
	 * sent after it is set.
	 */
	public static void sendUnsentLog(Context context) {
		if (!SPConversionManager.isDisableConversion(context)
				&& SPConversionManager.isEndedInitConversion(context)) {
			Thread t = new Thread(new c(context));
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
}
