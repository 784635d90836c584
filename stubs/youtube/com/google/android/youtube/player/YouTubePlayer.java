// Stand-in for the YouTube player service's API, which no registry serves and which cannot be had
// here: only the members that YouTubeVideoActivity calls, under the names it calls them.
package com.google.android.youtube.player;

public interface YouTubePlayer {
  /**
   * Only MINIMAL here; the real PlayerStyle also has DEFAULT and CHROMELESS.
   */
  enum PlayerStyle { MINIMAL }

  /** What hands out players: the YouTubePlayerView. */
  interface Provider {
  }

  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
  }

  void setPlayerStyle(PlayerStyle style);

  void c(int value);

  void d(int value);

  /** Loads the video with this id. */
  void a(String videoId);

  /** Whether the device is a television, where the caller opens its TV player instead. */
  boolean g();
}
