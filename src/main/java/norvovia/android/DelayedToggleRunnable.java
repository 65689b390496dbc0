package norvovia.android;

class DelayedToggleRunnable implements Runnable
{
	final SceneController owner;
	DelayedToggleRunnable(SceneController owner)
	{
		this.owner = owner;
	}
	@Override
	public void run()
	{
		// This only ever deactivates and never switches the controller back on.
		owner.setActive(false);
	}
}
