/*
 * Queues and reports daily conversions. createConversionModel builds a record numbered from a
 * persisted counter, and isEnableConversion decides whether a given time may still produce one.
 * sendConversion and sendUnsentLog start minimum-priority threads running a_2 or c. sendLog walks
 * the DAO cursor and sends each of today's records as an HTTP GET whose callback b can stop the
 * walk through a shared boolean array. setFinish sets "smaad_finish_daily_conversion" once the DAO
 * cursor is empty, after which sendConversion and sendUnsentLog start nothing.
 */
package jp.ralravex.smaad.advertiser.daily;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.ralravex.smaad.a.d;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.daily.a.a.a;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.h_2;
import jp.ralravex.smaad.util.i_2;

public final class SPDailyManager implements SAINoProguard
{

  /**
   * Each call takes a number from nextConversionNumber, so a model that is built and never stored
   * still advances the counter.
   */
  static a createConversionModel(Context context, long time)
  {
    a dailyentity = new a();
    dailyentity.a(nextConversionNumber(context));
    dailyentity.a(time);
    dailyentity.b(0);
    return dailyentity;
  }

  /**
   * Checks run in order: the persisted disable flag, then the last recorded day, then the 30-day
   * window after the initial conversion's end date.
   */
  static boolean isEnableConversion(Context context, long time)
  {
    boolean enabled = true;

    if(jp.ralravex.smaad.util.g.a.a(context, "smaad_disable_daily_conversion", false))
    {
      enabled = false;
    } else
    {
      String day = jp.ralravex.smaad.util.j.a.a(time);
      String beforeDay = jp.ralravex.smaad.util.g.a.a(context, "smaad_daily_conversion_before_monthday", "");
      // An empty stored day skips this check; otherwise a time whose i_2.a value is not above that
      // of the stored day is refused.
      if(beforeDay.length() > 0 && i_2.a(day) <= i_2.a(beforeDay))
        enabled = false;
      else
      {
        long endedDate = SPConversionManager.getInitConversionEndedDate(context);
        // Without a positive end date the 30-day limit does not apply and conversion stays
        // enabled.
        if(endedDate > 0L)
        {
          String endedDay = jp.ralravex.smaad.util.j.a.a(endedDate);
          // daily conversions stop 30 days after the initial conversion ended
          if(i_2.a(day) - i_2.a(endedDay) > 30)
          {
            // The flag is persisted, so later calls stop at the first check without comparing days
            // again.
            jp.ralravex.smaad.util.g.a.b(context, "smaad_disable_daily_conversion", true);
            enabled = false;
          } else
          {
            enabled = true;
          }
        } else
        {
          enabled = true;
        }
      }
    }
    return enabled;
  }

  /**
   * Static synchronized, so two threads cannot both read n and store n+1; a stored 4 yields and
   * stores 5, and an empty store yields 1. It shares the class lock with sendLog and waits while a
   * send runs.
   */
  private static synchronized int nextConversionNumber(Context context)
  {
    int number = 1 + jp.ralravex.smaad.util.g.a.a(context, "smaad_daily_conversion_number", 0);
    jp.ralravex.smaad.util.g.a.b(context, "smaad_daily_conversion_number", number);
    return number;
  }

  public static void sendConversion(Context context)
  {
    if(!SPConversionManager.isDisableConversion(context) && !jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_daily_conversion", false))
    {
      Thread thread = new Thread(new a_2(context));
      // The lowest priority keeps the network work behind UI threads.
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
  }

  static synchronized void sendLog(Context context, jp.ralravex.smaad.advertiser.daily.a.a_2 daoimpl)
  {
    // Today is fixed once, so a run that crosses midnight still compares every record against the
    // day it started.
    String today = jp.ralravex.smaad.util.j.a.a(jp.ralravex.smaad.util.j.a.a());
    Cursor cursor = daoimpl.a();
    if(cursor != null) {
      try {
        if(cursor.moveToFirst()) {
          // shared with the callback; sending goes on while it stays true
          boolean continueSending[] = new boolean[1];
          continueSending[0] = true;
          do {
            a dailyentity = daoimpl.a(cursor);
            // Records from any other day go to daoimpl.b and are never sent.
            if(!today.equals(jp.ralravex.smaad.util.j.a.a(dailyentity.b())))
              daoimpl.b(dailyentity);
            else {
              try {
                Uri uri = jp.ralravex.smaad.a.a.a(context, d.Advertiser, jp.ralravex.smaad.a.a.a(), new String[] {
                  "uu", SPConversionManager.getUID(context)
                }, new String[] {
                  "count", String.valueOf(dailyentity.a())
                });
                h_2.a(uri.toString());
                // run() is called directly, so the request happens synchronously on this thread
                // before continueSending is read below.
                jp.ralravex.smaad.util.d.d httpGetTransaction = new jp.ralravex.smaad.util.d.d(uri.toString(), jp.ralravex.smaad.a.a.a(context), 15000, 15000, new b(daoimpl, dailyentity, context, continueSending));
                httpGetTransaction.run();
              }
              catch(Exception exception) {
                  h_2.a(exception);
              }
              // The callback cleared the flag, so the walk stops; daoimpl.b() runs first only when
              // the finish flag is already set.
              if(!continueSending[0]) {
                if(jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_daily_conversion", false))
                  daoimpl.b();
                return;
              }
            }
          } while(cursor.moveToNext());
        }
      } catch (Exception e) {
          h_2.a(e);
      } finally {
          // Also reached on the early return above, so the cursor is released on every path.
          jp.ralravex.smaad.advertiser.daily.a.a_2.b(cursor);
      }
    }
  }

  public static void sendUnsentLog(Context context)
  {
    if(!SPConversionManager.isDisableConversion(context) && !jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_daily_conversion", false) && SPConversionManager.isEndedInitConversion(context))
    {
      Thread thread = new Thread(new c(context));
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
  }

  static void setFinish(Context context, jp.ralravex.smaad.advertiser.daily.a.a_2 daoimpl)
  {
    // Starts as null so the finally block still has a value if daoimpl.a() throws; a null cursor
    // makes getCount throw, which is logged.
    Cursor cursor = null;
    try {
	cursor = daoimpl.a();
	if(cursor.getCount() == 0)
	  jp.ralravex.smaad.util.g.a.b(context, "smaad_finish_daily_conversion", true);
    } catch (Exception e) {
    	h_2.a(e);
    } finally {
    	jp.ralravex.smaad.advertiser.daily.a.a_2.b(cursor);
    }
  }
}
