package norvovia.android;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Video has loaded - start up the video player
 */
class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Starting is valid only after preparation finishes, which this callback signals.
		mp.start();
		Log.v("Norvovia","VIDEO STARTED:" + GameActivityBase.videoName);
	}
}
