/*
 * A Runnable for posting that calls setActive(false) on the prompt it was built with.
 */
package norvovia.android;

class MogaPromptCloseRunnable implements Runnable
{
	final MogaPrompt owner;
	MogaPromptCloseRunnable(MogaPrompt owner)
	{
		this.owner = owner;
	}
	@Override
	public void run()
	{
		// This only ever deactivates and never switches the prompt back on.
		owner.setActive(false);
	}
}
