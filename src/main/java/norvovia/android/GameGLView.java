package norvovia.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import game.BattleAi;
import game.GameEngine;
import game.MenuScreen;
import game.ScriptLoader;

/**
 * This is the game view - it handles the relevant touch events and passes them
 * to the game.
 */
public class GameGLView extends GLSurfaceView
{
	public static GameGLView instance;
	public GameGLView(Context context)
	{
		super(context);
		instance = this;
		ScriptLoader.setDisplay(GameActivityBase.instance,1);		
	}
	static final String[] actionNames = {"DOWN","UP","MOVE","3","4","POINTER_DOWN","POINTER_UP"};
	
	//Return true to consume it
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) 
	{
		// The mask strips the pointer index bits, so pointer events match the base action
		// constants.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		//Pass the (scaled) event to the game engine for interpretation
		if ((action == MotionEvent.ACTION_POINTER_DOWN) || (action == MotionEvent.ACTION_POINTER_UP)
				|| (action == MotionEvent.ACTION_DOWN) ||(action== MotionEvent.ACTION_UP)||(action ==MotionEvent.ACTION_MOVE))
		{
			int id;
			boolean lift;
			//Don't let any touches through if retryPending!
			boolean consume = true;
			// While a retry is pending on screen state 0, touches are swallowed before any
			// positions change.
			if (BattleAi.replayMode && (MenuScreen.screenState == 0))
			{
				return consume;
			}
			if (action == MotionEvent.ACTION_POINTER_DOWN)
			{
				lift = false;
				id = event.getActionIndex();
			}
			else if (action == MotionEvent.ACTION_POINTER_UP)
			{
				lift = true;
				id = event.getActionIndex();
			}
			else if (action== MotionEvent.ACTION_UP)
			{
				lift = true;
				id = 0;
			}
			else if (action== MotionEvent.ACTION_DOWN)
			{
				lift = false;
				id = 0;
				//Kill video on touch as well
				if (GameActivityBase.videoPlayer != null)
				{
					GameActivityBase.stopVideo();
				}
			}
			else
			{
				lift = false;
				// MOVE has no single acting pointer, so id is -1.
				id = -1;
			}
			for (int pointer = 0; pointer < event.getPointerCount(); pointer++)
			{
				// Maps into 320x240 with the top offset removed. For example, height 500, offset
				// 20 and y 260 give 240*240/480 = 120.
				float ax = event.getX(pointer)*320f/getWidth();
				float ay = (event.getY(pointer) - GameActivityBase.topOffset)*240f/(getHeight()-GameActivityBase.topOffset);
				// Ids are masked to 0-15, so touchX and touchY need 16 entries.
				int idx = event.getPointerId(pointer) & 15;
				//Mapping pointer index to id - required because some events refer to pointer id and others to pointer index
				GameEngine.touchIds[pointer] = idx;
				if (!lift)
				{
					GameEngine.touchX[idx] = ax;
					GameEngine.touchY[idx] = ay;
				}
			}
			GameEngine.handleTouch(action, id, event.getPointerCount());
			return consume;
		}
		//Unhandled action
		return false;
	}
}
