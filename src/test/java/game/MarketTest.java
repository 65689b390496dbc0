/*
 * Plays arcade from the title, wins one fight and idles through the next until the continue screen
 * (21) shows. With no medals, A there raises the message, and a second A opens the market, screen
 * 34. The market lists four rows from first to last product. Buying the first row must leave coins
 * at 0 and the pack unpurchased.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 23, the market (34): short of medals on the continue screen, "Get More Medals!" opens the
 * market with the store's products; a purchase the store does not complete adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest
	{
	@Test
	public void shortOfMedalsTheMarketOffersTheProducts()
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.frames(5);
		host.key(96);
		assertTrue(host.waitScreen(1, 60));
		PadPlayer.choose(host, "SINGLE PLAYER");
		assertTrue(host.waitScreen(20, 60));
		PadPlayer.choose(host, "ARCADE GAME");
		assertTrue(host.waitScreen(2, 60));
		host.frames(20);
		host.key(96);
		host.key(96);
		assertTrue(host.waitScreen(0, 400));
		// a fight won, then the next one lost while the player idles: the continue screen
		PadPlayer.side0(host).fight(0, 8000);
		assertEquals(0, MatchState.winner);
		assertTrue(host.waitScreen(2, 300));
		host.frames(20);
		host.key(96);
		assertTrue(host.waitScreen(0, 400));
		// The idle player loses within 8000, reaching screen 4 and then 21.
		assertTrue(host.waitScreen(4, 8000));
		assertTrue(host.waitScreen(21, 300));

		host.key(96);
		host.frames(30);
		assertEquals("Not Enough Medals!", GameState.message);
		host.key(96);
		assertTrue(host.waitScreen(34, 100));
		assertEquals("MARKET", MenuScreen.activeMenu.title.alias);
		// Four product rows: the medals pack is first and Complete Unlock! is last.
		assertEquals(4, MenuScreen.shopLines.size());
		assertTrue(MenuScreen.shopLines.get(0).toString().contains("Buy 5.000 Medals"));
		assertTrue(MenuScreen.shopLines.get(3).toString().contains("Complete Unlock!"));

		// BUY the first row (the A button is the BUY key): the store is asked and completes nothing
		host.key(96);
		host.frames(10);
		assertEquals("[medals5]", com.a.a.a.b.getRequested().toString());
		// Coins stay 0 and medals5Pack stays unpurchased because the store completes nothing.
		assertEquals(0f, MatchState.coins, 0f);
		assertFalse(Product.medals5Pack.purchased);
		}
	}
