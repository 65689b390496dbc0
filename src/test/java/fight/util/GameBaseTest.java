/*
 * Checks parseVersion: "1.290" and "1290" both give 1290, while letters or null give -1.
 */
package fight.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameBaseTest
{
	@Test
	public void theVersionNumberIsTheDigitsOfTheVersion()
	{
		assertEquals(1290, GameBase.parseVersion("1.290"));
		assertEquals(1290, GameBase.parseVersion("1290"));
		assertEquals(-1, GameBase.parseVersion("ZZ"));
		assertEquals(-1, GameBase.parseVersion(null));
	}
}
