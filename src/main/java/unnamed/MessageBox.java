package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* A MessageBox generated dynamically to display information to the
* user based on the events that occured while playing.
*/
public class MessageBox {

  /**
  * The original text message to display.
  */
  private String text;

  /**
  * A pointer to the parent canvas.
  */
  public BoardCanvas canvas;

  /**
  * The calculated lines of text to display in the box.
  */
  private String[] lines;

  /**
  * The x-offset to draw the box at.
  */
  private int x;

  /**
  * The y-offset to draw the box at.
  */
  private int y;

  /**
  * The calculated width of the box.
  */
  private int width;

  /**
  * The calculated height of the box.
  */
  private int height;

  /**
  * The font to use for the message text.
  */
  private Font font;

  /**
  * The buffer containing the image to draw, must be gerneated dynamically.
  */
  private Image buffer;

  /**
  * Creates a new message box[specifing size using percentage].
  *
  * @param message the message to display
  * @param parent the board canvas that controls the box
  * @param widthPercent the width of the box in percent of the canvas width
  */
  public MessageBox( final String message, final BoardCanvas parent,
                     final int widthPercent ) {
    int       start;
    int       len;
    int       index;
    int       lastSpace;

    text = message;
    canvas = parent;
    // For example, a 240 pixel canvas with widthPercent 80 gives a width of 192 and x = 24.
    width = canvas.getWidth() * widthPercent / 100;
    x = ( canvas.getWidth() - width ) / 2;
  
    // try the fonts from large to small until the text fits
    for( int f = 0; f < 3; ++f ) {
      switch( f ) {
        default:
        // An unknown index falls through to the large font.
        case 0:
          font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                               Font.SIZE_LARGE ); break;
        case 1:
          font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
  		                     Font.SIZE_MEDIUM ); break;
        case 2:
          font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
  		                     Font.SIZE_SMALL ); break;
      }
      // A fresh array is used for each font attempt, so that lines left from a larger font do not
      // sit before the null entry that drawBox stops at.
      lines = new String[32];
      start = 0;
      index = 0;
      // Wrap while the rest of the text is wider than the box less a 12 pixel margin.
      while( font.substringWidth( text, start, text.length() - start )
                                  > ( width - 12 ) ) { // leave a margin
        lastSpace =  0;
        scan:
        for( len = 3; 
             ( font.substringWidth( text, start, len ) <= ( width - 12 ) ) &&
                          ( len <= ( text.length() - start ) );
	       ++len ) {
          // Remember the last space that fits. A carriage return forces the break right there.
          switch( text.charAt( start + len ) ) {
            case ' ': lastSpace = len; break;
            case '\r': lastSpace = len; break scan;
          };
        }
        // Without a space, cut at len - 1 characters, the longest prefix that still fitted.
        if( lastSpace == 0 )
          lastSpace = len - 1;
        lines[index++] = text.substring( start, start + lastSpace );
        // A space or carriage return at the break is skipped, so it never starts the next line. A
        // cut inside a word keeps the next character for the next line.
        start         += lastSpace;
        if( ( text.charAt( start ) == ' ' ) || ( text.charAt( start ) == '\r' ) )
          ++start;
      }
      lines[index++] = text.substring( start );
      // One extra line height pads the box. For example, 3 lines of a 20 pixel font give a height
      // of 80.
      height = ( index + 1 ) * font.getHeight();
      // Accept the font if the box takes at most 90% of the canvas height. The small font is kept
      // whatever its height.
      if( height <= canvas.getHeight() * 90 / 100 )
        break;
    }
    y = ( canvas.getHeight() - height ) / 2;

    // The 4 extra pixels hold the 2 pixel border on each side that drawBox paints.
    buffer = Image.createImage( width + 4, height + 4 );
    drawBox( buffer.getGraphics() );
  }

  /**
  * Creates a new message box[specifing size using user selected font].
  *
  * @param message the message to display
  * @param parent the board canvas that controls the box
  * @param widthPercent the width of the box in percent of the canvas width
  * @param fontSize the size of the font to use
  */
  public MessageBox( final String message, final BoardCanvas parent,
                     final int widthPercent, final int fontSize ) {
    int       start;
    int       len;
    int       index;
    int       lastSpace;
    text = message;
    canvas = parent;
    width = canvas.getWidth() * widthPercent / 100;
    x = ( canvas.getWidth() - width ) / 2;
  
    // The given size is used as it is, with no smaller fallback and no height limit.
    font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
  		                 fontSize );
    lines = new String[32];
    start = 0;
    index = 0;
    while( font.substringWidth( text, start, text.length() - start )
                                > ( width - 12 ) ) { // leave a margin
      lastSpace =  0;
      scan:
      for( len = 3; 
           ( font.substringWidth( text, start, len ) <= ( width - 12 ) ) &&
                        ( len <= ( text.length() - start ) );
           ++len ) {
        switch( text.charAt( start + len ) ) {
          case ' ': lastSpace = len; break;
          case '\r': lastSpace = len; break scan;
        };
      }
      if( lastSpace == 0 )
        lastSpace = len - 1;
      lines[index++] = text.substring( start, start + lastSpace );
      start         += lastSpace;
      if( ( text.charAt( start ) == ' ' ) || ( text.charAt( start ) == '\r' ) )
        ++start;
    }
    lines[index++] = text.substring( start );
    height = ( index + 1 ) * font.getHeight();
    y = ( canvas.getHeight() - height ) / 2;

    buffer = Image.createImage( width + 4, height + 4 );
    drawBox( buffer.getGraphics() );
  }

  /**
  * The method will draw the image box to the Image object.
  *
  * @param g graphics object of the buffer image
  */
  public final void drawBox( final Graphics g ) {
    int i = 0;

    g.setColor( 0, 0, 128 );
    g.setStrokeStyle( Graphics.SOLID );
    // From here on, x and y are offsets inside the buffer, and the centred position is
    // overwritten.
    x = 2;
    y = 2;
    g.fillRoundRect( x-2, y-2, width + 4, height + 4, 9, 9 );
    g.setColor( 255, 255, 196 );
    g.fillRoundRect( x, y, width, height, 8, 8 );

    g.setFont( font );
    g.setColor( 0, 0, 0 );
    if( lines != null ) {
      // Drawing stops at the first null entry of lines.
      for( int j = 0; lines[j] != null; ++j ) {
        // The bottom of line j sits at y + h/2 + h*(j+1). For example, with h = 20 the first line
        // ends at 32.
        g.drawString( lines[j], x + 6, y + font.getHeight() / 2 +
                      font.getHeight() * ( j + 1 ), Graphics.BOTTOM |
                      Graphics.LEFT );      
      }
    }
  }

  /**
  * Draw the buffer centred in the clip area of the given graphics.
  *
  * @param g graphics object for the actual screen
  */
  public final void drawBuffer( final Graphics g ) {
    // Only the clip size is used, not the clip origin.
    g.drawImage( buffer, g.getClipWidth() / 2, g.getClipHeight() / 2,
                 Graphics.VCENTER | Graphics.HCENTER );
  }

  /**
  * Removes the canvas's reference to this MessageBox object.
  *
  * @param result the result if needed to know its a yay or nay answer
  */
  public void dismiss( final int result ) {
    // The result is not used here.
    canvas.setOverlay( null );
  }
}
