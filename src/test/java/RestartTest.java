/*
 * Sets level 5, toggles the draw mode, picks theme 2 with key 5, then quits through item 5 and
 * restarts, expecting settings bytes theme, level, mode back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RestartTest extends Phone {
	@Test
	public void quitEndsTheMidletAndItsSettingsAreReadBackOnTheNextStart() {
		boot( false );
		SolitaireScreen.settings[ 1 ] = 5;
		menu( 3 );
		menu( 4 );
		press( '5' );
		soft( LEFT );
		menu( 5 );
		// The emulator's current MIDlet is no longer this instance, so item 5 ended it.
		assertNotSame( App.instance, MIDletBridge.getCurrentMIDlet() );
		restart();
		assertArrayEquals( new byte[] { 2, 5, 1 }, SolitaireScreen.settings );
		assertEquals( 2, SolitaireScreen.theme );
		assertEquals( 3, SolitaireScreen.mode );
	}
}
