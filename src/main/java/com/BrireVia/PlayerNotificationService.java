/*
 * Plays a stream URL in an Android service and keeps a media notification for it. onCreate builds
 * one SimpleExoPlayer with a track selector. onBind or onStartCommand stores the intent's "Url"
 * extra and calls startPlayback, which loads that URL and attaches a PlayerNotificationManager to
 * the player. The notification listener ties the service's lifetime to the notification: posting
 * it makes the service foreground, and cancelling it ends the service. Clients in the same process
 * reach the player and the service through LocalBinder.
 */
package com.BrireVia;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.brirevia.R;

public final class PlayerNotificationService extends Service {
   /**
    * The one player, built in onCreate and released in onDestroy; each startPlayback call reuses
    * it for the new URL.
    */
   private SimpleExoPlayer mPlayer;
   private PlayerNotificationManager playerNotificationManager;
   private DefaultTrackSelector trackSelector;
   /**
    * Passed with channelId to the notification manager's builder, so the posted notification and
    * its channel use these values.
    */
   private int notificationId = 123;
   private String channelId = "channelId";
   /**
    * Written from the intent's "Url" extra just before startPlayback reads it; it stays empty
    * until the first bind or start.
    */
   private String UrlLink = "";
   private final LocalBinder binder = new LocalBinder();

   /**
    * Returned from onBind; a client in the same process casts the IBinder to this type to reach
    * the player or the service directly.
    */
   public final class LocalBinder extends Binder {
      public final SimpleExoPlayer getPlayer() {
         return PlayerNotificationService.this.getPlayer(PlayerNotificationService.this);
      }

      public final PlayerNotificationService getService() {
         return PlayerNotificationService.this;
      }
   }

   /**
    * Reads the private player field of the given service; LocalBinder.getPlayer passes the
    * enclosing instance.
    */
   final public static SimpleExoPlayer getPlayer(PlayerNotificationService service) {
      return service.mPlayer;
   }

   /**
    * The media item is set and play-when-ready is turned on before prepare starts loading, so
    * playback begins as soon as enough is buffered; only then is the notification manager built
    * and bound to the player.
    */
   private final void startPlayback() {
      MediaItem mediaItem = MediaItem.fromUri(Uri.parse(this.UrlLink));
      this.mPlayer.setMediaItem(mediaItem);
      this.mPlayer.setPlayWhenReady(true);
      this.mPlayer.prepare();
      this.mPlayer.addListener(new Player.Listener() {
         public void onIsPlayingChanged(boolean isPlaying) {
            // stopForeground(false) keeps the notification on screen but drops foreground status
            // while nothing plays, so the system may stop the service while it is idle.
            if (!isPlaying) {
               stopForeground(false);
            }

         }
      });
      // Captures the outer service so the anonymous listener below can call sendBroadcast on it.
      PlayerNotificationService service = this;
      PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
         // No large icon is shown: this returns null and never uses the callback.
         public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            return null;
         }

         public PendingIntent createCurrentContentIntent(Player player) {
            // Tapping the notification opens StarterActivity.
            Intent intent = new Intent(PlayerNotificationService.this, StarterActivity.class);
            return PendingIntent.getActivity(PlayerNotificationService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         }

         public String getCurrentContentTitle(Player player) {
            return "24X7 Sufi Channel";
         }

         public String getCurrentContentText(Player player) {
            return "Sample Channel";
         }
      };
      PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
         public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            PlayerNotificationManager.NotificationListener.super.onNotificationCancelled(notificationId, dismissedByUser);
            // Notification dismissed: stop the service and tell the activity to close.
            stopSelf();
            service.sendBroadcast(new Intent("closeActivity"));
         }

         public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // Each time the notification is posted or updated, the service is promoted to
            // foreground with it.
            startForeground(notificationId, notification);
         }
      };
      // The channel name and description resources let the manager create the notification channel
      // under channelId.
      PlayerNotificationManager notificationManager = new PlayerNotificationManager.Builder(this, this.notificationId, this.channelId, mediaDescriptionAdapter).setChannelNameResourceId(R.string.channel_name).setChannelDescriptionResourceId(R.string.channel_desc).setNotificationListener(notificationListener).build();
      this.playerNotificationManager = notificationManager;
      // Once the player is attached, the manager posts and updates the notification from the
      // player's state, and that is what calls onNotificationPosted.
      notificationManager.setPlayer(this.mPlayer);
      // The notification shows a stop button but no fast-forward or rewind buttons.
      this.playerNotificationManager.setUseStopAction(true);
      this.playerNotificationManager.setUseFastForwardAction(false);
      this.playerNotificationManager.setUseRewindAction(false);
      this.playerNotificationManager.setSmallIcon(R.drawable.image);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Playback starts on bind. A bind without the "Url" extra yields null here. The system
      // usually calls onBind once for a given intent, so later binds reuse the binder without
      // restarting playback.
      this.UrlLink = intent.getStringExtra("Url");
      this.startPlayback();
      return this.binder;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Below API O the screen starts this service instead of binding it, with the same "Url" extra.
      this.UrlLink = intent.getStringExtra("Url");
      this.startPlayback();
      // START_NOT_STICKY means a killed service is not recreated, so playback resumes only when a
      // new intent carries the URL again.
      return START_NOT_STICKY;
   }

   public void onCreate() {
      super.onCreate();
      // The selector is created first because the player builder takes it.
      this.trackSelector = new DefaultTrackSelector(this);
      SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this);
      builder.setTrackSelector(this.trackSelector);
      this.mPlayer = builder.build();
      // Parameters are immutable, so they are copied into a builder, the video bitrate cap is set
      // to zero, and the result is set back; the player already holds this selector, so the cap
      // applies to its track choices.
      DefaultTrackSelector.Parameters.Builder parametersBuilder = this.trackSelector.buildUponParameters();
      parametersBuilder.setMaxVideoBitrate(0);
      this.trackSelector.setParameters(parametersBuilder);
   }

   @Override
   public void onDestroy() {
      // After release the player can no longer be used, so nothing may reach it after the service
      // is destroyed.
      this.mPlayer.release();
      super.onDestroy();
   }

   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
      // Removing the app's task from recents stops the service, which leads to onDestroy and the
      // release of the player.
      this.stopSelf();
   }

   public boolean onUnbind(Intent intent) {
      // The inherited result is false, so onRebind is not called for later binds.
      return super.onUnbind(intent);
   }
}
