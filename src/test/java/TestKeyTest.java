/*
 * Boots with 7 pressed on the splash, so '*' wins at once: pictures with win text and level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestKeyTest extends Phone {
	@Test
	public void sevenOnTheSplashArmsStarToWin() {
		boot( true );
		press( '*' );
		assertEquals( S_PICTURES, SolitaireScreen.state );
		assertTrue( SolitaireScreen.showWinText );
		assertEquals( 1, SolitaireScreen.settings[ 1 ] );
	}
}
