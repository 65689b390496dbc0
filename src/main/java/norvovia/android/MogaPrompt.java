/*
 * active records whether the dialog is wanted. Switching on opens the game dialog with the stored
 * id. Switching off closes a dialog only when the open one still has that id, so any other dialog
 * shown since is left alone.
 */
package norvovia.android;

import game.GameEngine;
import game.GameState;

/**
 * The MOGA prompt that setup shows (flag 0x1) when the controller library is running: while
 * active it is the game dialog with the given id that tells the controller is there, as pollMoga
 * tells it; switched off (MogaPromptCloseRunnable) it takes that dialog away if it is still open.
 */
class MogaPrompt
{
	boolean active;
	int dialogId;

	void show(int id)
	{
		dialogId = id;
		setActive(true);
	}

	void setActive(boolean active)
	{
		this.active = active;
		if (active)
		{
			GameState.startDialog(GameEngine.keyboardNames[0] + " Connected", dialogId, 0);
		}
		else if (GameState.message != null && GameState.dialogId == dialogId)
		{
			GameState.endDialog();
		}
	}
}
