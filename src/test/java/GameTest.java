/*
 * Plays each job of the game through the emulated phone and checks what a player would see. Each
 * test lays chosen cards with the Phone helpers, acts through keys, fires on piles and soft keys,
 * then reads back piles, labels and static screen state. The emulator boots once for the class and
 * each test starts from a fresh deal, so all tests share one running MIDlet and its static fields.
 * Settings changed by one test stay changed for later ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of the game, played with its keys from a new deal. */
public class GameTest extends Phone {
	@BeforeClass
	public static void start() {
		boot( false );
	}

	@Before
	public void deal() {
		newGame();
	}

	@Test
	public void cursorMovesOverThePilesAndWraps() {
		// Each pair is a key and the cursor expected after it: LEFT wraps 0 to 6, RIGHT wraps 6 to
		// 0, DOWN takes 0 to 7, '4' wraps 7 to 12, '2' takes 12 to 6, '8' takes it back, '6' wraps
		// 12 to 7 and UP takes 7 to 0. Digit characters are already key codes, while game actions
		// below 10 go through getKeyCode in press.
		int[][] steps = { { Canvas.LEFT, 6 }, { Canvas.RIGHT, 0 }, { Canvas.DOWN, 7 }, { '4', 12 },
			{ '2', 6 }, { '8', 12 }, { '6', 7 }, { Canvas.UP, 0 } };
		GameCanvas.game.cursor = 0;
		for ( int i = 0; i < steps.length; i++ ) {
			press( steps[ i ][ 0 ] );
			assertEquals( "step " + i, steps[ i ][ 1 ], GameCanvas.game.cursor );
		}
	}

	@Test
	public void drawTurnsCardsOntoTheHandAndTakesTheHandBack() {
		// Card ids are suit * 13 + rank - 1, so d, the King of suit 3, is 51; lay puts the four
		// bottom first and face down, leaving d on top.
		int a = card( 0, 1 ), b = card( 1, 5 ), c = card( 2, 9 ), d = card( 3, 13 );
		clear();
		lay( DRAW, 4, a, b, c, d );
		SolitaireScreen.mode = 1;
		fire( DRAW );
		assertArrayEquals( new int[] { d }, cards( HAND ) );
		assertEquals( 0, pile( HAND ).faceDownCount );
		// With three cards a turn, c, b and a are turned one by one onto the hand, so it reads d,
		// c, b, a with a on top.
		SolitaireScreen.mode = 3;
		fire( DRAW );
		assertArrayEquals( new int[] { d, c, b, a }, cards( HAND ) );
		assertEquals( 3, CardPile.visibleCount );
		fire( DRAW );
		assertArrayEquals( new int[] { a, b, c, d }, cards( DRAW ) );
		assertEquals( 4, pile( DRAW ).faceDownCount );
		assertEquals( 0, pile( HAND ).count );
	}

	@Test
	public void runMovesOntoColumnAndUncoversCard() {
		clear();
		// Column 0 holds a face-down 4 under an 8 and 7 run; the 8 of suit 0 may go on the 9 of
		// suit 3, being the other colour and one rank lower.
		lay( 0, 1, card( 1, 4 ), card( 0, 8 ), card( 2, 7 ) );
		lay( 1, 0, card( 3, 9 ) );
		fire( 0 );
		assertTrue( pile( 0 ).selected );
		fire( 1 );
		assertArrayEquals( new int[] { card( 3, 9 ), card( 0, 8 ), card( 2, 7 ) }, cards( 1 ) );
		assertArrayEquals( new int[] { card( 1, 4 ) }, cards( 0 ) );
		assertEquals( 0, pile( 0 ).faceDownCount );
	}

	@Test
	public void undoPutsTheMoveBackOnce() {
		clear();
		lay( 0, 1, card( 1, 4 ), card( 0, 8 ) );
		lay( 1, 0, card( 3, 9 ) );
		fire( 0 );
		fire( 1 );
		assertEquals( "Undo", label( LEFT ) );
		soft( LEFT );
		assertArrayEquals( new int[] { card( 1, 4 ), card( 0, 8 ) }, cards( 0 ) );
		assertEquals( 1, pile( 0 ).faceDownCount );
		assertArrayEquals( new int[] { card( 3, 9 ) }, cards( 1 ) );
		// Only one move is kept: the label goes blank and a second undo changes nothing.
		assertEquals( " ", label( LEFT ) );
		soft( LEFT );
		assertArrayEquals( new int[] { card( 3, 9 ) }, cards( 1 ) );
	}

	@Test
	public void finishSendsEveryCardToTheFoundations() {
		clear();
		// Foundations reach the Jacks and each column holds a King under a Queen of the other
		// colour, so every card is face up.
		for ( int i = 0; i < 4; i++ )
			foundation( FOUNDATION + i, i, 11 );
		lay( 0, 0, card( 0, 13 ), card( 2, 12 ) );
		lay( 1, 0, card( 2, 13 ), card( 0, 12 ) );
		lay( 2, 0, card( 1, 13 ), card( 3, 12 ) );
		lay( 3, 0, card( 3, 13 ), card( 1, 12 ) );
		// Opening the menu and leaving it returns to the game, which then offers Finish for the
		// piles laid here.
		soft( RIGHT );
		soft( LEFT );
		assertEquals( "Finish", label( LEFT ) );
		soft( LEFT );
		for ( int i = 0; i < 4; i++ ) {
			assertEquals( 13, pile( FOUNDATION + i ).count );
			assertEquals( 0, pile( i ).count );
		}
		assertEquals( S_PICTURES, SolitaireScreen.state );
	}

	@Test
	public void winUnlocksAndShowsTheNextPicture() throws Exception {
		// Other tests may have raised the level, so the check is against the value read now.
		int level = SolitaireScreen.settings[ 1 ];
		clear();
		for ( int i = 0; i < 3; i++ )
			foundation( FOUNDATION + i, i, 13 );
		foundation( FOUNDATION + 3, 3, 12 );
		lay( 0, 0, card( 3, 13 ) );
		fire( 0 );
		fire( 0 );
		assertEquals( S_PICTURES, SolitaireScreen.state );
		assertTrue( SolitaireScreen.showWinText );
		assertEquals( level + 1, SolitaireScreen.settings[ 1 ] );
		assertEquals( level + 1, saved()[ 1 ] );
		assertEquals( "Next", label( RIGHT ) );
		// The first Next hides the win text and shows the new picture; the second wraps to picture
		// 0.
		soft( RIGHT );
		assertFalse( SolitaireScreen.showWinText );
		assertEquals( level + 1, SolitaireScreen.previewLevel );
		soft( RIGHT );
		assertEquals( 0, SolitaireScreen.previewLevel );
		assertEquals( "Menu", label( LEFT ) );
		soft( LEFT );
		assertEquals( S_MENU, SolitaireScreen.state );
	}

	@Test
	public void menuLeavesTheGameAsItWasOrDealsANewOne() {
		fire( DRAW );
		int[] hand = cards( HAND );
		soft( RIGHT );
		assertEquals( S_MENU, SolitaireScreen.state );
		// Down, down, up ends on item 1, yet the left soft key only returns to the game, with hand
		// and undo unchanged.
		press( Canvas.DOWN );
		press( Canvas.DOWN );
		press( Canvas.UP );
		assertEquals( 1, SolitaireScreen.menuIndex );
		soft( LEFT );
		assertEquals( S_GAME, SolitaireScreen.state );
		assertArrayEquals( hand, cards( HAND ) );
		assertEquals( "Undo", label( LEFT ) );
		menu( 1 );
		assertEquals( 0, pile( HAND ).count );
		assertEquals( 24, pile( DRAW ).faceDownCount );
		assertEquals( " ", label( LEFT ) );
	}

	@Test
	public void picturesShowTheUnlockedOnesInTurn() {
		SolitaireScreen.settings[ 1 ] = 2;
		menu( 0 );
		assertEquals( S_PICTURES, SolitaireScreen.state );
		assertFalse( SolitaireScreen.showWinText );
		for ( int i = 0; i < 4; i++ ) {
			assertEquals( i % 3, SolitaireScreen.previewLevel );
			soft( RIGHT );
		}
	}

	@Test
	public void helpIsWrappedAndScrolls() throws Exception {
		menu( 2 );
		String[] lines = (String[]) field( "helpLines" );
		assertTrue( lines.length > 1 );
		for ( int i = 0; i < lines.length; i++ )
			assertTrue( lines[ i ], SolitaireScreen.font.stringWidth( lines[ i ] ) <= SolitaireScreen.screenWidth );
		press( Canvas.DOWN );
		assertEquals( 1, field( "scrollOffset" ) );
		press( Canvas.UP );
		assertEquals( 0, field( "scrollOffset" ) );
		press( Canvas.FIRE );
		assertEquals( 2, SolitaireScreen.menuIndex );
		assertEquals( "Select", label( RIGHT ) );
	}

	@Test
	public void drawItemSwitchesTheModeAndDealsAgain() throws Exception {
		// The mode is 1 or 3 and item 3 swaps them as 4 - mode; the saved byte is 1 for three-card
		// draws, else 0. Two rounds check both ways.
		int mode = SolitaireScreen.mode;
		for ( int i = 0; i < 2; i++ ) {
			menu( 3 );
			assertEquals( 4 - mode, SolitaireScreen.mode );
			assertEquals( mode == 1 ? 1 : 0, saved()[ 2 ] );
			assertEquals( 24, pile( DRAW ).count );
			fire( DRAW );
			assertEquals( 4 - mode, pile( HAND ).count );
			mode = SolitaireScreen.mode;
		}
	}

	@Test
	public void themeStepsThroughTheFourBackgrounds() throws Exception {
		menu( 4 );
		for ( int i = 0; i < 4; i++ ) {
			int theme = SolitaireScreen.theme;
			press( Canvas.FIRE );
			assertEquals( ( theme + 1 ) % 4, SolitaireScreen.theme );
			assertEquals( SolitaireScreen.theme, saved()[ 0 ] );
		}
	}

	@Test
	public void hiddenCanvasPausesTheGame() throws Exception {
		// The key goes straight to keyPressed without waiting for frames; while hidden the cursor
		// stays at 0, and after showNotify the key is handled, moving it to 1.
		GameCanvas.game.cursor = 0;
		App.canvas.hideNotify();
		Thread.sleep( 50 );
		App.canvas.keyPressed( '6' );
		Thread.sleep( 200 );
		assertEquals( 0, GameCanvas.game.cursor );
		App.canvas.showNotify();
		settle();
		assertEquals( 1, GameCanvas.game.cursor );
	}
}
