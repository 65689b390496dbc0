/*
 * Walks the menus with choose(), which other tests also use, and checks ownership through
 * isProductOwned on Product.ultimateUnlock after each store step. The restart at the end clears
 * the product's flags by hand, because static fields keep their values after the activity is
 * destroyed in the same process. It then polls until the store's answer arrives on its own thread.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.Product;

import java.util.Arrays;
import java.util.List;

import norvovia.android.GameActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 23: the store. A purchase the store does not complete unlocks nothing, a restore with
 * nothing bought finds nothing; once the store holds a purchase, restoring unlocks it and it is
 * still unlocked after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
	{
	@Test
	public void onlyWhatTheStoreHoldsAsBoughtUnlocks() throws InterruptedException
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.waitScreen(1, 60));

		// SINGLE PLAYER, REMOVE ADS: the store is asked, completes nothing, nothing unlocks
		choose(host, "SINGLE PLAYER");
		assertTrue(host.waitScreen(20, 60));
		// Items that start with &3 or &1 are matched with that prefix, as it stands in the menu
		// text.
		choose(host, "&3REMOVE ADS");
		assertEquals("[support_ultimate]", com.a.a.a.b.getRequested().toString());
		assertFalse(owned());
		assertTrue(GameHost.items().contains("REMOVE ADS"));
		host.key(4);
		assertTrue(host.waitScreen(1, 60));

		// OPTIONS, RESTORE PURCHASED ITEMS with nothing bought
		choose(host, "OPTIONS");
		assertTrue(host.waitScreen(7, 60));
		choose(host, "&3RESTORE PURCHASED ITEMS");
		assertEquals("No products found to be restored.", GameState.message);
		host.key(96);
		assertFalse(owned());

		// the store now holds the complete unlock as bought: the restore unlocks it
		com.a.a.a.b.recordPurchase("support_ultimate");
		choose(host, "&3RESTORE PURCHASED ITEMS");
		assertEquals("All Products successfully restored!", GameState.message);
		host.key(96);
		assertTrue(owned());
		// The restore also sets MatchState.unlockedFighters, checked here as 1023.
		assertEquals(1023, MatchState.unlockedFighters);
		host.key(4);
		assertTrue(host.waitScreen(1, 60));
		choose(host, "SINGLE PLAYER");
		assertTrue(host.waitScreen(20, 60));
		assertFalse(GameHost.items().contains("REMOVE ADS"));
		host.key(4);
		assertTrue(host.waitScreen(1, 60));

		// a restart: the new process knows nothing bought until the store is asked
		host.controller.pause().stop().destroy();
		Product.ultimateUnlock.purchased = false;
		Product.ultimateUnlock.enabled = false;
		host = new GameHost().start();
		// once bound, the store is asked on a thread of its own
		for (int i = 0; i < 100 && !owned(); ++i)
			{
			host.frames(1);
			Thread.sleep(10);
			}
		assertTrue(owned());
		assertTrue(host.waitScreen(1, 60));
		choose(host, "SINGLE PLAYER");
		assertTrue(host.waitScreen(20, 60));
		assertFalse(GameHost.items().contains("REMOVE ADS"));
		}

	private static boolean owned()
		{
		return GameActivityBase.instance.isProductOwned(Product.ultimateUnlock);
		}

	/** Moves the cursor to the item with the given text and confirms it. */
	static void choose(GameHost host, String item)
		{
		// The menu text is split on " | " to find the item's index. An absent item fails the test
		// with the list shown.
		List<String> items = Arrays.asList(GameHost.items().split(" \\| "));
		int index = items.indexOf(item);
		assertTrue(item + " in " + items, index >= 0);
		// Keys 20 (down) and 19 (up) step the cursor toward the index. The loop stops after 20
		// steps, so a cursor that never reaches the index still ends the loop, and key 96 then
		// confirms whatever is selected.
		for (int i = 0; i < 20 && MenuScreen.activeMenu.selectedIndex != index; ++i)
			{
			host.key(MenuScreen.activeMenu.selectedIndex < index ? 20 : 19);
			}
		host.key(96);
		// Ten frames let the chosen item take effect before the caller checks.
		host.frames(10);
		}
	}
