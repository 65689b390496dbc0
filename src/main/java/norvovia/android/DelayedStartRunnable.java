package norvovia.android;

import game.FightEngine;

class DelayedStartRunnable implements Runnable
{
	final GameActivityBase owner;
	DelayedStartRunnable(GameActivityBase owner)
	{
		this.owner = owner;
	}
	@Override
	public void run()
	{
		owner.hideOverlay();
		// Key code 27 is sent only after the overlay is hidden.
		FightEngine.handleKeyPress(27);
	}
}
