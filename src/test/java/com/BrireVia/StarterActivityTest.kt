/*
 * Robolectric tests that start at the launcher. Each test writes its feed into a temporary folder
 * and serves it over loopback with StreamServer, then checks what StarterActivity,
 * YouTubeVideoActivity, TvActivity and PlayerNotificationService do: playback, session metadata,
 * handing playback to the service and back, the notification's intents, media buttons and
 * picture-in-picture. JUnit builds a new instance per test, so folder, server and link never carry
 * over between tests. A feed must be written before the screen fetches it, except in feedErrors,
 * which writes it late on purpose.
 */
package com.BrireVia

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import com.android.volley.NetworkDispatcher
import com.google.android.exoplayer2.Player

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.Duration

import stubs.StreamServer

/** The jobs that start at the launcher, fed by the stream stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class StarterActivityTest {
	@get:Rule val folder = TemporaryFolder()
	/**
	 * lazy because folder.root throws until the rule has created the folder, which happens after
	 * the field initializers run; port 0 lets the system pick a free port.
	 */
	private val server by lazy { StreamServer(folder.root.toPath(), 0) }
	private val link by lazy { server.url("live.wav") }

	/**
	 * Reading server here starts the lazy server even in a test that never used it, and then stops
	 * it.
	 */
	@After fun close() = server.close()

	/** Serves a feed of these entries under this name, beside the live stream's media; answers its address. */
	private fun feed(name: String, vararg entries: String): String {
		// The path is relative to the working directory; REPLACE_EXISTING lets one test call feed
		// twice.
		Files.copy(Paths.get("example/feed/live.wav"), folder.root.toPath().resolve("live.wav"), StandardCopyOption.REPLACE_EXISTING)
		// joinToString separates with ", ", so feed("f.json", "{a}", "{b}") writes {"service":
		// [{a}, {b}]}.
		Files.writeString(folder.root.toPath().resolve(name), """{"service": [${entries.joinToString()}]}""")
		return server.url(name)
	}

	/** Waits until a task, such as Volley's answer, is due on the main looper, without running it. */
	private fun awaitMainLooperTask() {
		val end = System.nanoTime() + 10_000_000_000L
		// The looper is never run here, only watched: isIdle turns false once a task, such as
		// Volley's delivered answer, is due. After ten seconds it returns without error.
		while (shadowOf(Looper.getMainLooper()).isIdle && System.nanoTime() < end) Thread.sleep(5)
	}

	/** Launches on a feed whose first link is the live stream, and waits until it plays. */
	private fun launchLive(): ActivityController<StarterActivity> {
		// The empty key matters only on the YouTube path; this entry's link is the served
		// live.wav.
		val screen = Host.launch(feed("ytube.json", """{"title": "Live", "link": "$link", "key": ""}"""))
		assertTrue(Host.runUntil { Host.playing(screen.get().playerView.player) })
		return screen
	}

	@Test
	fun launcherPlaysTheFeedsFirstLinkWithTheChannelsMetadata() {
		val activity = launchLive().get()
		assertEquals(link, Host.uri(activity.playerView.player))
		// The saved link is what TvActivity and a reopened screen read later.
		assertEquals(link, activity.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("url_link", null))
		val metadata = Host.sessionField(activity, "mMetadata") as MediaMetadataCompat
		assertEquals("Lantern Media Live", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
		assertEquals("24X7 Sufi Channel", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
		assertNotNull(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
	}

	@Test
	fun feedErrors() {
		// An entry without a title: nothing plays and no other screen opens.
		val untitled = Host.launch(feed("ytube.json", """{"link": "$link", "key": ""}""")).get()
		// Without this wait, idle could run before Volley answers, and the null checks below would
		// pass without any answer having been handled.
		awaitMainLooperTask()
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(untitled.playerView.player)
		// This also takes the started intent, if any, so later checks start empty.
		assertNull(shadowOf(Host.app).nextStartedActivity)

		// An HTTP error (no feed yet) is retried, and the retry plays the link.
		val retried = Host.launch(server.url("later.json")).get()
		awaitMainLooperTask()
		// Written only after the first answer is due, so the feed appears only for a later fetch.
		feed("later.json", """{"title": "Live", "link": "$link", "key": ""}""")
		assertTrue(Host.runUntil { Host.playing(retried.playerView.player) })
		// Each answered fetch stops its queue's threads.
		assertTrue(Host.runUntil { Thread.getAllStackTraces().keys.none { it is NetworkDispatcher } })
	}

	/** Feeds an empty first link; answers the intent of the screen that the launcher's screen opens, which covers and stops it. */
	private fun launchYouTubeFeed(): Intent {
		// The first entry's link is JSON null; the other two carry links and keys that the YouTube
		// screen may use.
		val screen = Host.launch(feed("ytube.json", """{"title": "A", "link": null, "key": "k1"}""",
			"""{"title": "B", "link": "v2", "key": "k2"}""", """{"title": "C", "link": "v3", "key": "k3"}"""))
		assertTrue(Host.runUntil { shadowOf(Host.app).peekNextStartedActivity() != null })
		// The started screen would cover the launcher's screen; destroying it here keeps only one
		// screen alive.
		screen.pause().stop().destroy()
		return shadowOf(Host.app).nextStartedActivity
	}

	@Test
	fun nullFirstLinkOpensTheYouTubeScreenWhichLoadsTheSecondLink() {
		val intent = launchYouTubeFeed()
		assertEquals(YouTubeVideoActivity::class.java.name, intent.component!!.className)
		// Builds the keys in order: firstName, firstLink, firstKey, secondName and so on up to
		// thirdKey.
		val extras = listOf("first", "second", "third").flatMap { listOf(it + "Name", it + "Link", it + "Key") }
		// The null link of the first entry arrives as an empty extra.
		assertEquals(listOf("A", "", "k1", "B", "v2", "k2", "C", "v3", "k3"), extras.map { intent.getStringExtra(it) })
		val player = Robolectric.buildActivity(YouTubeVideoActivity::class.java, intent).setup().get().youTubePlayerView.player!!
		assertEquals("k2", player.key)
		assertEquals("v2", player.videoId)
		// Not a television, so the YouTube screen starts nothing further.
		assertNull(shadowOf(Host.app).nextStartedActivity)
	}

	@Test
	fun onATelevisionTheYouTubeScreenOpensTheTvPlayerOnTheSavedStream() {
		// Set before launchYouTubeFeed, so the YouTube screen's player reports a television
		// through g.
		Host.television()
		// This feed has no playable first link to save, so the stream that TvActivity reads is
		// stored beforehand.
		Host.app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("url_link", link).commit()
		val youTube = Robolectric.buildActivity(YouTubeVideoActivity::class.java, launchYouTubeFeed()).setup().get()
		val intent = shadowOf(youTube).nextStartedActivity
		assertEquals(TvActivity::class.java.name, intent.component!!.className)
		val tv = Robolectric.buildActivity(TvActivity::class.java, intent).setup().get()
		// TvActivity has to find the stream saved in url_link above.
		assertTrue(Host.runUntil { Host.playing(tv.playerView.player) })
		assertEquals(link, Host.uri(tv.playerView.player))
	}

	@Test
	fun leavingTheScreenHandsPlaybackToTheServiceAndBack() {
		val screen = launchLive()
		// The !! fails if no service was bound with its notification within ten seconds.
		val service = Host.leave(screen)!!
		val player = PlayerNotificationService.getPlayer(service)
		assertTrue(Host.runUntil { Host.playing(player) })
		assertEquals(link, Host.uri(player))
		val notification = Host.notification(service)!!
		assertEquals("24X7 Sufi Channel", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
		assertEquals("Sample Channel", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
		assertTrue(notification.actions.any { it.title == "Stop" })
		screen.start()
		// When the screen starts again it takes back the service's player instead of building
		// another.
		assertSame(player, screen.get().playerView.player)

		// Below API O the screen starts the service instead; it plays, and releases its player when destroyed.
		val started = Robolectric.buildService(PlayerNotificationService::class.java, Intent().putExtra("Url", link)).create().startCommand(0, 1)
		val startedPlayer = PlayerNotificationService.getPlayer(started.get())
		assertTrue(Host.runUntil { Host.playing(startedPlayer) && Host.notification(started.get()) != null })
		started.destroy()
		// STATE_IDLE after destroy is how the test sees that the player was released.
		assertEquals(Player.STATE_IDLE, startedPlayer.playbackState)
	}

	@Test
	fun closingFromTheNotificationAndReopeningFromIt() {
		val screen = launchLive()
		val service = Host.leave(screen)!!
		val activity = screen.get()
		val notification = Host.notification(service)!!
		// The delete intent is what the system sends when the user swipes the notification away.
		notification.deleteIntent.send()
		assertTrue(Host.runUntil { activity.isFinishing })
		// isStoppedBySelf holds only if the service called stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf)

		// The notification's intent has no action: a new screen plays the saved stream.
		val reopened = Robolectric.buildActivity(StarterActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
		assertTrue(Host.runUntil { Host.playing(reopened.playerView.player) })
		assertEquals(link, Host.uri(reopened.playerView.player))

		val removed = Robolectric.buildService(PlayerNotificationService::class.java).create().get()
		// A fresh service, so the check does not depend on any earlier playback.
		removed.onTaskRemoved(null)
		assertTrue(shadowOf(removed).isStoppedBySelf)
	}

	@Test
	fun mediaButtonsNoisyAudioAndSessionCallbacks() {
		val activity = launchLive().get()
		val player = activity.playerView.player!!
		// The framework controller does not route calls to the app's callback in Robolectric, so
		// the test calls it directly.
		val callback = Host.sessionField(activity, "mCallback") as MediaSessionCompat.Callback
		fun button(key: Int) = callback.onMediaButtonEvent(
			Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key)))
		button(KeyEvent.KEYCODE_MEDIA_PAUSE)
		assertFalse(player.playWhenReady)
		button(KeyEvent.KEYCODE_MEDIA_PLAY)
		assertTrue(player.playWhenReady)
		// The next-track button is expected to be left unhandled, and playback to go on.
		assertFalse(button(KeyEvent.KEYCODE_MEDIA_NEXT))
		assertTrue(player.playWhenReady)

		callback.onPause()
		callback.onPlay()
		Host.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
		// The broadcast reaches the app's receiver only when the looper runs.
		shadowOf(Looper.getMainLooper()).idle()
		assertFalse(player.playWhenReady)
		callback.onPause()
		callback.onStop()
		assertEquals(Player.STATE_IDLE, player.playbackState)
	}

	@Test
	fun backPressEntersPictureInPictureOnlyWhereTheDeviceHasIt() {
		// Picture-in-picture is not yet declared, so the back press simply finishes the screen.
		val plain = launchLive().get()
		plain.onBackPressed()
		assertTrue(plain.isFinishing)

		// Affects only screens launched after this line.
		shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
		val activity = launchLive().get()
		activity.onBackPressed()
		// The mode change is posted, so the looper has to advance before it shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
		assertTrue(activity.isInPictureInPictureMode)
		assertFalse(activity.isFinishing)
		assertFalse(activity.playerView.useController)
	}

	@Test
	fun onATelevisionTheSessionCarriesTheActionsAndStoppingFinishes() {
		Host.television()
		shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
		val screen = launchLive()
		val activity = screen.get()
		// The system reports the mode change, which rebuilds the session.
		activity.onPictureInPictureModeChanged(true, Configuration(activity.resources.configuration))
		// The exact action bitmask that the session is expected to publish after the rebuild.
		assertEquals(879L, Host.session(activity).controller.playbackState.actions)
		screen.pause().stop()
		assertTrue(activity.isFinishing)
		// The screen must unbind every service it bound before finishing.
		assertTrue(shadowOf(Host.app).boundServiceConnections.isEmpty())
	}
}
