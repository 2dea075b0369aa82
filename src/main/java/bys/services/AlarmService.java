/*
 * Runs as a started service that, on each start, arms a wake-up alarm for every scheduled card
 * whose time falls within the next 24 hours, then re-arms itself to start again one day later.
 * onCreate must run first, because checkForTodayAlarms uses the alarm manager it stores.
 * onStartCommand does the scan and the self-rescheduling. Each card alarm broadcasts to
 * AlarmReceiver with the card id as an extra. Returning START_STICKY asks the system to restart
 * the service if it is killed.
 */
package bys.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import bys.app.TheApp;
import bys.receivers.AlarmReceiver;

import java.util.Calendar;
import java.util.List;

import app.cards.CardData;
import app.cards.CardDataSource;

public class AlarmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	AlarmManager alarmManager = null;
	
	private void checkForTodayAlarms()
	{
		
		// Get the current time and the scheduled cards
		
		CardDataSource cardDS = TheApp.getCardDataSource();
		// Without a data source there is nothing to scan, but onStartCommand still schedules the
		// next daily start.
		if (cardDS == null)
			return;
		List<Long> scheduledCards = cardDS.listCards(2, null);
		Calendar now = Calendar.getInstance();
		Calendar nextCal = Calendar.getInstance();
		// The window is strictly between now and now plus 24 hours: a scan at 10:00 arms a card
		// due at 18:00 today but not one due at 11:00 tomorrow, which a later daily scan can pick
		// up.
		nextCal.add(Calendar.MINUTE, 24 * 60);// next 24hours
		
		Log.v("Alarm Service", "Inside Alarm Service checkForTodayAlarms");
		for(int i=0; i<scheduledCards.size(); i++) {
			long cd = scheduledCards.get(i);
			CardData cardSummary = cardDS.getCardSummary(cd);
			Calendar cardTime = Calendar.getInstance();
			cardTime.setTimeInMillis(cardSummary.schedule);
			
			// this reminder type is compared against this year's date
			if (cardSummary.reminderType == 1)
			{
				// Only the year is replaced; a date that has already passed this year moves to next
				// year, so an early-January reminder is armed late in December.
				int nowYear = now.get(Calendar.YEAR);
				cardTime.set(Calendar.YEAR, nowYear);
				if (cardTime.before(now))
					cardTime.add(Calendar.YEAR, 1);
			}
			
			if (cardTime.after(now) && cardTime.before(nextCal)){
				Intent ireminder = new Intent("AlarmIntent_EasyGreetings").setClass(getApplicationContext(), AlarmReceiver.class);

				ireminder.putExtra("scheduled card id", cd);
				// The request code is the card id cast to int, so cancelling and then setting with
				// the same id and intent replaces any alarm an earlier scan left for that card
				// instead of adding a second one.
				PendingIntent pireminder = PendingIntent.getBroadcast(getApplicationContext(), (int) cd, ireminder, PendingIntent.FLAG_IMMUTABLE);
				alarmManager.cancel(pireminder);
	            alarmManager.set(AlarmManager.RTC_WAKEUP, cardTime.getTimeInMillis(), pireminder);
			}
			
		}
		
	}

	@Override
	public void onCreate() {
		Log.v("Alarm Service", "Inside Alarm Service onCreate");
	    alarmManager = (AlarmManager)(this.getSystemService(Context.ALARM_SERVICE ));
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("Alarm Service", "Inside Alarm Service onStartCommand");
		checkForTodayAlarms();
		
		//start ourselves again after one day
		Intent serviceIntent = new Intent(this, AlarmService.class);
	    // A fixed request code and identical intent let the cancel below remove the previously
	    // pending restart before the new one is set.
	    PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE); 
	    AlarmManager alarmManager = (AlarmManager)(this.getSystemService( Context.ALARM_SERVICE ));
	    alarmManager.cancel(pendingIntent);
	    Calendar nextScheduleTime = Calendar.getInstance();
	    nextScheduleTime.add(Calendar.DATE, 1);
	    
	    alarmManager.set(AlarmManager.RTC_WAKEUP, nextScheduleTime.getTimeInMillis(), pendingIntent); 
	    return START_STICKY;
	}
	

}
