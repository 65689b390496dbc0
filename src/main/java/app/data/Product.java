/*
 * Holds the store catalogue as static Product entries and sums the credits of those bought. Only
 * the entries listed in products are counted by totalCredits and found by findById. The aliases
 * below name the same objects, so a change made through one shows in the other, and each entry
 * keeps its own purchased, enabled and quantity state.
 */
package app.data;

public class Product
	{
	public static Product	bossCeditUnlock		= new Product("boss_cedit", false,
														"Unlock Alperen and Color Edit Mode",
														"Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!",
														2);
	public static Product	colorEditUnlock		= new Product("cedit", false,
														"Unlock Color Edit Mode",
														"Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!",
														1);
	public static Product	arcadeCreditPack	= new Product("arcade_credit", true,
														"3 Credits for Eternal Challenge and Arcade Modes",
														"Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!",
														1);
	public static Product	dukeUnlock			= new Product("unlock_duke", false,
														"Unlock Andre with All Colors", "", 1);
	public static Product	nagashapaUnlock		= new Product("unlock_nagashapa", false,
														"Unlock Nagashapa with All Colors", "", 1);
	public static Product	rungardUnlock		= new Product("unlock_rungard", false,
														"Unlock Rungard with All Colors", "", 1);
	public static Product	jamanUnlock			= new Product("unlock_jaman", false,
														"Unlock Jaman with All Colors", "", 1);
	public static Product	mireiUnlock			= new Product("unlock_mirei", false,
														"Unlock Mirei with All Colors", "", 2);
	public static Product	alpUnlock			= new Product("unlock_alp", false,
														"Unlock Alperen with All Colors", "", 1);

	public static Product	shadowSupport		= new Product("support_shadow", false,
														"Unlock Alperen and Color Edit Mode", "", 1);
	public static Product	apolloSupport		= new Product("support_apollo", false,
														"Apollo Boss Support", "", 2);
	public static Product	demonicSupport		= new Product("support_demonic", false,
														"Demonic Boss Support", "", 3);
	public static Product	angelicSupport		= new Product("support_angelic", false,
														"Angelic Boss Support", "", 4);
	public static Product	ultimateUnlock		= new Product("support_ultimate", false,
														"Complete Unlock!", "Unlock all fighters and features\rRemove ads\r50000 medals",
														10);
	public static Product	medals5Pack			= new Product("medals5", true,
														"Buy 5.000 Medals", "", 0);
	public static Product	medals20Pack		= new Product("medals20", true,
														"Buy 20.000 Medals", "", 1);
	public static Product	medals100Pack		= new Product("medals100", true,
														"Buy 100.000 Medals", "", 10);
	public static Product	testProduct			= new Product("supported", false, "Test", "", 0);

	/**
	 * Must be declared after the entries it lists and before count, since static fields are set in
	 * order; testProduct is not listed, so lookups never return it.
	 */
	public static Product[]	products			= { ultimateUnlock, medals5Pack, medals20Pack,
														medals100Pack, bossCeditUnlock,
														colorEditUnlock, arcadeCreditPack,
														shadowSupport, apolloSupport, demonicSupport,
														angelicSupport, dukeUnlock, nagashapaUnlock,
														jamanUnlock, rungardUnlock,
														alpUnlock, mireiUnlock };

	/**
	 * Fixed when the class loads from the array's length.
	 */
	public static int		count				= products.length;

	// the names the menus give these products
	public static Product	unlockAll			= ultimateUnlock;
	public static Product	current				= ultimateUnlock;
	public static Product	featured			= ultimateUnlock;
	public static Product	colorEdit			= colorEditUnlock;
	public static Product	fighterPack			= bossCeditUnlock;
	public static Product	fullPack			= shadowSupport;
	public static Product	basicPack			= apolloSupport;
	public static Product	plusPack			= demonicSupport;
	public static Product	proPack				= angelicSupport;
	public static Product	firstFighterUnlock	= dukeUnlock;
	public static Product	secondFighterUnlock	= nagashapaUnlock;
	public static Product	thirdFighterUnlock	= rungardUnlock;
	public static Product	fourthFighterUnlock	= jamanUnlock;
	public static Product	fifthFighterUnlock	= mireiUnlock;
	/**
	 * Both of these point to testProduct, which is outside products.
	 */
	public static Product	restoreUnlocks		= testProduct;
	public static Product	refreshUnlocks		= testProduct;
	public static Product	smallCoins			= medals5Pack;
	public static Product	extraCoins			= arcadeCreditPack;
	public static Product	mediumCoins			= medals20Pack;
	public static Product	largeCoins			= medals100Pack;
	public static Product	smallPack			= medals5Pack;
	public static Product	mediumPack			= medals20Pack;
	public static Product	largePack			= medals100Pack;
	public static Product	megaPack			= ultimateUnlock;

	public String			id;
	public boolean			consumable;
	/**
	 * purchased and enabled must both be true for totalCredits to count an entry; enabled starts
	 * false.
	 */
	public boolean			purchased;
	public String			title;
	public String			description;
	/**
	 * Every entry starts with the same price text from the constructor.
	 */
	public String			price;
	public int				credits;
	public boolean			enabled;

	/**
	 * A zero quantity counts as one in totalCredits, which writes the 1 back.
	 */
	public int				quantity;
	// whether the store can offer it, and whether it unlocks something for good
	public boolean			available			= true;
	public boolean			unlockable;
	public boolean			restricted;

	/**
	 * Non-consumable products are marked unlockable; consumables are not.
	 */
	private Product(String id, boolean consumable, String title, String description, int credits)
		{
		this.id = id;
		this.consumable = consumable;
		this.purchased = false;
		this.title = title;
		this.description = description;
		this.credits = credits;

		price = "0.99 USD";
		unlockable = !consumable;
		}

	/**
	 * Adds credits times quantity for each purchased, enabled entry. Example: the complete unlock
	 * at 10 credits with quantity 0, counted as 1, and a 20,000-medal pack at 1 credit with
	 * quantity 3 give 13.
	 */
	public static int totalCredits()
		{
		int count = 0;
		Product product = null;

		for (int i = 0; i < Product.count; ++i)
			{
			product = Product.products[i];
			if ((product.purchased && product.enabled))
				{
				if (product.quantity == 0)
					{
					product.quantity = 1;
					}

				count += product.credits * product.quantity;
				}
			}
		return count;
		}

	/** How much the player has bought: the credits of the products owned. */
	public static int purchaseLevel()
		{
		return totalCredits();
		}

	public static final Product find(String id)
		{
		return findById(id);
		}

	/**
	 * Returns the first entry with this id, or null; id must not be null, since equals is called
	 * on it.
	 */
	public static final Product findById(String id)
		{
		for (int i = 0; i < products.length; ++i)
			{
			if (id.equals(products[i].id))
				{
				return products[i];
				}
			}
		return null;
		}
	}
