/*
 * Boots the emulator and checks the opening deal: column i holds i + 1 cards with i face down, the
 * draw pile holds 24 face down, every card id from 0 to 51 appears somewhere in the 13 piles, and
 * the right soft key is the Menu command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashGivesWayToDealtGame() {
		Phone.boot( false );
		boolean[] seen = new boolean[ 52 ];
		for ( int i = 0; i < 7; i++ ) {
			assertEquals( i + 1, Phone.pile( i ).count );
			assertEquals( i, Phone.pile( i ).faceDownCount );
		}
		assertEquals( 24, Phone.pile( Phone.DRAW ).count );
		assertEquals( 24, Phone.pile( Phone.DRAW ).faceDownCount );
		for ( int i = 0; i < 13; i++ )
			for ( int j = 0; j < Phone.pile( i ).count; j++ )
				seen[ Phone.pile( i ).cards[ j ] ] = true;
		for ( int i = 0; i < 52; i++ )
			assertEquals( "card " + i + " dealt", true, seen[ i ] );
		assertSame( SolitaireScreen.cmdMenu, SolitaireScreen.commands[ Phone.RIGHT ] );
		assertEquals( "Menu", Phone.label( Phone.RIGHT ) );
	}
}
