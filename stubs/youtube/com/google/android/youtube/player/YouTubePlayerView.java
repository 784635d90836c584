// Stand-in for the YouTube player service's API, which no registry serves and which cannot be had
// here: the view that activity_quick_play inflates. It plays nothing; its player keeps what it is
// told (key, style, values, video), so that the screen's choices can be seen.
package com.google.android.youtube.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
  /** The player that the last successful initialize handed on; null before. */
  public Player player;

  public YouTubePlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** An empty key fails; any other key hands a new player to the listener. */
  public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
    if (key == null || key.isEmpty()) {
      listener.onInitializationFailure(this, YouTubeInitializationResult.KEY_MISSING);
      return;
    }
    player = new Player(getContext(), key);
    // Calls the listener at once, inside initialize, with wasRestored always false; the real view
    // first connects to the YouTube app's service and answers later.
    listener.onInitializationSuccess(this, player, false);
  }

  public static final class Player implements YouTubePlayer {
    private final Context context;
    /** The key that the player was initialised with. */
    public final String key;
    public PlayerStyle style;
    /** The values last given to c(int) and d(int). */
    public int c;
    public int d;
    /** The id of the video that a(String) loaded. */
    public String videoId;

    Player(Context context, String key) {
      this.context = context;
      this.key = key;
    }

    @Override public void setPlayerStyle(PlayerStyle style) { this.style = style; }

    @Override public void c(int value) { c = value; }

    @Override public void d(int value) { d = value; }

    @Override public void a(String videoId) { this.videoId = videoId; }

    @Override public boolean g() {
      UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
      return uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
  }
}
