/*
 * On playback completion, calls GameActivityBase.releaseVideo and then logs the name of the video
 * that ended.
 */
package norvovia.android;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * React to completion of video playback
 */
class VideoCompletionListener implements MediaPlayer.OnCompletionListener
{
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		GameActivityBase.releaseVideo();
		Log.v("Norvovia","VIDEO ENDED:" + GameActivityBase.videoName);
	}
}
