/*
 * Checks the move rules beneath the jobs, either by firing on piles as a player does or by calling
 * rule methods on the game directly. Each test starts from a new deal with every pile emptied and
 * visibleCount at 0, then lays only the cards it needs. Fire on a pile first selects it; fire on
 * another pile then tries the move, and fire twice on one pile sends its top card to a foundation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, each reached as a player reaches it. */
public class RulesTest extends Phone {
	@BeforeClass
	public static void start() {
		boot( false );
	}

	@Before
	public void deal() {
		newGame();
		// clear after the deal so no dealt card interferes with the laid ones.
		clear();
	}

	@Test
	public void canStackTakesOneRankLowerOfTheOtherColour() {
		SolitaireScreen game = GameCanvas.game;
		// The first card is the one moved, the second the top it goes on; -1 stands for an empty
		// column. Suits 0 and 1 share a colour.
		assertTrue( game.canStack( card( 0, 8 ), card( 2, 9 ) ) );
		assertTrue( game.canStack( card( 3, 8 ), card( 1, 9 ) ) );
		assertFalse( "same colour", game.canStack( card( 1, 8 ), card( 0, 9 ) ) );
		assertFalse( "same colour", game.canStack( card( 2, 8 ), card( 3, 9 ) ) );
		assertFalse( "same suit", game.canStack( card( 0, 8 ), card( 0, 9 ) ) );
		assertFalse( "two lower", game.canStack( card( 0, 7 ), card( 2, 9 ) ) );
		assertFalse( "higher", game.canStack( card( 0, 10 ), card( 2, 9 ) ) );
		assertTrue( "King on empty", game.canStack( card( 2, 13 ), -1 ) );
		assertFalse( "Queen on empty", game.canStack( card( 2, 12 ), -1 ) );
	}

	@Test
	public void popTurnsUpTheCardItUncovers() {
		// The two lower cards are face down; pop takes the 3 off, clears its slot to -1, turns the
		// 2 up and returns true, while on an all-face-up pile it returns false.
		lay( 0, 2, card( 0, 1 ), card( 0, 2 ), card( 0, 3 ) );
		assertTrue( pile( 0 ).pop() );
		assertEquals( 1, pile( 0 ).faceDownCount );
		assertEquals( -1, pile( 0 ).cards[ 2 ] );
		lay( 1, 0, card( 0, 1 ), card( 0, 2 ) );
		assertFalse( pile( 1 ).pop() );
		lay( DRAW, 3, card( 0, 1 ), card( 0, 2 ), card( 0, 3 ) );
		pile( DRAW ).pop();
		assertEquals( "the draw pile stays face down", 2, pile( DRAW ).faceDownCount );
	}

	@Test
	public void newGameForgetsTheOldSelection() {
		lay( 3, 0, card( 1, 5 ) );
		// If the old selection of pile 3 survived the new deal, this fire would count as a second
		// one and send the Ace to a foundation.
		fire( 3 );
		newGame();
		clear();
		lay( 3, 0, card( 1, 1 ) );
		fire( 3 );
		assertArrayEquals( new int[] { card( 1, 1 ) }, cards( 3 ) );
		assertTrue( pile( 3 ).selected );
	}

	@Test
	public void cardsGoOntoColumnsByColourRankAndKing() {
		lay( 0, 0, card( 0, 13 ) );
		lay( HAND, 0, card( 2, 12 ) );
		lay( 2, 0, card( 2, 13 ) );
		lay( 3, 0, card( 1, 12 ) );
		lay( FOUNDATION, 0, card( 3, 1 ), card( 3, 2 ) );
		// clear left visibleCount at 0; it is set to 1 to match the one card laid in the hand.
		CardPile.visibleCount = 1;
		fire( HAND );
		fire( 0 );
		assertArrayEquals( "hand to column", new int[] { card( 0, 13 ), card( 2, 12 ) }, cards( 0 ) );
		fire( 2 );
		fire( 1 );
		assertArrayEquals( "King to empty column", new int[] { card( 2, 13 ) }, cards( 1 ) );
		fire( 3 );
		fire( 2 );
		assertArrayEquals( "Queen not to empty column", new int[] { card( 1, 12 ) }, cards( 3 ) );
		fire( FOUNDATION );
		fire( 1 );
		assertArrayEquals( "same colour refused", new int[] { card( 2, 13 ) }, cards( 1 ) );
		// A refused move also drops the selection.
		assertEquals( -1, GameCanvas.game.selected );
		assertFalse( pile( FOUNDATION ).selected );
	}

	@Test
	public void cardsGoOntoFoundationsBySuitFromTheAce() {
		lay( 0, 0, card( 1, 2 ), card( 2, 1 ) );
		lay( 1, 0, card( 0, 3 ) );
		fire( 0 );
		// Any empty foundation takes an Ace; later it may move between foundations and back onto a
		// column.
		fire( FOUNDATION + 2 );
		assertArrayEquals( new int[] { card( 2, 1 ) }, cards( FOUNDATION + 2 ) );
		fire( 0 );
		fire( FOUNDATION + 2 );
		assertArrayEquals( "other suit refused", new int[] { card( 1, 2 ) }, cards( 0 ) );
		fire( FOUNDATION + 2 );
		fire( FOUNDATION );
		assertArrayEquals( "Ace between foundations", new int[] { card( 2, 1 ) }, cards( FOUNDATION ) );
		fire( 1 );
		fire( FOUNDATION + 3 );
		assertArrayEquals( "3 not to empty foundation", new int[] { card( 0, 3 ) }, cards( 1 ) );
		lay( HAND, 0, card( 2, 2 ) );
		fire( HAND );
		fire( FOUNDATION );
		assertEquals( 2, pile( FOUNDATION ).count );
		fire( FOUNDATION );
		fire( 1 );
		assertArrayEquals( "foundation to column", new int[] { card( 0, 3 ), card( 2, 2 ) }, cards( 1 ) );
	}

	@Test
	public void fireTwiceSendsTheTopCardToItsFoundation() {
		// The 2 of suit 1 goes onto FOUNDATION + 2, where the Ace of its suit lies; the Ace of
		// suit 3 lands on FOUNDATION + 1, the lowest-numbered empty foundation here.
		lay( FOUNDATION, 0, card( 0, 1 ) );
		lay( FOUNDATION + 2, 0, card( 1, 1 ) );
		lay( 0, 0, card( 1, 2 ) );
		lay( HAND, 0, card( 3, 1 ) );
		fire( 0 );
		fire( 0 );
		assertEquals( 2, pile( FOUNDATION + 2 ).count );
		fire( HAND );
		fire( HAND );
		assertArrayEquals( new int[] { card( 3, 1 ) }, cards( FOUNDATION + 1 ) );
	}

	@Test
	public void undoRestoresDrawsAndTheHand() {
		int a = card( 0, 5 ), b = card( 1, 6 ), c = card( 2, 7 ), d = card( 3, 8 );
		lay( 0, 0, card( 3, 7 ) );
		lay( DRAW, 4, a, b, c, d );
		SolitaireScreen.mode = 3;
		fire( DRAW );
		soft( LEFT );
		assertArrayEquals( new int[] { a, b, c, d }, cards( DRAW ) );
		assertEquals( 4, pile( DRAW ).faceDownCount );
		assertEquals( 0, pile( HAND ).count );
		assertEquals( 0, CardPile.visibleCount );
		fire( DRAW );
		// Moving b, the hand's top card, onto the 7 of suit 3 drops visibleCount from 3 to 2, and
		// undo brings back both.
		fire( HAND );
		fire( 0 );
		assertEquals( 2, CardPile.visibleCount );
		soft( LEFT );
		assertArrayEquals( new int[] { d, c, b }, cards( HAND ) );
		assertEquals( 3, CardPile.visibleCount );
		lay( DRAW, 0 );
		// With the draw pile emptied, whatever this fire does, undo leaves hand and draw as they
		// were.
		fire( DRAW );
		soft( LEFT );
		assertArrayEquals( new int[] { d, c, b }, cards( HAND ) );
		assertEquals( 0, pile( DRAW ).count );
	}

	@Test
	public void finishOnlyWhenAllIsFaceUpAndEveryFoundationStarted() {
		// Each stop case puts the King of suit 3 where Finish must not be offered: face down in
		// column 3, in the draw pile, in the hand, or face up with foundation 3 emptied; the last
		// round lays it face up and expects Finish.
		int[][] stop = { { 3, 1 }, { DRAW, 0 }, { HAND, 0 }, { 3, 0 } };
		for ( int i = 0; i <= stop.length; i++ ) {
			clear();
			for ( int j = 0; j < 4; j++ )
				foundation( FOUNDATION + j, j, 12 );
			lay( 0, 0, card( 0, 13 ) );
			lay( 1, 0, card( 1, 13 ) );
			lay( 2, 0, card( 2, 13 ) );
			if ( i < stop.length )
				lay( stop[ i ][ 0 ], stop[ i ][ 1 ], card( 3, 13 ) );
			else
				lay( 3, 0, card( 3, 13 ) );
			if ( i == 3 )
				lay( FOUNDATION + 3, 0 );
			// Menu and back so the game works out its left label again.
			soft( RIGHT );
			soft( LEFT );
			assertEquals( "case " + i, i < stop.length ? " " : "Finish", label( LEFT ) );
		}
	}

	@Test
	public void wonOnlyWithFourKings() {
		for ( int i = 0; i < 4; i++ )
			foundation( FOUNDATION + i, i, 13 );
		assertTrue( GameCanvas.game.isWon() );
		foundation( FOUNDATION + 3, 3, 12 );
		assertFalse( GameCanvas.game.isWon() );
	}

	@Test
	public void starWinsOnlyOnceTheTestKeyIsArmed() {
		// The class booted without the test key, so '*' leaves the game as it is.
		press( '*' );
		assertEquals( S_GAME, SolitaireScreen.state );
	}
}
