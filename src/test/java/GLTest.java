import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts GL in MicroEmulator's headless host as the emulator starts it, and plays it through its
 * commands and the device's key codes for the game actions. The game keeps its state private, so
 * it is read by reflection.
 */
public class GLTest {
	private static final int LOAD = 1, RUN = 3, PAUSE = 4, QUIT = 5;
	private GL gl;
	private GLCanvas c;

	@BeforeClass
	public static void slowPainting() {
		// a frame every 50 ms, so that a test can stop the car after a step or two
		EventDispatcher.maxFps = 20;
	}

	private void start( boolean load ) throws Exception {
		Headless.main( new String[] { "--appclassloader", "system", "GL" } );
		gl = (GL) MIDletBridge.getCurrentMIDlet();
		c = (GLCanvas) field( gl, "c" ).get( gl );
		if( load ) {
			waitFor( () -> get( "state" ) == RUN );
		}
	}

	@Test
	public void startShowsTheCanvasAndLoadsTheGame() throws Exception {
		start( true );
		assertSame( c, Display.getDisplay( gl ).getCurrent() );
	}

	@Test
	public void missingImageShowsAnErrorAndStaysLoading() throws Exception {
		File car = new File( "target/classes/car1.png" ), hidden = new File( "target/car1.png" );
		assertTrue( car.renameTo( hidden ) );
		try {
			start( false );
			waitFor( () -> Display.getDisplay( gl ).getCurrent() instanceof Alert );
		} finally {
			hidden.renameTo( car );
		}
		assertEquals( AlertType.ERROR, ((Alert) Display.getDisplay( gl ).getCurrent()).getType() );
		assertEquals( LOAD, get( "state" ) );
		// the loading screen paints with the host's graphics, which take no null font
		c.paint( Image.createImage( 1, 1 ).getGraphics() );
		gl.pauseApp();
		assertEquals( LOAD, get( "state" ) );
		gl.commandAction( command( "c_exit" ), c );
		assertEquals( "STATE_QUIT", painted() );
	}

	@Test
	public void gameKeysDriveAndSteer() throws Exception {
		start( true );
		for( int i = 0; i < 4; i++ ) {
			key( Canvas.UP, true );
		}
		assertEquals( 3, get( "vy" ) );
		waitFor( () -> get( "y" ) > 0 );
		key( Canvas.LEFT, true );
		assertEquals( -1, get( "vx" ) );
		key( Canvas.LEFT, false );
		assertEquals( 0, get( "vx" ) );
		set( "x", 3 );
		key( Canvas.LEFT, true );
		waitFor( () -> get( "x" ) == 0 && get( "vx" ) == 0 );
		set( "x", 109 );
		key( Canvas.RIGHT, true );
		waitFor( () -> get( "x" ) == 112 && get( "vx" ) == 0 );
		for( int i = 0; i < 5; i++ ) {
			key( Canvas.DOWN, true );
		}
		assertEquals( -1, get( "vy" ) );
	}

	@Test
	public void pauseStopsTheCarAndStartAppRunsOn() throws Exception {
		start( true );
		key( Canvas.UP, true );
		gl.pauseApp();
		assertEquals( "STATE_PAUSED", painted() );
		Thread.sleep( 150 );
		int y = get( "y" );
		Thread.sleep( 150 );
		assertEquals( y, get( "y" ) );
		// as on a phone, another screen has the display while the game is paused
		Display d = Display.getDisplay( gl );
		Form call = new Form( "" );
		d.setCurrent( call );
		waitFor( () -> d.getCurrent() == call );
		gl.startApp();
		waitFor( () -> get( "y" ) > y );
		// the first step after the pause waits for its frame
		assertEquals( y + 1, get( "y" ) );
		d.setCurrent( call );
		waitFor( () -> get( "state" ) == PAUSE );
		d.setCurrent( c );
		waitFor( () -> get( "state" ) == RUN );
	}

	@Test
	public void neustartPutsTheCarBackAtTheStart() throws Exception {
		start( true );
		key( Canvas.UP, true );
		key( Canvas.RIGHT, true );
		waitFor( () -> get( "y" ) > 0 );
		// the command menu hides the canvas
		c.hideNotify();
		Thread.sleep( 100 );
		gl.commandAction( command( "c_restart" ), c );
		assertEquals( 56, get( "x" ) );
		assertEquals( 0, get( "y" ) );
		assertEquals( 0, get( "vx" ) );
		assertEquals( 0, get( "vy" ) );
	}

	@Test
	public void infoShowsTheProgramInfoUntilDismissed() throws Exception {
		start( true );
		gl.commandAction( command( "c_info" ), c );
		waitFor( () -> Display.getDisplay( gl ).getCurrent() instanceof Alert );
		Alert info = (Alert) Display.getDisplay( gl ).getCurrent();
		assertEquals( "Program info", info.getTitle() );
		assertEquals( Alert.FOREVER, info.getTimeout() );
	}

	@Test
	public void endeQuitsTheCanvasAndDestroysTheMIDlet() throws Exception {
		Set<Thread> others = gameThreads();
		start( true );
		gl.commandAction( command( "c_exit" ), c );
		assertEquals( QUIT, get( "state" ) );
		assertNotSame( gl, MIDletBridge.getCurrentMIDlet() );
		// its game thread ends
		waitFor( () -> others.containsAll( gameThreads() ) );
	}

	/**
	 * Above speed 1 a tile's blocked part slows the car to 1 px a step, sideways too; elsewhere it
	 * goes 3 px up and 2 px sideways. Map rows count from the bottom and repeat every 240 px.
	 */
	@Test
	public void tilesSlowTheCarOnTheirBlockedParts() throws Exception {
		start( true );
		int[][] cases = { // x, y, 1 where the car is slowed
			{ 39, 232, 0 }, // tile 0
			{ 56, 0, 0 }, { 56, 240, 0 }, // tile 11, row 14
			{ 23, 184, 1 }, { 24, 181, 0 }, // tile 4
			{ 56, 166, 1 }, { 55, 168, 0 }, // tile 5
			{ 19, 55, 1 }, { 23, 56, 0 }, // tile 6
			{ 88, 216, 1 }, { 80, 213, 0 }, // tile 7
			{ 39, 104, 1 }, { 46, 104, 0 }, // tile 8
			{ 71, 184, 1 }, { 71, 187, 0 }, // tile 9
			{ 23, 232, 1 }, // tile 2
			{ 84, 16, 1 } // tile 3 in row 13, where row 1 holds the open part of tile 7
		};
		for( int[] t : cases ) {
			gl.pauseApp();
			Thread.sleep( 100 );
			set( "x", t[0] );
			set( "y", t[1] );
			set( "vx", 1 );
			set( "vy", 3 );
			c.showNotify();
			waitFor( () -> get( "y" ) != t[1] );
			gl.pauseApp();
			Thread.sleep( 100 );
			int up = get( "y" ) - t[1], side = get( "x" ) - t[0];
			assertEquals( "x " + t[0] + ", y " + t[1], t[2] == 1 ? side : 3 * side, t[2] == 1 ? up : 2 * up );
		}
	}

	private void key( int action, boolean press ) {
		if( press ) {
			c.keyPressed( c.getKeyCode( action ) );
		} else {
			c.keyReleased( c.getKeyCode( action ) );
		}
	}

	private String painted() {
		final StringBuffer s = new StringBuffer();
		c.paint( new Graphics() {
			public void setColor( int rgb ) {
			}

			public void fillRect( int x, int y, int width, int height ) {
			}

			public void setFont( Font font ) {
			}

			public void drawString( String str, int x, int y, int anchor ) {
				s.append( str );
			}
		} );
		return s.toString();
	}

	/** the threads in a canvas's game loop */
	private static Set<Thread> gameThreads() {
		Set<Thread> s = new HashSet<Thread>();
		for( Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet() ) {
			for( StackTraceElement e : t.getValue() ) {
				if( e.getClassName().equals( "GLCanvas" ) && e.getMethodName().equals( "run" ) ) {
					s.add( t.getKey() );
				}
			}
		}
		return s;
	}

	private Command command( String name ) throws Exception {
		return (Command) field( gl, name ).get( gl );
	}

	private int get( String name ) throws Exception {
		return field( c, name ).getInt( c );
	}

	private void set( String name, int value ) throws Exception {
		field( c, name ).setInt( c, value );
	}

	private static Field field( Object o, String name ) throws Exception {
		Field f = o.getClass().getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}

	private static void waitFor( Callable<Boolean> done ) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while( !done.call() ) {
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 1 );
		}
	}
}
