/*
 * Records and reports LTV events: reportLTV1, reportLTV2 and reportWithdrawal pass a report name
 * to reportLtv. reportLtv drops a report while the finish or disable flags are set, or while the
 * send interval has not passed. Otherwise it starts a minimum-priority thread running a_2. sendLog
 * sends queued records in cursor order with short timeouts and records each attempt's time for
 * that interval check. isEnableConversion fixes a deadline six months after its first call and
 * disables LTV conversion once it passes. setInWebViewCookie writes the value into a WebView
 * cookie.
 */
package jp.ralravex.smaad.advertiser.ltv;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Calendar;

import jp.ralravex.smaad.a.d;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.ltv.a.a.a;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.h_2;

public final class SPLTVManager
    implements SAINoProguard
{

    /**
     * The count comes from nextLtvCount, so each model advances "smaad_ltv_count", which also sets
     * the send interval.
     */
    static a createLtvModel(Context context, String report)
    {
        a ltventity = new a();
        ltventity.a(report);
        ltventity.a(System.currentTimeMillis());
        ltventity.a(nextLtvCount(context));
        ltventity.b(0);
        return ltventity;
    }

    /**
     * The first call stores a deadline and returns true; later calls return true until the current
     * time passes it, then persist the disable flag.
     */
    static synchronized boolean isEnableConversion(Context context)
    {
        if(jp.ralravex.smaad.util.g.a.a(context, "smaad_disable_ltv_conversion", false))
        {
            return false;
        }
        long initDate = jp.ralravex.smaad.util.g.a.a(context, "smaad_init_ltv_date", 0L);
        if(initDate > 0L)
        {
            long now = System.currentTimeMillis();
            if(now > initDate)
            {
                // Persisting the flag makes later calls return at the first check.
                jp.ralravex.smaad.util.g.a.b(context, "smaad_disable_ltv_conversion", true);
                return false;
            }
        } else
        {
            // LTV reporting ends six months from now, at the start of the hour
            Calendar calendar = Calendar.getInstance();
            // HOUR is the 12-hour field, so the time lands on 0:00 or 12:00.
            calendar.add(Calendar.MONTH, 6);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            initDate = calendar.getTimeInMillis();
            jp.ralravex.smaad.util.g.a.b(context, "smaad_init_ltv_date", initDate);
        }
        return true;
    }

    // true while the minimum interval since the last send has not yet passed
    private static boolean isSendLimitExceeded(Context context)
    {
        boolean exceeded = true;
        long interval;
        // The interval grows with the number of LTV models built: 2000 ms up to a count of 30,
        // then 30000 ms.
        long count = jp.ralravex.smaad.util.g.a.a(context, "smaad_ltv_count", 0);
        if(count <= 30L)
        {
            interval = 2000L;
        } else
        {
            interval = 30000L;
        }
        long lastSendTime = jp.ralravex.smaad.util.g.a.a(context, "smaad_ltv_last_send_time", 0L);
        if(lastSendTime != 0L)
        {
            long elapsed = System.currentTimeMillis() - lastSendTime;
            // Example: with a count of 31 and a last send 10000 ms ago, 10000 is not above 30000,
            // so the limit is still exceeded.
            if(elapsed > interval)
                exceeded = false;
        } else
        {
            // No recorded send time means nothing has been sent yet, so the limit is not exceeded.
            exceeded = false;
        }
        return exceeded;
    }

    /**
     * Static synchronized so two concurrent models never get the same count.
     */
    private static synchronized int nextLtvCount(Context context)
    {
        int count = 1 + jp.ralravex.smaad.util.g.a.a(context, "smaad_ltv_count", 0);
        jp.ralravex.smaad.util.g.a.b(context, "smaad_ltv_count", count);
        return count;
    }

    public static void reportLTV1(Context context)
    {
        reportLtv(context, "ltv1");
    }

    public static void reportLTV2(Context context)
    {
        reportLtv(context, "ltv2");
    }

    private static void reportLtv(Context context, String report)
    {
        if(jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_ltv_conversion", false) || SPConversionManager.isDisableConversion(context))
            return;
        if(isSendLimitExceeded(context))
        {
            // The report is only logged here; this method neither stores nor queues it.
            h_2.a("exceeded the limit of send ltv.");
        } else
        {
            Thread thread = new Thread(new a_2(context, report));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public static void reportWithdrawal(Context context)
    {
        reportLtv(context, "withdrawal");
    }

    static void sendLog(Context context, jp.ralravex.smaad.advertiser.ltv.a.a_2 daoimpl)
    {
        Cursor cursor = daoimpl.a();
        if(cursor == null)
        {
            return;
        }
        try
        {
            if(cursor.moveToFirst())
            {
                // shared with the callback; sending goes on while it stays true
                boolean continueSending[] = {true};
                // The finish flag is checked again before each record, so a callback that sets it
                // stops the walk at the next pass.
                while(!jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_ltv_conversion", false))
                {
                    a ltventity = daoimpl.a(cursor);
                    try
                    {
                        Uri uri = jp.ralravex.smaad.a.a.a(context, d.Advertiser, jp.ralravex.smaad.a.a.h(), new String[] {
                            "report", ltventity.a()
                        }, new String[] {
                            "uu", SPConversionManager.getUID(context)
                        }, new String[] {
                            "cnt", String.valueOf(ltventity.c())
                        });
                        // These 1500 ms timeouts are a tenth of those used by the other queues,
                        // keeping each synchronous request short.
                        jp.ralravex.smaad.util.d.d httpGetTransaction = new jp.ralravex.smaad.util.d.d(uri.toString(), jp.ralravex.smaad.a.a.a(context), 1500, 1500, new b(daoimpl, ltventity, context, continueSending));
                        httpGetTransaction.run();
                    }
                    catch(Exception exception)
                    {
                        h_2.a(exception);
                    }
                    // Recorded after every attempt, failed or not, since isSendLimitExceeded throttles
                    // on it.
                    jp.ralravex.smaad.util.g.a.b(context, "smaad_ltv_last_send_time", System.currentTimeMillis());
                    // Stops when the callback cleared the flag or the cursor is exhausted; unlike
                    // the other queues, daoimpl.b() is not called here.
                    if(!continueSending[0] || !cursor.moveToNext())
                        return;
                }
            }
        }
        catch(Exception e)
        {
            h_2.a(e);
        }
        finally
        {
            jp.ralravex.smaad.advertiser.ltv.a.a_2.b(cursor);
        }
    }

    public static void sendUnsentLog(Context context)
    {
        // Only the finish flag is checked; the disable flag and the initial conversion state are
        // not.
        if(jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_ltv_conversion", false))
        {
            return;
        } else
        {
            Thread thread = new Thread(new c(context));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            return;
        }
    }

    static void setFinish(Context context, jp.ralravex.smaad.advertiser.ltv.a.a_2 daoimpl)
    {
        Cursor cursor = null;
        try {
        	cursor = daoimpl.a();
        	if(cursor.getCount() == 0)
        		jp.ralravex.smaad.util.g.a.b(context, "smaad_finish_ltv_conversion", true);
		} catch (Exception e) {
			h_2.a(e);
		} finally {
        	jp.ralravex.smaad.advertiser.ltv.a.a_2.b(cursor);
		}
    }

    public static void setInWebViewCookie(Context context, String value)
    {
        // CookieSyncManager requires createInstance before getInstance, which otherwise throws
        // IllegalStateException.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
        CookieManager.getInstance().setAcceptCookie(true);
        // The value is concatenated unescaped, so a semicolon in it would end the cookie value
        // early.
        String cookie = "smaadltv_app=" + value + "; domain=adnetwork.example";
        CookieManager.getInstance().setCookie("adnetwork.example", cookie);
        // Syncing again flushes the new cookie so WebViews can read it.
        CookieSyncManager.getInstance().sync();
    }
}
