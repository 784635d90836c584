/*
 * Plays the address stored under url_link in myPref in the layout's PlayerView. onStart builds a
 * new player each time the screen becomes visible, and onStop releases it, so a player exists only
 * between those two calls.
 */
package com.BrireVia

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer

import com.google.android.exoplayer2.ui.PlayerView
import com.brirevia.R

/**
 * The TV player: it plays the stream that StarterActivity saved under "url_link" in "myPref".
 */
class TvActivity : AppCompatActivity() {
	lateinit var playerView: PlayerView
	private lateinit var player: SimpleExoPlayer

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_video)
		playerView = findViewById(R.id.playerView)
	}

	override fun onStart() {
		super.onStart()
		// An absent key yields the default given here, so the !! never fails.
		val link = getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("url_link", "")!!
		player = SimpleExoPlayer.Builder(this).build()
		playerView.player = player
		player.setMediaItem(MediaItem.fromUri(link))
		player.playWhenReady = true
		player.prepare()
	}

	override fun onStop() {
		super.onStop()
		// A released player cannot be used again, which is why onStart builds a fresh one rather
		// than reusing it.
		player.release()
	}
}
