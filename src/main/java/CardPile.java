/*
 * Models one pile on the board: its card ids, how many are face down, its screen position and a
 * short slide animation. All piles share a static 52-card deck, a deal cursor and the drag origin,
 * so shuffleDeck must run before the piles are dealt in turn, and setDragSource sets where a slide
 * starts. The layout value picks the drawing style: 0 shows the top card, 2 fans the last
 * visibleCount cards sideways and 3 draws a column with face-down cards packed above the face-up
 * run.
 */
import javax.microedition.lcdui.Graphics;

final class CardPile {
	static SolitaireScreen board;
	
	public int[] cards;
	public int capacity;
	public int count;
	public int faceDownCount;
	public static int boardHeight;
	public static int dragY;
	public static int dragX;
	public boolean sliding;
	public boolean selected;

	static int[] deck = new int[ 52 ];
	static int visibleCount;
	static int dealIndex;
	
	int x;
	int y;
	int index;
	int layout;
	int slideStep;
	int markCount;

	CardPile( int j, SolitaireScreen p ) {
		board = p;
		index = j;
		capacity = SolitaireScreen.layout[ 0 ][ j ];
		cards = new int[ capacity ];
		
		layout = SolitaireScreen.layout[ 3 ][ j ];
		
		// x first holds the gap between the seven columns
		x = ( SolitaireScreen.screenWidth - 112 ) / 8;
		// The leftover width is split to centre the row, then each pile moves one gap plus one
		// card width per column; with screenWidth 176 the gap is 8, the margin 0 and pile j sits
		// at 8 + (8 + CARD_WID) * (j % 7).
		x = ( ( SolitaireScreen.screenWidth - 112 ) - x * 8 ) / 2 + x
			+ ( x + SolitaireScreen.CARD_WID ) * ( j % 7 );
		// Piles past index 8 shift one extra column to the right.
		if ( j > 8 )
			x += ( ( SolitaireScreen.screenWidth - 112 ) / 8 ) + SolitaireScreen.CARD_WID;
		// Piles 0 to 6 get y = 22 and piles 7 to 13 get y = 2.
		y = 2 + 20 * ( 1 - ( j / 7 ) );
		boardHeight = SolitaireScreen.areaHeight - 2 - SolitaireScreen.CARD_HGT - 2;
	}

	public final void deal() {
		faceDownCount = SolitaireScreen.layout[ 2 ][ index ];
		count = SolitaireScreen.layout[ 1 ][ index ];

		// Takes count cards from the shared deck at dealIndex, so each pile dealt consumes the
		// next cards; unused slots are set to -1.
		for ( int i = 0; i < cards.length; i++ ) {
			if ( i < count ) {
				cards[ i ] = deck[ dealIndex ];
				dealIndex++;
			} else {
				cards[ i ] = -1;
			}
		}
		
		sliding = false;
		selected = false;
		slideStep = 0;
	}

	public static final void shuffleDeck() {
		for ( int pass = 0; pass < 3; pass++ ) {
			for ( int i = 0; i < deck.length; i++ ) {
				if ( pass == 0 ) {
					deck[ i ] = i;
				} else {
					int r = board.randomRange( 0, deck.length );
					int t = deck[ i ];
					deck[ i ] = deck[ r ];
					deck[ r ] = t;
				}
			}
		}

		// Ranks are card % 13; if position 20 holds 25 (rank 12), it is swapped with the first
		// later card of rank below 12.
		moveHighCardDown( 20, 12 );
		moveHighCardDown( 26, 11 );
		moveHighCardDown( 27, 12 );

		dealIndex = 0;
		visibleCount = 0;
	}

	// Swaps a card of rank >= limit at position i with the next lower-ranked card later in the deck
	static final void moveHighCardDown( int i, int limit ) {
		if (deck[ i ] % 13 >= limit) {
			for (int j = i + 1; j < deck.length; j++ ) {
				if ( deck[ j ] % 13 < limit ) {
					int t = deck[ j ];
					deck[ j ] = deck[ i ];
					deck[ i ] = t;
					break;
				}
			}
		}
	}
	
	public final void push( int card ) {
		// count must stay below capacity before a push.
		cards[ count ] = card;
		count++;
	}

	public final boolean pop() {
		if ( count > 0 ) {
			count--;
			cards[ count ] = -1;

			// When the new top card was face down it is turned up: with count 3 and two face down,
			// popping leaves count 2 and one face down, and true tells the caller a card was
			// revealed.
			if ( faceDownCount > 0 && faceDownCount >= count ) {
				faceDownCount--;
				return true;
			}
		}
		return false;
	}

	public final void updateSlide() {
		if ( sliding ) {
				// slideStep goes 0 to 4, one step per call, and the slide ends on the call after
				// it reaches 4.
				if ( slideStep < 4 )
					slideStep++;
				else
					sliding = false;
		}
	}

	public final void startSlide( boolean start ) {
		sliding = true;
		if ( start )
			slideStep = 0;
		else {
				// Starting at step 4 draws the cards in place, so the next update just ends the
				// slide.
				slideStep = 4;
		}
	}
	
	public final void markSlideStart() {
		// In a column, cards from this index upward are drawn moving during the next slide.
		markCount = count;
	}

	public final int peekTop() {
		if ( count > 0 )
			return cards[ count - 1 ];
		return -1;
	}
	
	public final int getCardAt( int idx ) {
		if ( idx >= 0 && idx < cards.length )
			return cards[ idx ];
		return -1;
	}

	public final void paint( Graphics g ) {
		switch ( layout ) {
		case 0:
			if ( index > 8 && count < 2 )
				board.paintCard( g, x, y, SolitaireScreen.SLOT_FRAME, false );
			
			if ( sliding ) {
				if ( count > 1 )
					board.paintCard( g, x, y, faceCardAt( count - 2 ), selected );
				// The top card is drawn between the drag origin and its place; an offset of 40 at
				// step 2 scales to 20, halfway.
				board.paintCard( g, dragX + scaleToSlide( x - dragX ), dragY + scaleToSlide( y - dragY ), faceCardAt( count - 1 ), false );
			} else {
				board.paintCard( g, x, y, faceCardAt( count - 1 ), selected );
			}
			break;
		case 2:
			for ( int i = 0; i < visibleCount; i++ )
				board.paintCard( g, x + i * 8, y, faceCardAt( count - visibleCount + i ), selected && i == ( visibleCount - 1 ) );
			break;
		case 3:
			int yy = y;
			int runY = 0;
			int runSlideY = 0;
			for ( int j = 0; j < faceDownCount; j++ ) {
				board.paintCard( g, x, yy, faceCardAt( faceDownCount - 1 ), false );
				yy += 2;
			}
			int spacing = stackSpacing();
			for ( int i = faceDownCount; i < count; i++) {
				// Cards below markCount stay put; the moving run keeps its spacing relative to the
				// interpolated y of its first card.
				if ( !sliding || i < markCount )
					board.paintCard( g, x, yy - runY, faceCardAt( i ), selected && i == count - 1 );
				else {
					if ( i == markCount ) {
						runSlideY = dragY + scaleToSlide( yy - dragY );
						runY = yy;
						board.paintCard( g, dragX + scaleToSlide( x - dragX ), runSlideY, faceCardAt(i), selected && i == count - 1 );
					} else {
						board.paintCard( g, dragX + scaleToSlide( x - dragX ), runSlideY + yy - runY, faceCardAt(i), selected && i == count - 1 );
					}
				}
				// The first face-up card sits 8 px below the face-down stack, the rest use
				// stackSpacing.
				if ( i == faceDownCount )
					yy += 8;
				else
					yy += spacing;
			}
			break;
		default: break;
		}
	}

	public final void paintHighlight( Graphics g ) {
		if ( sliding ) return;

		int xx = x - 1;
		int yy = y - 1;
		switch ( layout ) {
		case 2:
			if ( visibleCount > 0 )
				xx += 8 * ( visibleCount - 1 );
			break;
		case 3:
			int fc = count - faceDownCount;
			yy += 2 * faceDownCount;
			int spacing = stackSpacing();
			if ( fc > 1 )
				yy += 8 + spacing * ( fc - 2 );
			break;
		default: break;
		}

		g.drawRect( xx, yy, 17, 18 );
	}

	public final void setDragSource( int idx ) {
		if ( idx == -1 )
			idx = count - 1;

		int spacing = 0;
		switch ( layout ) {
		case 0:
			dragX = x;
			dragY = y;
			return;
		case 2:
			dragX = x + 8 * (visibleCount - 1);
			dragY = y;
			return;
		case 3: // Column
			dragX = x;
			dragY = y + 2 * faceDownCount;
			spacing = stackSpacing();
			// Adds the same kind of per-card offsets as paint, stopping at idx, to get the y of
			// that card.
			for ( int i = faceDownCount; i < count; i++ ) {
				if ( i == idx )
					break;
				
				if ( i == faceDownCount )
					dragY += 11;
				else
					dragY += spacing;
			}
		default: break;
		}
	}
	
	private final int stackSpacing() {
		int fc = count - faceDownCount;
		if ( fc < 3 ) {
			return 8;
		} else {
			// Fits the face-up run into boardHeight: with boardHeight 150, three face down,
			// CARD_HGT 20 and 12 face up, (150 - 6 - 20 - 8) / 10 = 11 is capped at 8; with 22
			// face up it drops to 5.
			int spacing = boardHeight - 2 * faceDownCount;
			spacing -= SolitaireScreen.CARD_HGT;
			spacing -= 8;
			spacing /= ( fc - 2 );
			return spacing > 8 ? 8 : spacing;
		}
	}
	
	private final int scaleToSlide( int n ) {
		return n * slideStep / 4;
	}
	
	// Face-down cards are drawn as the card back
	private final int faceCardAt( int idx ) {
		if ( count <= 0 )
			return -1;
		if ( idx < faceDownCount )
			return SolitaireScreen.CARD_BACK;
		else
			return cards[ idx ];
	}
}
