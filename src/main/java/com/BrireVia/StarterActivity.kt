/*
 * Plays a video stream in a full-screen player tied to a media session, and passes playback to
 * picture-in-picture or a notification service when the user leaves. onCreate picks the source: an
 * intent whose string form contains act fetches a JSON feed, and any other intent plays the link
 * saved by an earlier fetch. The feed either plays its first link or, when that link is empty,
 * forwards all three entries to YouTubeVideoActivity. setupMediaSession runs each time a player is
 * attached and replaces any earlier session. The flags released, serviceBound and noisyRegistered
 * carry state between lifecycle callbacks, so teardown and rebuilding happen only for what was set
 * up.
 */
package com.BrireVia

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ServiceCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import com.google.android.exoplayer2.ui.PlayerView
import com.brirevia.R

import org.json.JSONException

class StarterActivity : AppCompatActivity() {
	/**
	 * Set by detectTelevision from the UI mode. When true, onStop deactivates the session and
	 * finishes instead of handing links[0] to the service, and setupMediaSession publishes an
	 * explicit playback state.
	 */
	private var isTelevision = false

	// this is for picture in picture
	private var inPictureInPicture = true
	/**
	 * Set in onPictureInPictureModeChanged to the negation of the new mode. onResume stops the
	 * notification service only while this is false, and otherwise turns the controller back on.
	 */
	private var notInPictureInPicture = false
	lateinit var playerView: PlayerView
	private lateinit var player: SimpleExoPlayer
	private lateinit var mediaSession: MediaSessionCompat
	private lateinit var playerService: PlayerNotificationService
	/**
	 * True only between onServiceConnected and onServiceDisconnected; while true, player is the
	 * instance taken from the binder rather than one built here.
	 */
	private var serviceBound = false
	var preferences: SharedPreferences? = null

	private val jsonUrl = "https://stream.example/ytube.json"
	private lateinit var jsonObjectRequest: JsonObjectRequest
	/**
	 * Parallel arrays indexed by feed position: slot i of titles, links and keys is filled from
	 * the i-th object of the service array, and only three slots exist.
	 */
	var titles = arrayOf("", "Lantern Media Video", "")
	var links = arrayOf("", "", "")
	var keys = arrayOf("", "", "")
	/**
	 * Set by releasePlayer; once true, onPictureInPictureModeChanged no longer rebuilds the
	 * session or prepares the player.
	 */
	private var released = false
	private val noisyFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
	/** Whether noisyReceiver is registered, so that a pause before any play unregisters nothing. */
	private var noisyRegistered = false
	/**
	 * Pauses the player when audio output is about to become noisy, such as headphones being
	 * unplugged. It is registered in the session's onPlay and unregistered in onPause.
	 */
	private val noisyReceiver =
		object: BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
					player.pause()
				}
			}
		}

	/**
	 * Finishes this activity when a broadcast with the action closeActivity arrives; registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private val closeReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			finish()
		}
	}

	private fun detectTelevision() {
		val uiMode = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
		isTelevision = uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
	}

	@SuppressLint("WrongConstant")
	private fun setupMediaSession() {
		// Releasing the old session first lets this method run repeatedly, from onCreate, onStart
		// and picture-in-picture changes, without leaving earlier sessions active.
		if (::mediaSession.isInitialized) mediaSession.release()
		mediaSession = MediaSessionCompat(this, packageName)
		// The connector links the session's transport controls to the player and publishes
		// metadata from the provider, whose bitmap is decoded from the image drawable anew on each
		// call.
		with(MediaSessionConnector(mediaSession)) {
			setPlayer(player)
			setMediaMetadataProvider(ArtworkMetadataProvider(BitmapFactory.decodeResource(resources, R.drawable.image)))
		}
		// On a television the session also gets an explicit playback state, which keeps the state
		// the controller currently reports and pairs it with the player's position and a speed of
		// 1.0.
		if(isTelevision) {
	val controller = mediaSession.controller
			val playbackState = controller.playbackState

		 val playbackStateBuilder = PlaybackStateCompat.Builder()
			playbackStateBuilder.setActions(getPlaybackActions())
			//get player current position
			playbackStateBuilder.setState(
				playbackState.state,
				player.currentPosition,
				1.0F
			)
			mediaSession.setPlaybackState(playbackStateBuilder.build())
		}

		// The callback's play and pause only track the noisy receiver; pausing and playing from
		// media keys happens in onMediaButtonEvent.
		mediaSession.setCallback(object : MediaSessionCompat.Callback() {
			override fun onPause() {
				if (!noisyRegistered) return
				unregisterReceiver(noisyReceiver)
				noisyRegistered = false
			}

			override fun onStop() {
				player.stop()
			}

			override fun onPlay() {
				registerReceiver(noisyReceiver, noisyFilter)
				noisyRegistered = true
			}

			// Pause, home and play keys act on the player directly and then still pass to the
			// superclass. Any other key returns false at once, reporting the event as not handled.
			override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
				val event =
					mediaButtonEvent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
				when (event.keyCode) {
					KeyEvent.KEYCODE_MEDIA_PAUSE -> {
						player.pause()
					}
					KeyEvent.KEYCODE_MEDIA_STOP -> {

					}
					// Home is treated like play, and the player is prepared again first so that a
					// stopped player can restart.
					KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MEDIA_PLAY -> {
						player.prepare()
						player.play()
					}
					else -> return false //all anknown keys return false.
				}
				return super.onMediaButtonEvent(mediaButtonEvent)
			}
		})

		// The attributes mark the audio as media music, and passing true to setAudioAttributes
		// lets the player handle audio focus itself.
		with(AudioAttributes.Builder()) {
			setUsage(C.USAGE_MEDIA)
			setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
			build()
		}.also { audioAttributes -> player.setAudioAttributes(audioAttributes, true)
		}

		// The session is activated only after the connector, callback and audio attributes are in
		// place.
		mediaSession.isActive = true
	}

	// 879 is the set of playback actions the session supports
	private fun getPlaybackActions(): Long {
		return 879L
	}

	/**
	 * Builds a new player for links[0] and attaches it to the view and the session. playWhenReady
	 * is set before prepare, so playback starts as soon as enough is buffered.
	 */
	private fun initializePlayer() {
		detectTelevision()
		player = SimpleExoPlayer.Builder(this)
			.build()
		playerView.player = player
		val mediaItem  = MediaItem.fromUri(links[0])
		player.setMediaItem(mediaItem)
		player.playWhenReady = true
		setupMediaSession()
		player.prepare()
	}

	private fun releasePlayer() {
		// The flag is set before the guard, so later picture-in-picture callbacks skip player work
		// even when no player was made.
		released = true
		// The YouTube path, or a stop before the feed answers, never creates the player.
		if (!::player.isInitialized) return
		player.release()
	}

	/**
	 * The feed address comes from the json_url preference, falling back to jsonUrl when that
	 * preference is absent.
	 */
	private fun fetchVideoList() {
		val queue = Volley.newRequestQueue(applicationContext)
		jsonObjectRequest = JsonObjectRequest(Request.Method.GET, getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("json_url", jsonUrl), null,
			Response.Listener { response ->
				queue.stop()
				// The queue is stopped on both the response and the error path, since each call to
				// this method creates its own queue.
				try {
					val jsonArray = response.getJSONArray("service")
					// A missing title throws JSONException, which the catch below handles, so
					// neither branch after the loop runs.
					for (i in 0 until jsonArray.length()) {
						val service = jsonArray.getJSONObject(i)

						titles[i] = service.getString("title")
						// isNull is true both for an absent key and for a JSON null, and either
						// case stores an empty string.
						if (service.isNull("link")) {
							links[i] = ""
						} else {
							links[i] = service.getString("link")
						}
						if (service.isNull("key")) {
							keys[i] = ""
						} else {
							keys[i] = service.getString("key")
						}

					}
// set url to shared prefs
					if (links[0] != "") {
						// Saving links[0] as url_link lets a later launch without act in the
						// intent play it straight from preferences in onCreate.
						preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE)
						preferences!!.edit().putString("url_link", links[0]).apply()

						initializePlayer()
					} else {
						// When the first link is empty, no player is built here; instead all three
						// entries are sent as extras with fixed names.
						val i = Intent(
							applicationContext,
							YouTubeVideoActivity::class.java
						)
						i.putExtra("firstName", titles[0])
						i.putExtra("firstLink", links[0])
						i.putExtra("firstKey", keys[0])
						i.putExtra("secondName", titles[1])
						i.putExtra("secondLink", links[1])
						i.putExtra("secondKey", keys[1])
						i.putExtra("thirdName", titles[2])
						i.putExtra("thirdLink", links[2])
						i.putExtra("thirdKey", keys[2])

						startActivity(i)
					}
				} catch (e: JSONException) {
					e.printStackTrace()
				}
			},
			Response.ErrorListener {
				queue.stop()
				// Each error starts a fresh request with a new queue, and there is no delay
				// between attempts.
				fetchVideoList()
			}
		)
		queue.add(jsonObjectRequest)
	}
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private val serviceConnection = object : ServiceConnection {
		override fun onServiceConnected(className: ComponentName, service: IBinder?) {
			// We've bound to the service, cast the IBinder and get the service instance
			val binder = service as PlayerNotificationService.LocalBinder
			playerService = binder.getService()
			player = binder.player

			serviceBound = true
		}

		override fun onServiceDisconnected(name: ComponentName) {
			serviceBound = false
		}
	}

	/**
	 * Runs 30 ms after a picture-in-picture request. If the mode was not actually entered,
	 * inPictureInPicture becomes false, so the onBackPressed that follows takes the normal back
	 * action.
	 */
	fun checkPictureInPicture() {
		inPictureInPicture = isInPictureInPictureMode
		if (!isInPictureInPictureMode) {
			onBackPressed()
		}
	}

	/**
	 * Back enters picture-in-picture on N and later when the device has the feature and no earlier
	 * check has cleared inPictureInPicture; otherwise it behaves as usual.
	 */
	override fun onBackPressed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			&& packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
			&& inPictureInPicture
		) {
			enterPictureInPicture()
		} else {
			super.onBackPressed()
		}
	}

	fun enterPictureInPicture() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
			packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
		) {
			// Controls are hidden for the small window, and onResume shows them again once
			// notInPictureInPicture is true.
			playerView.useController = false
			// Oreo and later enter with a params object, while N to N_MR1 use the deprecated form
			// that takes no arguments.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				enterPictureInPictureMode(PictureInPictureParams.Builder().build())
			} else {
				@Suppress("DEPRECATION")
				enterPictureInPictureMode()
			}
			Handler().postDelayed(object : Runnable {
				override fun run() {
					checkPictureInPicture()
				}
			}, 30)
		}
	}

	override fun onPictureInPictureModeChanged(
		isInPictureInPictureMode: Boolean,
		newConfig: Configuration?
	) {
		// Each mode change rebuilds the session and prepares the player again, unless
		// releasePlayer has already run.
		playerView.useController = false
		if (!released) {
			setupMediaSession()
			player.prepare()
			// notInPictureInPicture is updated only when a configuration is supplied.
			newConfig?.let {
				notInPictureInPicture = !isInPictureInPictureMode
			}
		}
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
	}

	/**
	 * Leaving through Home or a similar user action also enters picture-in-picture.
	 */
	override fun onUserLeaveHint() {
		super.onUserLeaveHint()
		enterPictureInPicture()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Registered first, so a closeActivity broadcast can finish the activity even while the
		// feed is still loading.
		registerReceiver(closeReceiver, IntentFilter("closeActivity"))
		setContentView(R.layout.activity_video)
		playerView = findViewById(R.id.playerView)
		val intent = intent
		val data = intent.toString()
		val url = data.contains("act")
		if (url) {
			Toast.makeText(applicationContext, "act: ", Toast.LENGTH_LONG).show()
			fetchVideoList()
		} else {
           Toast.makeText(applicationContext, "act else", Toast.LENGTH_LONG).show()
			// An absent url_link gives an empty string, so the media item is then built from an
			// empty URI.
			links[0] = getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("url_link", "")!!
			detectTelevision()
			player = SimpleExoPlayer.Builder(this).build()
			playerView.player = player
			playerView.showController()
			val mediaItem = MediaItem.fromUri(Uri.parse(links[0]))
			player.setMediaItem(mediaItem)
			player.playWhenReady = true
			setupMediaSession()
			player.prepare()
			// Unlike initializePlayer, this path also shows the controller and calls play
			// explicitly.
			player.play()
		}
	}

	override fun onStart() {
		super.onStart()
		// Only a start with a bound service reuses the binder's player: it reloads links[0] and
		// rebuilds the session around it.
		if (serviceBound) {
			playerView.player = player
			val mediaItem =
				MediaItem.fromUri(links[0])
			player.setMediaItem(mediaItem)
			player.playWhenReady = true
			setupMediaSession()
			player.prepare()
		}
	}

	override fun onStop() {
		super.onStop()
		// Without a bound service the activity's own player is released here; with a bound service
		// the player is left in place.
		if (!serviceBound) { releasePlayer() }
		val intent: Intent
		// Devices without picture-in-picture, and devices with it that are not televisions, both
		// pass links[0] to PlayerNotificationService. The service is bound with auto-create on
		// Oreo and later and started plainly before that. A television instead drops its session
		// and finishes.
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			intent = Intent(this, PlayerNotificationService::class.java)
			intent.putExtra("Url", links[0])

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
			} else { startService(intent) }

		} else if (isTelevision) {
			mediaSession.isActive = false
			mediaSession.release()
			finish()
		} else {
			intent = Intent(this, PlayerNotificationService::class.java)
			intent.putExtra("Url", links[0])
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
			}else { startService(intent) }

		}
	}

	override fun onResume() {
		@Suppress("DEPRECATION")
		setVolumeControlStream(AudioManager.STREAM_MUSIC)
		super.onResume()
		// While notInPictureInPicture is false the notification service is stopped on resume. Once
		// a mode change has set it to true, the controller is enabled instead.
		if (!notInPictureInPicture) {
			val intent: Intent = Intent(this, PlayerNotificationService::class.java)
			stopService(intent)
		} else {
			playerView.useController = true
		}
	}

	override fun onDestroy() {
(super.onDestroy())
		// Teardown goes in order: receiver, service stop and unbind, session, then player. Each
		// step after the receiver is guarded by the flag or initialization check showing it was
		// set up.
		unregisterReceiver(closeReceiver)
		val intent: Intent = Intent(this, PlayerNotificationService::class.java)
		stopService(intent)
		if (serviceBound) {
			unbindService(serviceConnection)
			// Detaching leaves any notification posted by the service in place instead of removing
			// it.
			ServiceCompat.stopForeground(playerService, ServiceCompat.STOP_FOREGROUND_DETACH)
		}
		if (::mediaSession.isInitialized) {
			mediaSession.isActive = false
			mediaSession.release()
		}
		releasePlayer()
		finish()
	}
}
