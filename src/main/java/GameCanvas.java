/*
 * Runs the game loop on its own thread and hosts the SolitaireScreen, passing it paint calls,
 * per-frame updates and translated key codes. Each frame repaints, waits for the paint to finish,
 * then updates, and the loop idles while the canvas is hidden. Images are cached in a 21-slot
 * static array by resource id, loaded on first use through App.loadImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static App app;
	static SolitaireScreen game;

	public static int width;
	public static int height;
	public static int padHeight;

	public static int tick = 0;

	static Image[] images = new Image[ 21 ];
	
	static boolean paused = false;
	
	GameCanvas( App a ) {
		app = a;
		// Screen size is read once here and used for tiling and centring.
		width = getWidth();
		height = getHeight();
		game = new SolitaireScreen( this, app );
	}
	
	public final void paint( Graphics graphics ) {
		if ( game != null )
			game.paint( graphics );
	}
	
	long frameStart;
	public final void run() {
		while ( true ) {
				frameStart = System.currentTimeMillis();

				if ( !paused ) {
					repaint();
					// serviceRepaints blocks until paint returns, so update never runs while a
					// frame is being drawn.
					serviceRepaints();

					if ( game != null )
						game.update();

					if ( frameStart + 100 > System.currentTimeMillis() )
						Thread.yield();
				}
				
				try {
					// The 10 ms sleep runs even while paused, so a hidden canvas does not spin.
					Thread.sleep( 10 );
				} catch ( Exception ex ) {}
				Thread.yield();
		}
	}

	public final int getGameAction( int keyCode ) {
		int ret;
		switch ( keyCode ) {
		// Soft keys are returned unchanged so the screen can match them directly.
		case SolitaireScreen.KEY_SOFTRIGHT:
		case SolitaireScreen.KEY_SOFTLEFT:
			return keyCode;
		default:
			ret = super.getGameAction( keyCode );
		}
		
		switch ( keyCode ) {
		case '1':
		case '3':
		case '7':
		case '9':
			// Diagonal keys get 0 so the raw code is returned below; pressing '1' yields 49.
			ret = 0;
			break;
		case '2':
			ret = UP;
			break;
		case '4':
			ret = LEFT;
			break;
		case '5':
			ret = FIRE;
			break;
		case '6':
			ret = RIGHT;
			break;
		case '8':
			ret = DOWN;
			break;
		case '*':
			ret = KEY_STAR;
			break;
		case '#':
			ret = KEY_POUND;
			break;
		default: break;
		}
		
		if ( ret == 0 )
			return keyCode;
		
		return ret;
	}
	
	public final void keyPressed( int keyCode ) {
		keyCode = getGameAction( keyCode );

		if ( game != null )
			game.handleKey( keyCode );
	}

	public final void keyReleased( int keyCode ) {}
	
	static final void cacheImage( int id ) {
		// id must be between 0 and 20.
		if ( images[ id ] == null )
			images[ id ] = app.loadImage( id );
	}
	
	static final void freeImage( int id ) {
		if ( id < 0 || id >= images.length )
			return;

		images[ id ] = null;
	}

	public static final void tileBackground( Graphics g, int background ) {
		if ( background < 0 )
			return;
		
		if ( images[ background ] == null )
			images[ background ] = app.loadImage( background );
		
		if ( images[ background ] == null )
			return;

		int incX = images[ background ].getWidth();
		int incY = images[ background ].getHeight();
		// Tiles from the top-left corner until the canvas is covered, so edge tiles may extend
		// past it.
		for ( int y = 0; y < height; y += incY )
			for ( int x = 0; x < width; x += incX )
				g.drawImage( images[ background ], x, y, SolitaireScreen.anchor );
	}

	public static final void drawCentered( Graphics g, int x, int y, int resource, boolean centeredH, boolean centeredV ) {
		if ( images[ resource ] == null )
			images[ resource ] = app.loadImage( resource );

		if ( images[ resource ] == null )
			return;
		
		// Each flag replaces the passed coordinate with the centred one; the other coordinate is
		// kept.
		if ( centeredH )
			x = ( width - images[ resource ].getWidth() ) / 2;

		if ( centeredV )
			y =  ( height - images[ resource ].getHeight() ) / 2;

		g.drawImage( images[ resource ], x, y, SolitaireScreen.anchor );
	}

	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		paused = false;
	}

}
