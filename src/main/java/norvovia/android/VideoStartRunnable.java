/*
 * A Runnable for posting that calls the static GameActivityBase.startVideo when run.
 */
package norvovia.android;

class VideoStartRunnable implements Runnable
{
	final GameActivityBase owner;
	VideoStartRunnable(GameActivityBase owner)
	{
		this.owner = owner;
	}
	@Override
	public void run()
	{
		// The owner field is unused; this starts the shared static video.
		GameActivityBase.startVideo();
	}
}
