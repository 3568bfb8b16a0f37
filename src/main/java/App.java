/*
 * Boots the game as a MIDlet: the constructor stores the instance statically, builds the canvas,
 * starts its loop thread, shows it and only then loads the settings. Settings are a shared
 * three-byte array kept as record 1 of the record store "a". The two screen commands are forwarded
 * to the canvas as soft-key presses.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class App extends MIDlet implements CommandListener {
	/**
	 * Set in the constructor; readResource goes through it, so it must not be called before the
	 * MIDlet exists.
	 */
	public static App instance = null;

	public static byte[] settings = null;
	private RecordStore store = null;

	static GameCanvas canvas;
	Display display;

	public App() {
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		new Thread(canvas).start();
		display.setCurrent(canvas);
		
		getSettings();
	}
	
	public final void startApp() {}
	public final void pauseApp() {}
	public final void destroyApp( boolean unconditional ) {}
	
	public final Image loadImage( int id ) {
		Image image;
		try {
			// Any load failure yields null, so id 5 becomes "/5.png" and callers must cope with a
			// missing image.
			image = Image.createImage( "/" + id + ".png" );
		} catch ( Exception e ) {
			image = null;
		}
		
		return image;
	}
	
	public final byte[] getSettings() {
		if ( settings == null ) {
			settings = new byte[ 3 ];
			loadSettings();
		}
		return settings;
	}
	
	public final void loadSettings() {
		if ( store == null ) {
			try {
				store = RecordStore.openRecordStore( "a", true );
			} catch ( Exception e ) {
				store = null;
			}
		}
		if ( store == null )
			return;

		try {
			// An empty store gets the freshly allocated array written as its first record, so
			// record 1 exists afterwards.
			if ( store.getNumRecords() == 0 ) {
				saveSettings();
			} else {
				byte[] file = store.getRecord( 1 );
				// A record of any other length is ignored and the defaults stay in place.
				if ( file != null && file.length == 3 ) {
					for ( int i = 0; i < file.length; i++ )
						settings[ i ] = file[ i ];
				}
			}
		} catch ( Exception ex ) {}
	}
	
	public final void saveSettings() {
		if ( store == null )
			return;

		try {
			if ( settings != null ) {
				// Once a record exists it is overwritten in place, so the store never grows beyond
				// one record.
				if ( store.getNumRecords() > 0 )
					store.setRecord( 1, settings, 0, settings.length );
				else
					store.addRecord( settings, 0, settings.length );
			}
		} catch( RecordStoreException ex ) {}
	}
	
    public static final byte[] readResource( String path ) throws Exception {
        if (path.charAt (0) != '/')
            path = "/" + path;

        InputStream s = instance.getClass().getResourceAsStream (path);
        int len = 0;
        int offset = 0;
        int numRead = 1024;
        byte[] data = new byte[numRead];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // read returns -1 at end of stream, which ends the loop; a zero-length read just loops
        // again.
        while (len >= 0) {
            len  = s.read (data, offset, numRead);
            if (len > 0)
                out.write (data, offset, len);
        }
        s.close();
        return out.toByteArray();
    }
    
    public final void commandAction( Command c, Displayable s ) {
		if ( canvas == null || SolitaireScreen.commands == null )
			return;
		// Commands whose label is shorter than two characters are ignored.
		if ( c != null && c.getLabel().length() < 2 )
			return;
		if ( c == SolitaireScreen.commands[0] )
			canvas.keyPressed( SolitaireScreen.KEY_SOFTLEFT );
		else if ( c == SolitaireScreen.commands[1] )
				canvas.keyPressed( SolitaireScreen.KEY_SOFTRIGHT );
	}
}
