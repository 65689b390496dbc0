/*
 * Posted to close the text entry: it removes the input view first, then passes key code 27 to
 * BattleEngine.handleKeyPress.
 */
package norvovia.android;

import game.BattleEngine;

class TextInputCancelRunnable implements Runnable
{
	final GameActivityBase owner;
	TextInputCancelRunnable(GameActivityBase owner)
	{
		this.owner = owner;
	}
	@Override
	public void run()
	{
		owner.removeTextInput();
		// Key code 27 is sent only after the overlay is hidden.
		BattleEngine.handleKeyPress(27);
	}
}
