/*
 * Turns alarm broadcasts that carry a "scheduled card id" into card reminder notifications with
 * sound and vibration. onReceive sets up the notification manager, the channel and a fresh
 * AlarmPlayer, and enqueueAlarm then adds the id to a static queue. If no drain is running,
 * enqueueAlarm posts queueRunner. queueRunner handles one entry at a time and builds the
 * notification through showNotification from the card in the app's CardDataSource. Only when that
 * succeeds does it play the sound, vibrate and post the notification, then it reposts itself until
 * the queue is empty. The queue, the processing flag and the id counter are static, while context,
 * notification and player belong to each instance and are overwritten by every onReceive.
 */
package bys.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import bys.activities.BradeTraSliderActivity;
import bys.app.TheApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import dates.MonthNames;

import app.cards.CardData;
import app.cards.CardDataSource;

import res.DrawableIds;
import res.LayoutIds;
import res.RawIds;
import res.StringIds;
import res.ViewIds;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Pre-incremented, so ids start at 1; each id also serves as the PendingIntent request code,
     * which keeps each notification's intent distinct.
     */
    private static int nextNotificationId = 0;
    private static final String CHANNEL_ID = "card_reminders";
    private class AlarmPlayer {
        /**
         * With playCount reset to 0, onCompletion restarts playback twice, so the sound plays
         * three times in total before the player is released.
         */
        private final int maxRepeats = 2;
        private MediaPlayer mediaPlayer = null;
        private Context context;
        private boolean silent = false;
        private int playCount = 0;

        Vibrator vibrator = null;
        /**
         * Waits 0 ms, vibrates 200 ms, pauses 50 ms, vibrates 200 ms; the repeat index -1 plays
         * the pattern once.
         */
        long[] vibrationPattern = new long[]{0L, 200L, 50L, 200L};


        public AlarmPlayer(Context c) {
            context = c;
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        }

        private void vibrate() {

            if (!silent)
                vibrator.vibrate(vibrationPattern, -1);
        }

        /**
         * true gives full volume and false half; queueRunner always passes true.
         */
        public void play(boolean volumnePref) {
            float leftVolume = 1.0f;
            float rightVolume = 1.0f;

            Log.v("Alarm Receiver", "Play mMediaPlayer =" + mediaPlayer);
            // A previous player is released before being replaced, so a second play() does not
            // leave the first one holding its resources.
            if (mediaPlayer != null)
                mediaPlayer.release();

            mediaPlayer = MediaPlayer.create(context, RawIds.alarm_sound);

            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        if (playCount < maxRepeats) {
                            playCount++;
                            mediaPlayer.start();
                        } else {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                });
                if (volumnePref) {
                    leftVolume = 1.0f;
                    rightVolume = 1.0f;
                } else {
                    leftVolume = 0.5f;
                    rightVolume = 0.5f;
                }
                mediaPlayer.setVolume(leftVolume, rightVolume);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        playCount = 0;
                        mediaPlayer.start();
                        Log.v("Alarm Receiver", "onPrepared " + mediaPlayer);
                    }
                });
                try {
                    Log.v("Alarm Receiver", "preparing media player" + mediaPlayer);
                    playCount = 0; // every play() gets its full set of repeats
                    mediaPlayer.start(); // MediaPlayer.create has already prepared it
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * alarmTime holds the card id from the broadcast, which is used as the key for getCard and the
     * "card_id" extra.
     */
    private class ScheduledAlarm {
        long alarmTime;
        int notificationId;
    }

    /**
     * Static FIFO shared by every receiver instance, drained by a single queueRunner chain.
     */
    private static ArrayList pendingAlarms = new ArrayList<ScheduledAlarm>();
    private NotificationManager notificationManager = null;
    private Context context = null;
    private Notification notification;
    /**
     * Bound to the looper of the thread that constructs the receiver; the runner's delayed posts
     * run there.
     */
    private Handler handler = new Handler();
    private static boolean processing = false;
    private AlarmPlayer player = null;

    // Shows one queued alarm at a time, 1.5 s apart
    Runnable queueRunner = new Runnable() {
        public void run() {
            if (pendingAlarms.size() > 0) {
                ScheduledAlarm scheduledAlarm = (ScheduledAlarm) pendingAlarms.get(0);

                // When the data source, the card or its thumbnail is missing, showNotification
                // returns 0 and the entry is still removed, with nothing shown or played.
                if (showNotification(scheduledAlarm) != 0) {
                    player.play(true);
                        player.vibrate();
                    // A separate id per entry lets several reminders stay visible together.
                    notificationManager.notify(scheduledAlarm.notificationId, notification);
                }
                pendingAlarms.remove(0);
                // Static, so no receiver instance's enqueueAlarm posts a second runner while this
                // chain is draining the queue.
                processing = true;
                handler.postAtTime(this, SystemClock.uptimeMillis() + 1500);
            } else {
                processing = false;
            }
        }
    };


    /**
     * The first alarm is shown about 500 ms after enqueueing, and later ones follow at 1.5 s
     * intervals.
     */
    private void enqueueAlarm(long alarmTime) {
        ScheduledAlarm scheduledAlarm = new ScheduledAlarm();
        scheduledAlarm.alarmTime = alarmTime;
        scheduledAlarm.notificationId = ++nextNotificationId;
        pendingAlarms.add(scheduledAlarm);
        if (!processing) {
            handler.postAtTime(queueRunner, SystemClock.uptimeMillis() + 500);
        }
    }

    /**
     * Returns 1 after filling the shared notification field, 0 otherwise; queueRunner posts that
     * field right away, before another call can overwrite it.
     */
    private int showNotification(ScheduledAlarm scheduledAlarm) {

        Intent intent = new Intent(context, BradeTraSliderActivity.class);

        intent.putExtra("card_notification_id", scheduledAlarm.notificationId);
        intent.putExtra("card_id",scheduledAlarm.alarmTime );
        intent.putExtra("opened_from", 3);
        Log.v("Alarm Service", "EXTRA_CARD_ID " + scheduledAlarm.alarmTime);
        CardDataSource cardDataSource = TheApp.getCardDataSource();
        if (cardDataSource == null) return 0;
        CardData card = cardDataSource.getCard(scheduledAlarm.alarmTime);
        if (card == null) return 0;

        notification = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(DrawableIds.notification_icon).setTicker(card.title).setWhen(System.currentTimeMillis()).build();

        RemoteViews contentView = new RemoteViews(context.getPackageName(), LayoutIds.card_notification);
        contentView.setTextViewText(ViewIds.notification_title, card.title);
        contentView.setTextViewText(ViewIds.notification_message, card.message);

        Calendar c_s = Calendar.getInstance();
        c_s.setTimeInMillis(card.schedule);
        String dt = MonthNames.formatDate(c_s);
        contentView.setTextViewText(ViewIds.notification_time, dt);
        // A card without a thumbnail gets no notification.
        byte[] img = card.thumbnail;
        if (img == null)
            return 0;
        Bitmap b = BitmapFactory.decodeByteArray(img, 0, img.length);
        // Enlarges by 1.5, so for example a 100x80 thumbnail becomes 150x120.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * 1.5), (int) (b.getHeight() * 1.5), true);

        contentView.setImageViewBitmap(ViewIds.notification_image, scaledBitmap);

        notification.contentView = contentView;

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent be used once, and the per-notification request code stops
        // one reminder's intent from replacing another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, scheduledAlarm.notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        notification.contentIntent = pendingIntent;
        // Marks the notification as an ongoing event, so the user cannot swipe it away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        notification.contentView.setOnClickPendingIntent(0, pendingIntent);

        return 1;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        long scheduledCardID = -1;

        context = c;
        if (notificationManager == null)
            notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android O; creating one that already exists with the same
        // values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, c.getString(StringIds.reminder_channel), NotificationManager.IMPORTANCE_LOW));
        // Each broadcast gets a new player; the runner chain uses the player of the instance that
        // posted it.
        player = new AlarmPlayer(context);
        if (intent.hasExtra("scheduled card id")) {
            scheduledCardID = intent.getLongExtra("scheduled card id", -1);
            Log.v("Easy Greetings", "Alarm Received SCHEDULED_CARD_ID " + scheduledCardID);
            // Ids that are missing or negative are ignored.
            if (scheduledCardID >= 0)
                enqueueAlarm(scheduledCardID);
        }
        return;
    }
}
