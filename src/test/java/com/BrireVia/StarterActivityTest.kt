package com.BrireVia

import android.content.Context
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

import stubs.StreamServer

/** The live stream job, fed by the stream stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class StarterActivityTest {
	@get:Rule val folder = TemporaryFolder()
	private val server by lazy { StreamServer(folder.root.toPath(), 0) }
	private val link by lazy { server.url("live.wav") }

	@After fun close() = server.close()

	/** Serves a feed of these entries under this name, beside the live stream's media; answers its address. */
	private fun feed(name: String, vararg entries: String): String {
		Files.copy(Paths.get("example/feed/live.wav"), folder.root.toPath().resolve("live.wav"), StandardCopyOption.REPLACE_EXISTING)
		Files.writeString(folder.root.toPath().resolve(name), """{"service": [${entries.joinToString()}]}""")
		return server.url(name)
	}

	/** Waits until a task, such as Volley's answer, is due on the main looper, without running it. */
	private fun awaitMainLooperTask() {
		val end = System.nanoTime() + 10_000_000_000L
		while (shadowOf(Looper.getMainLooper()).isIdle && System.nanoTime() < end) Thread.sleep(5)
	}

	@Test
	fun launcherPlaysTheFeedsFirstLinkWithTheChannelsMetadata() {
		val activity = Host.launch(feed("ytube.json", """{"title": "Live", "link": "$link", "key": ""}""")).get()
		assertTrue(Host.runUntil { Host.playing(activity.playerView.player) })
		assertEquals(link, activity.playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
		assertEquals(link, activity.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("url_link", null))
		val metadata = Host.metadata(activity)
		assertEquals("Lantern Media Live", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
		assertEquals("24X7 Sufi Channel", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
		assertNotNull(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
	}

	@Test
	fun feedErrors() {
		// An entry without a title: nothing plays and no other screen opens.
		val untitled = Host.launch(feed("ytube.json", """{"link": "$link", "key": ""}""")).get()
		awaitMainLooperTask()
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(untitled.playerView.player)
		assertNull(shadowOf(Host.app).nextStartedActivity)

		// An HTTP error (no feed yet) is retried, and the retry plays the link.
		val retried = Host.launch(server.url("later.json")).get()
		awaitMainLooperTask()
		feed("later.json", """{"title": "Live", "link": "$link", "key": ""}""")
		assertTrue(Host.runUntil { Host.playing(retried.playerView.player) })
	}
}
