package unnamed;

import javax.microedition.rms.RecordStore;

/**
* A task which runs in a seperate thread.
* The task pregenerates the game data required for each level
* of skill and saves the data to the GameData RecordStore but
* only if there is not already data available.
*
* @see BoardCanvas
*/
public final class GameDataSaver extends Thread {

  /**
  * The board that has been prepared for the current slot.
  *
  * @see #takeData(int)
  */
  private SudokuBoard data;

  /**
  * level of skill that has been prepared for.
  *
  * @see #takeData(int)
  */
  private int level;

  /**
  * A flag which indicates that the prepared data has either
  * been taken or saved.
  */
  private boolean saved = false;

  /**
  * Returns the board being generated for the requested level of skill
  * if it has not been taken or saved yet, else null. The caller shows
  * the progress screen, which the generation then clears.
  *
  * @param forLevel the level of skill which is needed.
  * @return board to be used for the game or null
  */
  public final synchronized SudokuBoard takeData( final int forLevel ) {
	 // Marking the board as taken stops run() from writing it to the store. While run() is
	 // checking records, level is -1, so no level matches. A board whose generation has not
	 // begun or has already ended is not handed over.
	 if( ( forLevel == level ) && !saved && data.generating ) {
		saved = true;
		return( data );
     } else
       return( null );
  }

  /**
  * Generate each level of data and store in the GameData record store.
  * The thread runs with the lowest priority and repeats until every
  * slot holds data.
  */
  public final void run() {
	// A pass counts as done only when every record from 4 to 7 already holds data.
	boolean done = true;

	do {
	  // The priority is lowered again on every pass so that generation yields to the game thread.
	  setPriority( MIN_PRIORITY );
	  done = true;
	  for( int i = 4; i < 8; ++i ) {
        byte[] bytes = null;

	    // The level is -1 until a board is ready to be prepared, so takeData cannot hand out the
	    // previous board.
	    level  = -1;
        try {
    	  // Check if the data already exists
          synchronized( this ) {
        	RecordStore rs = RecordStore.openRecordStore( 
           	    "GameData", true );
  	        try {
  	          // A missing record throws and leaves bytes null. A record of one byte or less also
  	          // leaves bytes null, so the slot is regenerated.
  	          if( ( rs.getRecordSize( i ) > 1 ) &&
  	        	  ( ( bytes = rs.getRecord( i ) )[1] == 0 ) ) {
  	        	bytes = null; // a record whose second byte is zero is regenerated
  	          };
  	        } catch( Exception ignore ) {
  	        } finally {
  	          // The store is closed even when the read throws.
  	          rs.closeRecordStore();
  	        };

            if( bytes == null ) {
              // another pass is needed
              done = false;

              // Create a new game and register the slot to regard as
              // available for preparation, but clear to take data if
              // a game is ready to start.
              data = new SudokuBoard();
              // A fresh board becomes available to takeData once its generation begins.
              saved = false;
              switch( i ) {
    	        // This is never reached, because i only runs from 4 to 7.
    	        default:
    	          break;
                case 4:
    	          level = SudokuBoard.LEVEL_ONE; break;
                case 5:
      	          level = SudokuBoard.LEVEL_TWO; break;
                case 6:
      	          level = SudokuBoard.LEVEL_THREE; break;
                case 7:
      	          level = SudokuBoard.LEVEL_FOUR; break;
              }
            }
          }

          // The level is still -1 only when the record already holds usable data.
          if( level == -1 )
        	continue; // i

          // Create the game data
      	  try {
            // Generation runs outside the lock so that takeData is not blocked meanwhile. A
            // failure skips the slot, and done is already false, so the pass repeats.
            data.generate( level );
          } catch( Exception ignore ) { continue; };
        
          synchronized( this ) {
        	// If takeData already took the board, nothing is written, and a later pass fills the
        	// record.
        	if( !saved ) {
        	  saved = true;

              // always set this first befor generating the bytes

              // get the data to save
              bytes = data.saveState();
        	  
        	  RecordStore rs = RecordStore.openRecordStore( 
        	      "GameData", true );
        	  try {
        	    rs.setRecord( i, bytes, 0, bytes.length );
        	  } finally {
        	    rs.closeRecordStore();
        	  }
        	  // The reference is dropped once the board is stored.
        	  data = null;
            };
          }
        } catch( Exception e ) {
          // errors are ignored
        }
      }; // next i
    } while( !done );
  }
}
