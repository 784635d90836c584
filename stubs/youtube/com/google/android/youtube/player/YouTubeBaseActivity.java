// Stand-in for the YouTube player service's API, which no registry serves and which cannot be had
// here: only the members that YouTubeVideoActivity calls.
package com.google.android.youtube.player;

import android.app.Activity;

/** The screen that a YouTubePlayerView lives in; a plain Activity here. */
public class YouTubeBaseActivity extends Activity {
}
