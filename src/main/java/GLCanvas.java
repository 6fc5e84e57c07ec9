/*
 * Runs a vertically scrolling driving game on a canvas. Showing the canvas starts a thread whose
 * run() first loads and cuts the images in initData, then loops while state is STATE_RUN: each
 * pass moves the car position x,y by the key-set speeds vx,vy, limited by the tile under the car.
 * The MIDlet and show/hide events switch state between run, pause and quit, and the loop and paint
 * hand frames over through the ready flag. The map is 7 by 15 tiles of 16 pixels and repeats
 * vertically.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Das ist die Canvas zum Autorennen.
 */
class GLCanvas extends Canvas implements java.lang.Runnable {
	/**
	 * Target milliseconds per frame; at 0 the running loop never sleeps.
	 */
	private static int DELAY = 0; 
	private static int STATE_INIT = 0;
	private static int STATE_LOAD = 1;
	private static int STATE_ERR = 2;
	private static int STATE_RUN = 3;
	private static int STATE_PAUSE = 4;
	private static int STATE_QUIT = 5;
	
	private int state;
	private int substate;

	/**
	 * Screen pixel where the car is drawn: the horizontal centre, three quarters of the way down.
	 */
	private int screenx;
	private int screeny; 
	private int w, h;
	/**
	 * x runs from 0 to MAPW*16; y grows as the car advances and is wrapped by the map height only
	 * when tiles are looked up.
	 */
	private int x, y;
	/**
	 * keyPressed keeps vx in -1..1 and vy in -1..3.
	 */
	private int vx, vy;
	private boolean col;
	private int cols;
	private Display d;
	private Font fnt;
	private Runtime rt;
	
	private boolean ready;
	private long lastdraw;
	private Image gl;
	private Image bg;
	private Image[] tiles;
	private Image lines;
	private Image[] car;
	private MIDlet papa;
	
	private static int MAPH = 15;
	private static int MAPW = 7;
	private static short[][] map = {
		{1, 2, 0, 0, 0, 3, 1}, 
		{1, 2, 0, 0, 0, 7, 1},
		{1, 2, 0, 0, 0, 0, 3},
		{1, 4, 0, 0, 9, 0, 3},
		{2, 0, 0, 5, 2, 0, 3},
		{2, 0, 5, 1, 2, 0, 3},
		{2, 0, 3, 12, 4, 0, 3},
		{2, 0, 3, 4, 0, 5, 1},
		{2, 0, 8, 0, 5, 1, 1},
		{2, 0, 0, 0, 3, 1, 1},
		{2, 0, 0, 0, 7, 1, 1},
		{1, 6, 0, 0, 0, 3, 1},
		{1, 2, 0, 0, 0, 3, 1},
		{1, 2, 0, 0, 0, 3, 12},
		{12, 2, 11, 11, 11, 3, 1}
	};
	String error;
	String substatestring;
	
	/**
	 * Constructor for GLCanvas
	 * @param aparent the owning MIDlet
	 */
	public GLCanvas( MIDlet aparent ) {
		papa = aparent;
		d = Display.getDisplay( papa );
		col = d.isColor();
		cols = d.numColors();
		w = getWidth();
		h = getHeight();
		screenx = w / 2;
		screeny = 3 * h / 4;
		rt = Runtime.getRuntime();
		fnt = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		state = STATE_INIT;
	}
	
	/**
	 * Raises the step counter and paints at once, so the loading screen shows each step as it
	 * happens.
	 */
	public void initProgress( String astring ) {
		substate++;
		substatestring = astring;
		repaint();
		serviceRepaints();
	}
	
	public void initProgress( ) {
		initProgress( "<none>" );
	}
	
	protected void initData() {
		if( state != STATE_INIT ) {
			return;
		}
		state = STATE_LOAD;
		substate = 0;
		Image tilesi; // input	
		try {
			initProgress( "Loading tiles" );
			tilesi = Image.createImage( "/tiles.png" );
			initProgress( "Loading car" );
			car = new Image[3];
			// paint picks index 0 when vx is 0, 1 when vx is negative and 2 when vx is positive.
			for( int i = 0; i <= 2; i++ ) {
				car[i] = Image.createImage( "/car"+i+".png" );
			}
		} catch( IOException ioe ) {
			// state stays STATE_LOAD, which run and pause treat as not running.
			d.setCurrent( new Alert( ioe.toString(), ioe.getMessage(), null, AlertType.ERROR ) );
			return;
		}
		tiles = new Image[16];
		Graphics g;
		initProgress( "Creating tiles" );
		// cut the 4x4 sheet into 16x16 tiles
		for( int i = 0; i < 4; i++ ) {
			for( int j = 0; j < 4; j++ ) {
				// Column i, row j of the sheet lands at i + j*4, so index 5 is column 1, row 1.
				// Drawing the sheet at -i*16,-j*16 leaves only that tile inside the 16x16 image.
				tiles[i + j * 4] = Image.createImage( 16, 16 );
				g = tiles[i + j * 4].getGraphics();
				g.drawImage( tilesi, -i*16, -j*16, 0 );
				g = null;	
			}
		}
		initProgress( "Collecting" );
		System.gc();
		restart();
		initProgress( "ready" );
		// The check keeps a quit that arrived during loading from being overwritten.
		if( state == STATE_LOAD ) {
			state = STATE_RUN;
		}
	}
	
	public void pause( boolean apause ) {
		// Only switches between pause and run, so calls made before loading finishes have no
		// effect.
		if( state != STATE_PAUSE && state != STATE_RUN ) {
			return;
		}
		if( apause ) {
			state = STATE_PAUSE;
		} else {
			state = STATE_RUN;
		}
	}
	
	protected void showNotify() {
		pause( false );
		if( state == STATE_INIT ) {
			Thread t = new Thread( this );
			t.start();
		}
	}
	
	protected void hideNotify() {
		pause( true );
	}
	
	public void run() {
		long nextwait;
		try {
			if( state == STATE_INIT ) {
				initData();
				repaint();
				serviceRepaints();
			}
			while( state != STATE_QUIT ) {
				if( state == STATE_RUN ) {
					nextwait = System.currentTimeMillis();
					// Rows counted upward from the bottom row: y=20 gives row 13. The outer %
					// handles negative y, so y=-1 gives 14+1=15, which wraps to row 0.
					int tile = gettile( x >> 4, (MAPH-1 - (y >> 4) % MAPH) % MAPH );
					int vvy = vy;
					int dx = x & 0xf;
					// dy is measured from the tile's bottom edge, because y grows upward on the
					// map.
					int dy = 0xf - (y & 0xf);
					// slow down when driving fast onto the blocked part of a tile
					switch( tile ) {
						case 0:
						case 11:
							break;
						case 4:
							if( vy > 1 && dx+dy < 16 ) {
								vvy = 1;
							}
							break;
						case 5:
							if( vy > 1 && dx+dy > 16 ) {
								vvy = 1;
							}
							break;
						case 6:
							if( vy > 1 && dy > dx ) {
								vvy = 1;
							}
							break;
						case 7:
							if( vy > 1 && dy < dx ) {
								vvy = 1;
							}
							break;
						case 8:
							if( vy > 1 && dy < 12 && dx > 2 && dx < 14 ) {
								vvy = 1;
							}
							break;
						case 9:
							if( vy > 1 && dy > 4 && dx > 2 && dx < 14 ) {
								vvy = 1;
							}
							break;
						default:
							if( vy > 1 ) {
								vvy = 1;
							}
					}
					// With vvy 0 the car cannot steer, and with -1 steering is reversed.
					if( vvy > 2 ) {
						x += vx * 2;
					} else {
						x += vx * vvy;
					}
					if( x < 0 ) {
						x = 0;
						vx = 0;						
					} else if( x >= ( MAPW << 4 ) ) {							
						// At 112 the car's column is 7, which gettile reports as tile 1.
						x = MAPW << 4;
						vx = 0;
					}
					y += vvy;
					// A new frame is requested only after the previous paint or a pause has set
					// ready, so repaint requests never pile up.
					if( ready ) {
						ready = false;
						repaint();
						serviceRepaints();
					}
					nextwait += DELAY;
					// Sleeps only the part of DELAY not already spent on this frame.
					nextwait -= System.currentTimeMillis();
					if( nextwait > 0 ) {
						Thread.sleep( nextwait );
					}
				} else {
					// Setting ready while not running makes sure the first frame after resuming
					// gets drawn.
					ready = true;
					Thread.sleep( 100 );
				}
			}
		} catch( InterruptedException ie ) {
			
		}
	}
	
	protected void keyPressed( int key ) { 
		switch( getGameAction( key ) ) {
			case Canvas.LEFT:
				vx = -1;
				break;
			case Canvas.RIGHT:
				vx = 1;
				break;
			case Canvas.UP:
				if( vy < 3 ) vy++;
				break;
			case Canvas.DOWN:
				if( vy > -1 ) vy--;
				break;
		}
	}
	
	protected void keyReleased( int key ) {
		switch( getGameAction( key ) ) {
			case Canvas.LEFT:
			case Canvas.RIGHT:
				// Deliberate fall-through; only releasing left or right clears vx, and vy is kept.
				vx = 0;
		}
	}
	
	protected int gettile( int x, int y ) {
		// Columns off the map give tile 1. y is not checked, so callers must pass a row from 0 to
		// MAPH-1.
		if( x >= 0 && x < MAPW ) { 
			return map[y][x];
		} else {
			return 1;
		}
	}
	
	protected void paint( Graphics g ) {
		// The position is copied once because the game thread keeps changing it, and the whole
		// frame must use the same values.
		int fx = x;
		int fy = y;
		int fvx = vx;
		// Map pixel at the top of the screen, counted from the map's top. For fy+screeny=20 it is
		// 220: row 13, starting 12 pixels into that row.
		int starty = (MAPH*16 - (fy + screeny) % (MAPH*16)) % (MAPH*16);		
		if( state != STATE_RUN ) {
			g.setColor( 0xc0c0c0 );
			g.fillRect( 0, 0, w, h );
			g.setColor( 0 );
			g.setFont( fnt );
			if( state == STATE_INIT ) {
				g.drawString( "STATE_INIT", 0, 16, Graphics.LEFT | Graphics.TOP );
				return;
			}
			if( state == STATE_PAUSE ) {
				g.drawString( "STATE_PAUSED", 0, 0, Graphics.LEFT | Graphics.TOP );	
				return;
			}
			if( state == STATE_LOAD ) {
				g.drawString( "STATE_LOAD " + substate, 0, 0, Graphics.LEFT | Graphics.TOP );
				g.drawString( substatestring, 0, 12, Graphics.LEFT | Graphics.TOP );
				return;
			}
			if( state == STATE_QUIT ) {
				g.drawString( "STATE_QUIT", 0, 0, Graphics.LEFT | Graphics.TOP );
				return;
			} else {
				// Any other state number is printed, and drawing continues into the map.
				g.drawString( "STATE_" + state, 0, 0, Graphics.LEFT | Graphics.TOP );
			}
		}
		// startx offsets the first tile column so that map column x appears at screenx.
		int startx = -((fx - screenx) & 0xf);
		int ty, tx;
		tx = (fx - screenx) >> 4;
		int tile;
		ty = starty >> 4; 
		for( int i = -(starty & 0xf); i < h; i += 16 ) {
			int tx2 = tx;
			for( int j = startx; j < w; j += 16 ) {
				tile = gettile(tx2, ty);
				g.drawImage( tiles[tile], j, i, 0 );
				tx2++;
			}
			ty = (ty + 1) % MAPH;
		}
		int carnum = 0;
		if( fvx < 0 ) {
			carnum = 1;
		}
		if( fvx > 0 ) {
			carnum = 2;
		}
		g.drawImage( car[carnum], screenx, screeny, Graphics.HCENTER | Graphics.VCENTER );
		g.setColor( 0xffffff );
		g.setFont( fnt );
		// Because lastdraw starts at 0, the first frame shows 0 fps. A zero interval also gives 0
		// instead of dividing by zero.
		long time = System.currentTimeMillis() - lastdraw;
		lastdraw = System.currentTimeMillis();
		long fps;
		if( time != 0 ) {
			fps = (1000 / time);
		} else {
			fps = 0;
		}
		g.drawString( "" + fps + " fps", w - 10, h, Graphics.RIGHT | Graphics.BOTTOM );
		// Lets the run loop request the next frame.
		ready = true;
		return;
	}
	
	public void restart() {
		// Puts the car 3.5 tiles in, at the horizontal middle of the map, standing still.
		x = MAPW*8; y = 0;
		vx = 0; vy = 0;
	}
	
	public void quit() {
		// The run loop stops at its next check of state.
		state = STATE_QUIT;
		repaint();
		serviceRepaints();
	}
}
