/*
 * Shows a landscape YouTube player for videos passed in by the launching Intent. onCreate copies
 * three names, links and keys from the Intent extras into parallel arrays, then initializes the
 * player view with the second key. On success, the listener styles the player, passes it the
 * second link through getLinks and may start TvActivity.
 */
package com.BrireVia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.brirevia.R

class YouTubeVideoActivity : YouTubeBaseActivity() {
    lateinit var youTubePlayerView: YouTubePlayerView
    private var names = arrayOf("", "", "")              // define arrays to hold various details
    private var links = arrayOf("", "", "")
    private var keys = arrayOf("", "", "")

    /**
     * Returns the field's array itself, so the listener reads what onCreate stored there.
     */
    fun getLinks(): Array<String> {
        return links                                     // function to get the links of the videos
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_play)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val intent: Intent = getIntent()
        // The !! throws NullPointerException if any of these extras is missing, so onCreate fails
        // instead of storing a null.
        names[0] = intent.getStringExtra("firstName")!!
        names[1] = intent.getStringExtra("secondName")!!
        names[2] = intent.getStringExtra("thirdName")!!

        links[0] = intent.getStringExtra("firstLink")!!
        links[1] = intent.getStringExtra("secondLink")!!
        links[2] = intent.getStringExtra("thirdLink")!!

        keys[0] = intent.getStringExtra("firstKey")!!
        keys[1] = intent.getStringExtra("secondKey")!!
        keys[2] = intent.getStringExtra("thirdKey")!!

        youTubePlayerView = findViewById<View>(R.id.player) as YouTubePlayerView
        // Only index 1 of each array is used: keys[1] is passed as the developer key and links[1]
        // to a.
        youTubePlayerView.initialize(keys[1], object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)            // style the youtube player
                youTubePlayer.c(1)
                youTubePlayer.d(4)
                youTubePlayer.a(getLinks()[1])
                if (youTubePlayer.g()) {
                    // open the TV player
                    val browserIntent = Intent(getApplicationContext(), TvActivity::class.java)
                    startActivity(browserIntent)
                }
            }

            // Failures are ignored, with no retry.
            override fun onInitializationFailure(provider: YouTubePlayer.Provider, youTubeInitializationResult: YouTubeInitializationResult) {
                // do nothing
            }

        })

    }

    /**
     * Only delegates to the base class.
     */
    override fun onStart() {
        super.onStart()
    }
}
