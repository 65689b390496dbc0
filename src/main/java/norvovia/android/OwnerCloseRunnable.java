package norvovia.android;

class OwnerCloseRunnable implements Runnable
{
	final GameActivityBase owner;
	OwnerCloseRunnable(GameActivityBase owner)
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
