// Stand-in for the YouTube player service's API, which no registry serves and which cannot be had
// here: only the members that YouTubeVideoActivity calls.
package com.google.android.youtube.player;

/** Why a player could not be initialised. */
public enum YouTubeInitializationResult {
  /** initialize was given no key. */
  KEY_MISSING
}
