/*
 * Supplies the media session with fixed metadata for the player. On Lollipop and later it sets
 * title, artist, display title, display subtitle and the bitmap given at construction as art. On
 * older versions it sets only title and artist, with the two strings swapped relative to the newer
 * branch.
 */
package com.BrireVia

import android.graphics.Bitmap
import android.os.Build
import android.support.v4.media.MediaMetadataCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

internal class ArtworkMetadataProvider(private val bitmap: Bitmap) : MediaSessionConnector.MediaMetadataProvider {
	override fun getMetadata(player: Player): MediaMetadataCompat {
		val metadataBuilder = MediaMetadataCompat.Builder()
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Lantern Media Live")
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "24X7 Sufi Channel")
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Lantern Media Live")
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "24X7 Sufi Channel")
			metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
		} else {
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "24X7 Sufi Channel")
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Lantern Media Live")
		}
		// Each call builds a fresh metadata object from the same fixed values, so the result never
		// depends on the player passed in.
		return metadataBuilder.build()
	}
}
