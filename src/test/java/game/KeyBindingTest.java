/*
 * Registers a running MOGA service on Robolectric's ActivityManager shadow, connects the
 * controller, then walks the menus by pressing up or down until the wanted item is selected. In
 * Customize, it first tries to bind Slash to Up, which is refused, then to 97, which swaps Slash's
 * and Throw's buttons. Set Defaults must restore the copied layout. After Slash is bound again,
 * Options.bin must hold the new layout after the keyboard id. In the tutorial, 97 and 99 must then
 * produce the Slash and Throw button masks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.bda.controller.Controller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Job 15 with a controller (the MOGA stand-in, its service running): the controller setup (26,
 * Customize: 12) binds a button to an action, refuses a button of a fixed action, Set Defaults
 * restores the layout; the binding is saved in the options file and drives the fighter in a match.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyBindingTest
	{
	private GameHost host;

	/**
	 * Holds the button three frames and releases it for three, so each call counts as one press.
	 */
	private void press(int code)
		{
		Controller.press(code);
		host.frames(3);
		Controller.release(code);
		host.frames(3);
		}

	/**
	 * The last item with that alias is the target. Key 20 moves down and 19 up until selectedIndex
	 * reaches it, then A opens it, and the named screen must come within 60 frames.
	 */
	private void open(String name, int screen)
		{
		MatchView menu = MenuScreen.activeMenu;
		int target = -1;
		for (int i = 0; i < menu.itemCount; ++i)
			{
			if (menu.itemAt(i).value.alias.equals(name))
				{
				target = i;
				}
			}
		while (menu.selectedIndex != target)
			{
			press(menu.selectedIndex < target ? 20 : 19);
			}
		press(96);
		assertTrue(name, host.waitScreen(screen, 60));
		host.frames(40);
		}

	private static int[] layout()
		{
		// The layout of the keyboard in slot 0, indexed by action: as the checks show, index 1 is
		// Slash and 4 is Throw.
		return GameEngine.padFrameMap[GameEngine.keyboardSlots[0]];
		}

	private void bindSlash(int code)
		{
		open("SL (Slash)", 12);
		// lastIndex 6 shows the Slash row waiting for a button.
		assertEquals(6, MenuScreen.lastIndex);
		press(code);
		}

	@Test
	public void bindUseSetDefaultsAndSave() throws Exception
		{
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.bda.pivot.mogapgp", "com.bda.controller.IControllerService");
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		Shadows.shadowOf(manager).setServices(Collections.singletonList(service));
		Controller.connect(1);
		host = new GameHost().start();
		host.waitScreen(17, 20);
		host.frames(10);
		// Up to five A presses clear the connection notice, and none are needed if it is already
		// gone.
		for (int i = 0; i < 5 && GameState.message != null; ++i)
			{
			press(96); // the "Connected" notice
			}
		press(96);
		assertTrue(host.waitScreen(1, 60));
		host.frames(60);
		open("OPTIONS", 7);
		open(GameEngine.controllerLabel + " Setup...", 26);
		open("Customize", 12);
		int[] defaults = layout().clone();
		// The defaults put Slash on 99 and Throw on 97.
		assertEquals(99, defaults[1]);
		assertEquals(97, defaults[4]);

		bindSlash(19); // the pad's Up belongs to Jump, which cannot be rebound: refused
		assertEquals(6, MenuScreen.lastIndex);
		assertEquals(99, layout()[1]);
		press(97);
		// 97 is taken: lastIndex goes back to -1, Slash gets 97 and Throw, which held 97, gets 99.
		assertEquals(-1, MenuScreen.lastIndex);
		assertEquals(97, layout()[1]);
		assertEquals(99, layout()[4]); // Throw takes Slash's old button

		open("Back", 26);
		open("Set Defaults", 26);
		assertTrue(Arrays.equals(defaults, layout()));
		open("Customize", 12);
		bindSlash(97);
		open("Back", 26);
		open("Back", 7);
		open("Back", 1);
		String options = new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "Options.bin").toPath()), StandardCharsets.ISO_8859_1);
		int key = options.indexOf(GameEngine.keyboardIds[GameEngine.keyboardSlots[0]]);
		// The layout must start right after the id and one separator; for example, an id of length
		// 5 found at 10 puts the layout at 16.
		assertTrue(key >= 0 && options.indexOf("0,97,96,100,99,21,", key) == key + GameEngine.keyboardIds[GameEngine.keyboardSlots[0]].length() + 1);

		open("TUTORIAL", 0);
		for (int i = 0; i < 10 && GameState.message != null; ++i)
			{
			press(96);
			}
		Controller.press(97);
		host.frames(3);
		// Mask 1 for 97 and 8 for 99 show that the saved binding drives the fighter.
		assertEquals(1, GameEngine.lastButtonMasks[0]); // Slash
		Controller.release(97);
		host.frames(3);
		Controller.press(99);
		host.frames(3);
		assertEquals(8, GameEngine.lastButtonMasks[0]); // Throw
		Controller.release(99);
		}
	}
