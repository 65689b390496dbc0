/*
 * Carries a screen rectangle from the code that posts it to the thread that runs it, where
 * showTextInput opens the entry using GameState's text and input mode.
 */
package norvovia.android;

import game.GameState;

class TextInputRunnable implements Runnable
{
	private final int left;
	private final int top;
	private final int width;
	private final int height;
	final GameActivityBase owner;

	TextInputRunnable(GameActivityBase owner,int left,int top,int width,int height)
	{
		this.owner = owner;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	@Override
	public void run()
	{
		// Text and mode are read at run time, but the rectangle is fixed when constructed.
		owner.showTextInput(GameState.textInput.text,left,top,width,height,GameState.inputMode);
	}
}
