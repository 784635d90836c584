package com.BrireVia;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import c.b.a.a.l1;
import c.b.a.a.m2.f;
import c.b.a.a.v1;
import c.b.a.a.z0;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.brirevia.R;

public final class PlayerNotificationService extends Service {
   private v1 mPlayer;
   private PlayerNotificationManager playerNotificationManager;
   private f trackSelector;
   private int notificationId = 123;
   private String channelId = "channelId";
   private String UrlLink = "";
   /**
    * Bound clients reach the player and the service through this binder.
    */
   private final LocalBinder binder = new LocalBinder();

   public final class LocalBinder extends Binder {
      public final v1 getPlayer() {
         return PlayerNotificationService.this.getPlayer(PlayerNotificationService.this);
      }

      public final PlayerNotificationService getService() {
         return PlayerNotificationService.this;
      }
   }

   final public static v1 getPlayer(PlayerNotificationService service) {
      return service.mPlayer;
   }

   private final void startPlayback() {
      z0 mediaItem = z0.b(Uri.parse(this.UrlLink));
      this.mPlayer.j0(mediaItem);
      this.mPlayer.j(true);
      this.mPlayer.f();
      this.mPlayer.n(new l1.a_2() {
         public void Z(boolean isPlaying) {
            if (!isPlaying) {
               // Passing false leaves the notification visible while paused, so playback can be
               // resumed from it.
               stopForeground(false);
            }

         }
      });
      // Keeps the outer service in a variable for the listener to send its broadcast from.
      PlayerNotificationService service = this;
      PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
         public Bitmap a(l1 player, PlayerNotificationManager.BitmapCallback callback) {
            return null;
         }

         public PendingIntent b(l1 player) {
            Intent intent = new Intent(PlayerNotificationService.this, StarterActivity.class);
            return PendingIntent.getActivity(PlayerNotificationService.this, 0, intent, 134217728);
         }

         public String d(l1 player) {
            return "24X7 Sufi Channel";
         }

         public String c(l1 player) {
            return "Sample Channel";
         }
      };
      PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
         public void a(int notificationId, boolean dismissedByUser) {
            PlayerNotificationManager.NotificationListener.super.a(notificationId, dismissedByUser);
            // Notification dismissed: stop the service and tell the activity to close.
            stopSelf();
            service.sendBroadcast(new Intent("closeActivity"));
         }

         public void b(int notificationId, Notification notification, boolean ongoing) {
            // Each time the notification is posted, the service is kept in the foreground with
            // that notification.
            startForeground(notificationId, notification);
         }
      };
      PlayerNotificationManager notificationManager = PlayerNotificationManager.m(this, this.channelId, R.string.channel_name, R.string.channel_desc, this.notificationId, mediaDescriptionAdapter, notificationListener);
      this.playerNotificationManager = notificationManager;
      notificationManager.w(this.mPlayer);
      this.playerNotificationManager.z(true);
      this.playerNotificationManager.u(0L);
      this.playerNotificationManager.x(0L);
      this.playerNotificationManager.y(R.drawable.image);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Playback starts only on bind. A bind without the "Url" extra yields null here. The system
      // usually calls onBind once for a given intent, so later binds reuse the binder without
      // restarting playback.
      this.UrlLink = intent.getStringExtra("Url");
      this.startPlayback();
      return this.binder;
   }

   public void onCreate() {
      super.onCreate();
      // The player is built here, before any onBind, so startPlayback always finds mPlayer set.
      this.trackSelector = new f(this);
      v1.b_2 builder = new v1.b_2(this);
      builder.x(this.trackSelector);
      this.mPlayer = builder.w();
      f.e parametersBuilder = this.trackSelector.l();
      parametersBuilder.g(0);
      this.trackSelector.K(parametersBuilder);
   }

   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
      // Removing the app's task stops the service and, with it, playback.
      this.stopSelf();
   }

   public boolean onUnbind(Intent intent) {
      return super.onUnbind(intent);
   }
}
