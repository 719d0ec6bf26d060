/*
 * Queues and reports frequency conversions, capped by a persisted counter. createConversionModel
 * numbers each record through nextConversionNumber, and isEnableConversion refuses once that
 * counter reaches 31. sendConversion and sendUnsentLog start minimum-priority threads running a_2
 * or c, but only after the initial conversion has ended. sendLog sends every queued record in
 * cursor order as an HTTP GET, stopping when callback b clears the shared array. setFinish sets
 * "smaad_finish_frequency_conversion" once the DAO cursor is empty.
 */
package jp.ralravex.smaad.advertiser.frequency;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.ralravex.smaad.a.d;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.frequency.a.a.a;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.h_2;

public final class SPFrequencyManager
    implements SAINoProguard
{

    /**
     * Each call takes a counter value, so building a model advances the counter even if it is
     * never stored.
     */
    static a createConversionModel(Context context, long time)
    {
        a frequencyentity = new a();
        frequencyentity.a(nextConversionNumber(context));
        frequencyentity.a(time);
        frequencyentity.b(0);
        return frequencyentity;
    }

    static boolean isEnableConversion(Context context)
    {
        if(jp.ralravex.smaad.util.g.a.a(context, "smaad_disable_frequency_conversion", false))
        {
            return false;
        }
        int number = jp.ralravex.smaad.util.g.a.a(context, "smaad_frequency_conversion_number", 0);
        // The counter holds the last number handed out: at 30 conversion is still enabled and the
        // next model gets 31; at 31 it is refused and the disable flag is persisted.
        if(number >= 31)
        {
            jp.ralravex.smaad.util.g.a.b(context, "smaad_disable_frequency_conversion", true);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Static synchronized so concurrent callers never get the same number; it shares the class
     * lock with sendLog.
     */
    private static synchronized int nextConversionNumber(Context context)
    {
        int number = 1 + jp.ralravex.smaad.util.g.a.a(context, "smaad_frequency_conversion_number", 0);
        jp.ralravex.smaad.util.g.a.b(context, "smaad_frequency_conversion_number", number);
        return number;
    }

    public static void sendConversion(Context context)
    {
        // Any one of the three conditions is enough to skip the send thread.
        if(SPConversionManager.isDisableConversion(context) || jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_frequency_conversion", false) || !SPConversionManager.isEndedInitConversion(context))
        {
            return;
        } else
        {
            Thread thread = new Thread(new a_2(context));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            return;
        }
    }

    static synchronized void sendLog(Context context, jp.ralravex.smaad.advertiser.frequency.a.a_2 daoimpl)
    {
        // A null cursor means nothing is sent and no cleanup is needed.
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
                do
                {
                    // Unlike the daily queue, records are not filtered by day; every queued record
                    // is sent.
                    a frequencyentity = daoimpl.a(cursor);
                    try
                    {
                        Uri uri = jp.ralravex.smaad.a.a.a(context, d.Advertiser, jp.ralravex.smaad.a.a.b(), new String[] {
                            "uu", SPConversionManager.getUID(context)
                        }, new String[] {
                            "count", String.valueOf(frequencyentity.a())
                        });
                        // Runs synchronously here with 15000 ms timeouts, so continueSending is
                        // settled before the check below.
                        jp.ralravex.smaad.util.d.d httpGetTransaction = new jp.ralravex.smaad.util.d.d(uri.toString(), jp.ralravex.smaad.a.a.a(context), 15000, 15000, new b(daoimpl, frequencyentity, context, continueSending));
                        httpGetTransaction.run();
                    }
                    catch(Exception exception)
                    {
                        h_2.a(exception);
                    }
                    // When the callback cleared the flag the walk ends; daoimpl.b() runs only if
                    // the finish flag is already set.
                    if(!continueSending[0])
                    {
                        if(jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_frequency_conversion", false))
                            daoimpl.b();
                        return;
                    }
                } while(cursor.moveToNext());
            }
        }
        catch(Exception e)
        {
            h_2.a(e);
        }
        finally
        {
            jp.ralravex.smaad.advertiser.frequency.a.a_2.b(cursor);
        }
    }

    public static void sendUnsentLog(Context context)
    {
        if(SPConversionManager.isDisableConversion(context) || jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_frequency_conversion", false) || !SPConversionManager.isEndedInitConversion(context))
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

    static void setFinish(Context context, jp.ralravex.smaad.advertiser.frequency.a.a_2 daoimpl)
    {
        // Kept null so the finally block can run even when daoimpl.a() throws; a null cursor fails
        // at getCount and is logged.
        Cursor cursor = null;
        try
        {
            cursor = daoimpl.a();
            if(cursor.getCount() == 0)
                jp.ralravex.smaad.util.g.a.b(context, "smaad_finish_frequency_conversion", true);
        }
        catch(Exception e)
        {
            h_2.a(e);
        }
        finally
        {
            jp.ralravex.smaad.advertiser.frequency.a.a_2.b(cursor);
        }
    }
}
