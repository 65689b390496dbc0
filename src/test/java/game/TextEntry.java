package game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

/** The game's text field over the menus (GameActivityBase.showTextInput): its field and button. */
public class TextEntry
	{
	/** Types the text into the field and presses the button, as the player does. */
	public static void type(GameHost host, String text)
		{
		field(host).setText(text);
		button(host).performClick();
		host.frames(5);
		}

	/** The text field shown, or null. */
	public static EditText field(GameHost host)
		{
		return (EditText) find(host.activity.findViewById(android.R.id.content), EditText.class);
		}

	private static Button button(GameHost host)
		{
		return (Button) find(host.activity.findViewById(android.R.id.content), Button.class);
		}

	private static View find(View view, Class<?> type)
		{
		if (type.isInstance(view))
			{
			return view;
			}
		if (view instanceof ViewGroup)
			{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				{
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					{
					return found;
					}
				}
			}
		return null;
		}
	}
