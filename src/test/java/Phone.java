import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Boots App in MicroEmulator's headless mode, in this JVM, and plays it with keys as a player does. */
class Phone {
	/**
	 * The tests compare these with SolitaireScreen's fields, so they must follow the game's own
	 * numbering.
	 */
	static final int S_SPLASH = 0, S_GAME = 1, S_PICTURES = 2, S_MENU = 3;
	/**
	 * LEFT and RIGHT index the soft-key commands. Piles 0 to 6 are the columns, 7 the draw pile, 8
	 * the hand and 9 to 12 the foundations.
	 */
	static final int LEFT = 0, RIGHT = 1, DRAW = 7, HAND = 8, FOUNDATION = 9;

	/** Starts the emulator; armTestKey presses 7 while the splash shows. */
	static void boot( boolean armTestKey ) {
		// The emulator runs on its own thread, so boot can return and poll the game's state.
		new Thread( () -> Headless.main( new String[] { "--usesystemclassloader", "App" } ) ).start();
		started( null, armTestKey );
	}

	/** Starts the MIDlet again in the same emulator, as the phone does on its next start. */
	static void restart() {
		App old = App.instance;
		( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );
		started( old, false );
	}

	private static void started( App old, boolean armTestKey ) {
		long end = System.currentTimeMillis() + 20000;
		// On a restart the old instance is passed in, so the wait ends only when a new App has
		// started.
		while ( App.instance == old || App.canvas == null || GameCanvas.game == null )
			tick( end );
		// Pressed before the state reaches S_GAME, so the key lands while the splash shows.
		if ( armTestKey )
			App.canvas.keyPressed( '7' );
		while ( SolitaireScreen.state != S_GAME )
			tick( end );
		settle();
	}

	private static void tick( long end ) {
		assertTrue( "the game did not get there in time", System.currentTimeMillis() < end );
		try {
			Thread.sleep( 10 );
		} catch ( InterruptedException e ) {}
	}

	/** Waits until the frame loop has handled the last key and no card slides. */
	static void settle() {
		long end = System.currentTimeMillis() + 5000;
		// Three idle readings in a row are needed. A single reading can fall between a key and the
		// frame that handles it.
		for ( int calm = 0; calm < 3; ) {
			tick( end );
			tick( end );
			boolean idle = SolitaireScreen.key == SolitaireScreen.KEY_NONE && SolitaireScreen.nextState == SolitaireScreen.state
				&& ( SolitaireScreen.state != S_GAME || SolitaireScreen.phase == 1 )
				&& ( SolitaireScreen.state != S_PICTURES || SolitaireScreen.animFrame >= 10 );
			calm = idle ? calm + 1 : 0;
		}
	}

	/** A key of the keypad, such as '5', or a game action such as Canvas.UP. */
	static void press( int key ) {
		// Canvas game actions are all below 10 and are turned into key codes. Keypad characters
		// such as '5' are key codes already.
		final int code = key < 10 ? App.canvas.getKeyCode( key ) : key;
		betweenFrames( () -> App.canvas.keyPressed( code ) );
	}

	/** A soft key: the command that the game shows on that side. */
	static void soft( int side ) {
		betweenFrames( () -> App.instance.commandAction( SolitaireScreen.commands[ side ], App.canvas ) );
	}

	private static void betweenFrames( Runnable input ) {
		// Pausing the frame loop and waiting two ticks lets the input arrive between frames.
		GameCanvas.paused = true;
		tick( Long.MAX_VALUE );
		tick( Long.MAX_VALUE );
		input.run();
		GameCanvas.paused = false;
		settle();
	}

	static String label( int side ) {
		return SolitaireScreen.commands[ side ].getLabel();
	}

	/** Fire on the given pile. */
	static void fire( int pile ) {
		GameCanvas.game.cursor = pile;
		press( Canvas.FIRE );
	}

	/** Opens the menu from the game and activates item n. */
	static void menu( int n ) {
		soft( RIGHT );
		for ( int i = 0; i < n; i++ )
			press( Canvas.DOWN );
		press( Canvas.FIRE );
	}

	/** Deals a new game from the menu, from wherever the game is. */
	static void newGame() {
		if ( SolitaireScreen.state == S_GAME )
			soft( RIGHT );
		else if ( SolitaireScreen.state == S_PICTURES )
			soft( LEFT );
		if ( SolitaireScreen.menuIndex < 0 )
			press( Canvas.FIRE );
		// Item 1 deals a new game, wherever the menu cursor was.
		SolitaireScreen.menuIndex = 1;
		press( Canvas.FIRE );
	}

	/** The settings record as the record store holds it. */
	static byte[] saved() throws Exception {
		RecordStore r = RecordStore.openRecordStore( "a", false );
		// Reads the record added last, which has the highest ID handed out.
		byte[] b = r.getRecord( r.getNextRecordID() - 1 );
		r.closeRecordStore();
		return b;
	}

	static CardPile pile( int n ) {
		return SolitaireScreen.piles[ n ];
	}

	/** rank 1 is the Ace, 13 the King; suits 0 and 1 share a colour, 2 and 3 the other. */
	static int card( int suit, int rank ) {
		// For example, card(2, 9) is 2 * 13 + 9 - 1 = 34, and the cards run from 0 to 51.
		return suit * 13 + rank - 1;
	}

	/** Empties every pile. */
	static void clear() {
		for ( int i = 0; i < 13; i++ )
			lay( i, 0 );
		CardPile.visibleCount = 0;
	}

	/** Lays cards into a pile, bottom first, the first faceDown of them face down. */
	static void lay( int n, int faceDown, int... cards ) {
		CardPile p = pile( n );
		// Unused slots hold -1, as pop leaves them.
		for ( int i = 0; i < p.cards.length; i++ )
			p.cards[ i ] = i < cards.length ? cards[ i ] : -1;
		p.count = cards.length;
		p.faceDownCount = faceDown;
	}

	/** Lays a foundation of one suit from the Ace up to rank top. */
	static void foundation( int n, int suit, int top ) {
		int[] cards = new int[ top ];
		for ( int i = 0; i < top; i++ )
			cards[ i ] = card( suit, i + 1 );
		lay( n, 0, cards );
	}

	static int[] cards( int n ) {
		int[] c = new int[ pile( n ).count ];
		System.arraycopy( pile( n ).cards, 0, c, 0, c.length );
		return c;
	}

	static Object field( String name ) throws Exception {
		Field f = SolitaireScreen.class.getDeclaredField( name );
		f.setAccessible( true );
		// Reads a private field of the running game instance.
		return f.get( GameCanvas.game );
	}
}
