/*
 * Runs the app under Robolectric as a user would and prints what appears on screen. main passes
 * its arguments into the sandboxed test through the start.args property and runs that test with
 * JUnitCore. start serves the folder with StreamServer. For each feed it stores the feed's
 * address, launches StarterActivity, and advances the main looper until either the player plays or
 * another screen has been started, then follows the live or the YouTube path. Host holds the steps
 * shared with the tests: it reads private fields by reflection and polls through runUntil, whose
 * ten-second limit bounds every wait.
 */
package com.BrireVia

import android.app.Application
import android.app.Notification
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import com.google.android.exoplayer2.Player

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.nio.file.Paths
import java.time.Duration
import kotlin.system.exitProcess

import stubs.StreamServer

/**
 * The host's part, shared by the start and the tests: Robolectric stands for the phone.
 */
object Host {
	/**
	 * Read anew on each use, because Robolectric gives each test its own Application.
	 */
	val app: Application get() = RuntimeEnvironment.getApplication()

	/** Runs the main looper until done() holds, for at most ten seconds; answers done(). */
	fun runUntil(done: () -> Boolean): Boolean {
		// 10_000_000_000 ns is the ten-second deadline, measured in wall time and not in looper
		// time.
		val end = System.nanoTime() + 10_000_000_000L
		while (!done() && System.nanoTime() < end) {
			// In Robolectric's paused looper the clock moves only when told: this advances it 10
			// ms and runs what falls due, while the sleep gives real background threads, such as
			// network fetches and media loading, time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
			Thread.sleep(5)
		}
		// Checked once more after the loop, so a timeout answers false unless the condition came
		// true on the last step.
		return done()
	}

	fun television() {
		// Must run before a screen is built, because screens and YouTubePlayerView.Player.g read
		// the mode type when they start.
		shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
			.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
	}

	/** Points the app at the feed and sends the launcher intent, as the launcher would. */
	fun launch(feedUrl: String): ActivityController<StarterActivity> {
		// commit writes synchronously, so the activity that setup creates on the next line already
		// finds json_url.
		app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("json_url", feedUrl).commit()
		val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
		// setup drives the activity through create, start, postCreate, resume and visible, as a
		// real launch does.
		return Robolectric.buildActivity(StarterActivity::class.java, intent).setup()
	}

	/** Whether the player plays, or has played its media to the end (a short file ends at once here). */
	fun playing(player: Player?) = player != null && (player.isPlaying || player.playbackState == Player.STATE_ENDED)

	/** The address of the media that the player has. */
	fun uri(player: Player?) = player?.currentMediaItem?.localConfiguration?.uri?.toString()

	/** The user leaves the screen; answers the service that it bound once its notification is up, if any. */
	fun leave(screen: ActivityController<StarterActivity>): PlayerNotificationService? {
		// Pause then stop, as when the user leaves the screen for another app.
		val activity = screen.pause().stop().get()
		// let(::notification) gives null until a service is bound and has posted its foreground
		// notification, so the wait ends on that or on the screen finishing itself.
		runUntil { activity.isFinishing || boundService(activity)?.let(::notification) != null }
		// Null when the screen finished without binding a service.
		return boundService(activity)
	}

	/** The media session that the screen publishes. */
	fun session(activity: StarterActivity) = field(activity, StarterActivity::class.java, "mediaSession") as MediaSessionCompat

	/** A field of the session as the app set it, which Robolectric's framework controller does not hand on. */
	fun sessionField(activity: StarterActivity, name: String): Any? {
		// The session keeps its state in a private implementation object; the !! fails loudly if
		// it is absent.
		val impl = field(session(activity), MediaSessionCompat::class.java, "mImpl")!!
		// The nested class is looked up by its binary name with $, and the fields such as
		// mMetadata and mCallback are read from it.
		return field(impl, Class.forName(MediaSessionCompat::class.java.name + "\$MediaSessionImplApi21"), name)
	}

	/**
	 * getDeclaredField sees only fields declared on that exact class, not inherited ones, which is
	 * why the declaring type is passed in; isAccessible lifts the private modifier.
	 */
	private fun field(owner: Any, type: Class<*>, name: String) =
		type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

	/** The service that the screen bound (Robolectric binds the real one: robolectric.bindRealServices). */
	fun boundService(activity: StarterActivity) =
		field(activity, StarterActivity::class.java, "playerService") as PlayerNotificationService?

	fun notification(service: PlayerNotificationService): Notification? = shadowOf(service).lastForegroundNotification
}

/**
 * The start: serves a folder with the stream stand-in and runs the app on each feed in it, as a
 * user would, printing what the user sees. Arguments: folder, port, feeds (comma-separated),
 * "true" for a television.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
	companion object {
		/**
		 * Makes main a static method of StartExample, so the JVM can start it as a program entry
		 * point.
		 */
		@JvmStatic
		fun main(args: Array<String>) {
			// The test runs in Robolectric's sandbox, which has classes of its own: hand on the
			// arguments through the JVM.
			System.setProperty("start.args", args.joinToString("\n"))
			// runClasses honours @RunWith, so start runs inside Robolectric's sandbox and not in
			// this JVM's plain classes.
			val result = JUnitCore.runClasses(StartExample::class.java)
			result.failures.forEach { println(it.trace) }
			// Exit code 0 only when every test passed, otherwise 1.
			exitProcess(if (result.wasSuccessful()) 0 else 1)
		}
	}

	@Test
	fun start() {
		// Undoes the join in main, so args is, for example, ["feeds", "8080", "a.json,b.json",
		// "false"]; fewer than four arguments throw here.
		val args = System.getProperty("start.args").split("\n")
		// Set before any launch, so every screen of the run sees a television.
		if (args[3] == "true") Host.television()
		// use stops the server after the last feed, even when a step throws.
		StreamServer(Paths.get(args[0]), args[1].toInt()).use { server ->
			for (feed in args[2].split(",")) {
				println("== launcher intent, feed ${server.url(feed)}")
				val screen = Host.launch(server.url(feed))
				val activity = screen.get()
				// peekNextStartedActivity leaves the started intent in place, so the next line can
				// still take it.
				Host.runUntil { Host.playing(activity.playerView.player) || shadowOf(Host.app).peekNextStartedActivity() != null }
				// Taking the intent clears it, so the next feed's wait starts without it.
				val next = shadowOf(Host.app).nextStartedActivity
				// No started screen means StarterActivity kept the stream itself.
				if (next == null) liveStream(screen) else youTube(next)
			}
		}
	}

	private fun liveStream(screen: ActivityController<StarterActivity>) {
		val activity = screen.get()
		// The !! throws when the wait above timed out before a player was set.
		val player = activity.playerView.player!!
		// The numbers are ExoPlayer's Player.STATE_READY and STATE_ENDED.
		println("in front: StarterActivity, playing ${Host.uri(player)}, " +
			"state ${player.playbackState} (3 ready, 4 ended), isPlaying ${player.isPlaying}")
		// The cast throws if the session has no metadata set.
		val metadata = Host.sessionField(activity, "mMetadata") as MediaMetadataCompat
		println("media session: title '${metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}', " +
			"artist '${metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)}'")
		// The user leaves the screen, which binds the service (Robolectric creates and binds the real one).
		val service = Host.leave(screen) ?: return println("the screen closed: ${activity.isFinishing}")
		// The !! throws if leave timed out before the service posted its notification.
		val notification = Host.notification(service)!!
		println("notification: title '${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}', " +
			"text '${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}', " +
			"actions ${notification.actions.map { it.title }}")
		// The user dismisses the notification.
		notification.deleteIntent.send()
		// Sending the delete intent only queues work; the looper must run before the screen can
		// finish.
		Host.runUntil { activity.isFinishing }
		println("screen finished: ${activity.isFinishing}")
	}

	private fun youTube(intent: Intent) {
		// Built from the very intent that the launcher's screen started, so it sees the same
		// extras.
		val activity = Robolectric.buildActivity(YouTubeVideoActivity::class.java, intent).setup().get()
		// Null when initialization failed; YouTubePlayerView fails on an empty key.
		val youTube = activity.youTubePlayerView.player
		println("in front: YouTubeVideoActivity, loaded video '${youTube?.videoId}' with key '${youTube?.key}'")
		// Only on a television does the YouTube screen start another screen; otherwise the path
		// ends here.
		val next = shadowOf(activity).nextStartedActivity ?: return
		val tv = Robolectric.buildActivity(TvActivity::class.java, next).setup().get()
		val player = tv.playerView.player!!
		// The wait's result is not checked, so a timeout still prints the player's state.
		Host.runUntil { Host.playing(player) }
		println("in front: TvActivity, playing ${Host.uri(player)}, isPlaying ${player.isPlaying}")
	}
}
