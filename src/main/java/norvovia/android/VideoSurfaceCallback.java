/*
 * Once the video surface exists, attaches the shared video player to it and starts preparing it;
 * the other callbacks only log.
 */
package norvovia.android;

import android.util.Log;
import android.view.SurfaceHolder;

class VideoSurfaceCallback implements SurfaceHolder.Callback
{
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
		int height)
	{
		Log.v("Norvovia","VIDEO SURFACE CHANGED:" + format + 
				" " + width + " " + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.v("Norvovia","VIDEO SURFACE CREATED:" + holder.getSurfaceFrame().toShortString());
		GameActivityBase.videoPlayer.setDisplay(holder);
		// prepareAsync returns at once; the display was set first so the prepared player has a
		// surface.
		GameActivityBase.videoPlayer.prepareAsync();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.v("Norvovia","SURFACE DESTROYED");
	}

}
