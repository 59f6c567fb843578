package telderia.sudoku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.CodeDialog;
import unnamed.HintMenuItem;
import unnamed.UndoMenuItem;
import unnamed.SplashCanvas;
import unnamed.Cell;
import unnamed.NewGameMenuItem;
import unnamed.BoardCanvas;
import unnamed.ConfirmDialog;
import unnamed.SudokuBoard;
import unnamed.LoadThread;
import unnamed.RestartDialog;
import unnamed.BlankScreen;
import unnamed.GameDataSaver;
import unnamed.MessageBox;
import unnamed.GameException;

/** Main MIDlet class for the Sudoku game. */
public class SudokuGame extends MIDlet implements CommandListener {
  
  private Command closeCommand;
  private Command newCommand;
  private Command solveCommand;
  private Command restartCommand;
  private Command undoCommand;
  private Command helpCommand;
  private Command rulesCommand;
  private Command registerCommand;
  public Display display;
  public SudokuBoard puzzle;
  public BoardCanvas canvas;
  /** Timer shared with the board canvas. */
  public Timer timer = new Timer();
  /** For playing background music. */
  private Player player = null;
  /** Holds the difficulty level of the current game. */
  private byte difficulty = 0;
  /** Hint level passed to the board canvas. */
  private byte hintLevel = 1;
  /** Background thread that generates puzzles. */
  private GameDataSaver generator;
  /** All the GUI texts are stored in this hash table. */
  private static Hashtable texts;
  private Image logo;
  private SplashCanvas splash;
  
  public byte[] serialCode = new byte[] {0, 0, 0, 0, 0, 0};
  public int registeredCode = 0;
  public boolean unregistered = true;
  public boolean isSonyEricsson = false;
  
  private static byte[] levelOnePuzzle = new byte[] { 
      9,  0,  0, 22,  0,  0, 19, 17,  0,
      0,  0,  0,  0,  0, 22, 18,  0,  0,
     25,  0,  0,  0,  0,  0, 20, 24,  0,
      0, 18, 25, 17, 20, 18, 21,  0, 24,
     23, 19,  0, 18, 23, 24,  0,  0, 20,
     21, 22, 24,  0, 22, 19,  0,  0,  0,
     17,  0,  0,  0, 18, 20,  0,  0, 25,
     24,  0,  0, 23,  0, 17, 24,  0,  0,
     19, 20, 22, 20,  0, 23,  0,  0, 17,
     18, 21, 50, 54, 53, 57, 51, 49, 55, 52, 56, 52,
     56, 51, 54, 50, 55, 53, 57, 49, 55, 57,
     49, 53, 52, 56, 51, 54, 50, 57, 49, 52,
     50, 53, 54, 56, 55, 51, 51, 50, 55, 56,
     49, 57, 52, 53, 54, 56, 53, 54, 51, 55,
     52, 50, 49, 57, 49, 51, 50, 52, 54, 53,
     57, 56, 55, 53, 55, 57, 49, 56, 50, 54,
     51, 52, 54, 52, 56, 55, 57, 51, 49, 50,
     53, 1,
    0, 0, 0
  };
  
  private static byte[] levelTwoPuzzle = new byte[] { 
      9,  0, 24, 19, 22,  0,  0, 17,  0,
      0,  0,  0,  0,  0,  0, 18, 20,  0,
     21,  0,  0,  0,  0,  0, 25, 24,  0,
     23,  0, 22,  0,  0, 23,  0, 25, 19,
      0, 18, 19, 25, 21,  0, 20,  0,  0,
      0, 22,  0,  0,  0,  0,  0,  0,  0,
      0, 17,  0, 22, 24, 20, 17,  0,  0,
      0,  0,  0, 23,  0,  0,  0,  0,  0,
      0, 25,  0,  0, 18,  0,  0,  0, 24,
      0, 21, 56, 51, 54, 53, 55, 49, 57, 50, 52,
     55, 49, 57, 51, 50, 52, 54, 53, 56, 50,
     53, 52, 54, 57, 56, 49, 55, 51, 54, 56,
     49, 55, 53, 57, 51, 52, 50, 51, 57, 53,
     49, 52, 50, 55, 56, 54, 52, 50, 55, 56,
     54, 51, 53, 57, 49, 57, 54, 56, 52, 49,
     53, 50, 51, 55, 53, 55, 51, 50, 56, 54, 
     52, 49, 57, 49, 52, 50, 57, 51, 55, 56, 
     54, 53, 2, 0, 0, 0   
  };
  
  private static byte[] levelThreePuzzle = new byte[] { 
      9,  0,  0, 21,  0, 19,  0,  0,  0,
      0, 20,  0,  0,  0,  0,  0, 18,  0,
     19, 23,  0,  0, 20,  0,  0,  0,  0,
     24,  0,  0,  0,  0,  0,  0,  0,  0,
     18,  0,  0,  0,  0, 17,  0, 24,  0,
      0,  0,  0, 18, 19, 22,  0, 20, 23,
      0,  0, 25,  0,  0,  0, 24, 21, 17,
     20,  0,  0,  0, 24,  0, 17,  0,  0,
      0,  0,  0,  0, 17, 20,  0,  0,  0,
      0, 21, 56, 53, 50, 51, 55, 57, 54,
     49, 52, 54, 49, 57, 56, 52, 50, 53, 51,
     55, 51, 55, 52, 53, 54, 49, 50, 56, 57,
     52, 56, 54, 55, 53, 51, 57, 50, 49, 55,
     57, 53, 49, 50, 56, 52, 54, 51, 49, 50,
     51, 54, 57, 52, 55, 53, 56, 57, 51, 55,
     50, 56, 53, 49, 52, 54, 53, 52, 56, 57,
     49, 54, 51, 55, 50, 50, 54, 49, 52, 51,
     55, 56, 57, 53, 3, 0, 0, 0
  };
  
  private static byte[] levelFourPuzzle = new byte[] { 
      9,  0, 20, 18,  0,  0, 22,  0,  0,
     19, 25,  0, 22,  0,  0,  0,  0,  0,
      0,  0,  0,  0,  0, 19, 20, 17, 24,
      0,  0,  0,  0, 18, 21,  0,  0, 17,
      0,  0,  0,  0,  0, 20,  0, 24,  0,
      0, 19,  0,  0, 25,  0,  0,  0,  0,
      0,  0,  0,  0,  0,  0,  0, 23,  0,
     21,  0,  0, 25,  0,  0,  0,  0,  0,
     22,  0,  0, 24, 20, 25,  0,  0,  0,
      0,  0, 52, 50, 49, 56, 54, 53, 55, 51, 57, 51,
     54, 56, 50, 55, 57, 52, 49, 53,
     57, 53, 55, 51, 52, 49, 56, 50, 54, 56,
     51, 50, 53, 57, 54, 49, 52, 55, 49, 55,
     54, 52, 50, 56, 53, 57, 51, 53, 52, 57,
     55, 49, 51, 54, 56, 50, 50, 49, 51, 54,
     56, 55, 57, 53, 52, 55, 57, 53, 49, 51,
     52, 50, 54, 56, 54, 56, 52, 57, 53, 50,
     51, 55, 49, 4, 0, 0, 0
  };
  
  /** Sole constructor */
  public SudokuGame() {
    try {
      // logo stays null if the image is missing.
      logo = Image.createImage("/telderia/sudoku/Sudokulogo120x29.png");
    } catch (Exception e) { }
    display = Display.getDisplay(this);
    splash = new SplashCanvas(logo, getAppProperty("MIDlet-Version"));
    display.setCurrent(splash);
  }
  
  /** Loads the texts and the saved game data and sets up the user interface. */
  public void load() {
    String language = "text_default.txt";
    String platform = System.getProperty("microedition.platform");
    String property;
    if ((property = System.getProperty("microedition.locale")) != null)
      language = "text_" + property.substring(0, 2) + ".txt";
    InputStream in;
    
    // First try language specific text file, then default text file:
    if ((in = getClass().getResourceAsStream(language)) == null)
      in = getClass().getResourceAsStream("text_default.txt");
    DataInputStream input = new DataInputStream(in);
    ByteArrayOutputStream key = new ByteArrayOutputStream(), value = new ByteArrayOutputStream();
    byte b;
    texts = new Hashtable();
    
    // Read and analyze the file:
    StringBuffer sb = new StringBuffer();
    try {
      while (input.available() > 0) {
        switch ((b = input.readByte())) {
          // Only the first space on a line ends the key. Later spaces fall through and stay in the
          // value, so "cmdNew New game" maps "cmdNew" to "New game".
          case ' ':
            if (key.size() == 0) {
              key.write(value.toByteArray(), 0, value.size());
              value.reset();
              break;
            }  // else intentional fall through
          default:
            value.write(b);
            break;
          // Both CR and LF end a line. With CRLF the second terminator sees an empty key and
          // stores nothing.
          case '\r':
          case '\n':
            if (key.size() > 0) {
              sb.setLength(0);
              sb.append(value.toString());
              // Translate the escapes "\n", "\r" and "\\" to newline, carriage return and backslash:
              for (int i = 0; i < sb.length() - 1; i++)
                if (sb.charAt(i) == '\\')
                  switch (sb.charAt(i + 1)) {
                    case 'n':
                      sb.delete(i, i + 2);
                      sb.insert(i, '\n');
                      break;
                    case 'r':
                      sb.delete(i, i + 2);
                      sb.insert(i, '\r');
                      break;
                    case '\\':
                      sb.deleteCharAt(i);
                      break;
                    default:
                      break;
                  }
              texts.put(key.toString(), sb.toString());
              key.reset();
              value.reset();
            }
            break;
        }
        // Yields once per byte so other threads get a turn during the read.
        Thread.yield();
      }
    } catch (Exception e) { 
      e.printStackTrace();
    }
    
    // Load a puzzle etc:
    if (puzzle == null) {
      long elapsed = 0;
      int variant = 0;
      boolean touchLayout = false;
      puzzle = new SudokuBoard();
      byte[] data;
      try {
        RecordStore rs = RecordStore.openRecordStore("GameData", true);
        // Records 1 to 7 must exist, because the code below reads and sets them by fixed id. On a
        // new store the added ids run from 1 upwards.
        while (rs.getNumRecords() < 7)
          rs.addRecord(null, 0, 0);
        // Anything other than a 6-byte record 1 gets a new serial code, including the empty record
        // created just above.
        if (rs.getRecordSize(1) != 6) { // generate a serial code
          Random r = new Random();
          serialCode[0] = 'A';
          for (int i = 1; i < 6; i++) {
            // Math.abs(r.nextInt()) % 35 gives 0..34, so this yields '1'..'9' or a value above '9'
            // that the next step maps to a letter. For example, 10 gives 59, and 59 - '9' + '@' =
            // 66, which is 'B'.
            serialCode[i] = (byte)(Math.abs(r.nextInt()) % 35 + '1');
            if (serialCode[i] > '9') {
              serialCode[i] -= '9'; 
              serialCode[i] += '@'; // A, B, ...
            }
            switch (serialCode[i]) {
              // 'I' and 'O' are bumped to 'J' and 'P', so no code character is either of them.
              case 'I':   // exclude capital 'I'.
              case 'O':   // exclude capital 'O'.
                serialCode[i]++;
                break;
              default:
                break;
            }
          }
          rs.setRecord(1, serialCode, 0, serialCode.length);
        }
        else {
          serialCode = rs.getRecord(1);
        }

        try {
          int field = 0;
          try {
            // Record 2 holds "elapsed,difficulty,variant,registeredCode,layout" in the order saveGame
            // writes it. Fields that are missing or fail to parse keep the defaults set above. For
            // an empty record, getRecord returns null and the whole block falls back to those
            // defaults.
            data = rs.getRecord(2);  // game session data
            String save = new String(data);
            int comma;
            do {
              if ((comma = save.indexOf(',')) >= 0) {
                sb.setLength(0);
                sb.append(save.substring(0, comma));
                save = save.substring(comma + 1);
              } else {
                sb.setLength(0);
                sb.append(save);
              }
              switch (field++) {
                case 0: elapsed = Long.parseLong(sb.toString()); break;
                case 1: difficulty = Byte.parseByte(sb.toString()); break;
                case 2: variant = Integer.parseInt(sb.toString()); break;
                case 3: registeredCode = Integer.parseInt(sb.toString()); break;
                case 4: touchLayout = Integer.parseInt(sb.toString()) > 0; break;
              }
            } while (comma >= 0);
          } catch (Exception e) {}
          // Runs even when record 2 could not be read, in which case registeredCode is 0.
          if (CodeDialog.verifyCode(serialCode, registeredCode))
            unregistered = false;

          // The playing table:
          data = rs.getRecord(3);
          // getRecord gives null for the zero-length record 3 that saveGame writes when there is
          // no state, so no board is loaded.
          if (data != null)
            puzzle.loadState(data);
          
          // Puzzle data if no games saved:
          for (int i = 4; i <= 7; i++) {
            // Only empty slots get the built-in puzzle. startLevel cuts a used slot down to one
            // byte, and that byte keeps it from being refilled here.
            if (rs.getRecordSize(i) < 1) {
              switch (i) {
                case 4:
                  rs.setRecord(i, levelOnePuzzle, 0, levelOnePuzzle.length);
                  break;
                case 5:
                  rs.setRecord(i, levelTwoPuzzle, 0, levelTwoPuzzle.length);
                  break;
                case 6:
                  rs.setRecord(i, levelThreePuzzle, 0, levelThreePuzzle.length);
                  break;
                case 7:
                  rs.setRecord(i, levelFourPuzzle, 0, levelFourPuzzle.length);
                  break;
              }
            }
          }
        } finally {
          // The store is closed even when reading fails.
          rs.closeRecordStore();
        }
      } catch (Exception e) {}
          
      // Instantiate the background melody player:
      try {
        InputStream is = getClass().getResourceAsStream("/telderia/sudoku/no2.mid");
        try {
          data = new byte[is.available()];
          is.read(data);
        } finally {
          is.close();
        }
        // Any failure here leaves player null and the game runs silently.
        player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        player.prefetch();
      } catch (Exception e) {
        // The game runs without background music if the player can't be created.
      }

      // Create commands:
      int[] priority = new int[9];
      // MIDP command priority: a lower number means more important.
      for (int i = 0; i < priority.length; i++)
        priority[i] = 1;
      
      // Sony Ericsson keeps Undo at 1 and gets Close at 2. Other platforms get Undo at 2 and Close
      // at 7, and so does a phone that names no platform.
      if (platform == null)
        platform = "";
      if (platform.toLowerCase().startsWith("sonyericsson")) {
        isSonyEricsson = true;
        priority[6] = 2;
      }
      else if (platform.toLowerCase().startsWith("nokia")) {
        priority[0] = 2;
        priority[6] = 7;
      }
      else {
        priority[0] = 2;
        priority[6] = 7;
      }
      
      undoCommand = new Command(getText("cmdUndo"), priority[0], 1);
      helpCommand = new Command(getText("cmdHelp"), priority[1], 2);
      newCommand = new Command(getText("cmdNew"), priority[2], 3);
      solveCommand = new Command(getText("cmdSolve"), priority[3], 4);
      restartCommand = new Command(getText("cmdRestart"), priority[4], 5);
      rulesCommand = new Command(getText("cmdRules"), priority[5], 6);
      closeCommand = new Command(getText("cmdClose"), priority[6], 7);
      if (unregistered)
        registerCommand = new Command(getText("cmdRegister"), priority[7], 8);
      
      canvas = new BoardCanvas(puzzle, player, player, timer, elapsed, 
          display.isColor(), touchLayout, logo, display);
      canvas.addCommand(closeCommand);
      canvas.addCommand(newCommand);
      canvas.addCommand(restartCommand);
      canvas.addCommand(solveCommand);
      canvas.addCommand(undoCommand);
      canvas.addCommand(helpCommand);
      canvas.addCommand(rulesCommand);
      if (registerCommand != null)
        canvas.addCommand(registerCommand);
      canvas.setCommandListener(this);
      canvas.hintLevel = hintLevel;
      canvas.setVariant(variant);
    }
    // On a resume load runs again, and the splash was already shown and dropped.
    if (splash != null)
      splash.showSplash();
    splash = null;
    display.setCurrent(canvas);
    // 0 empty cells means a finished board and 81 means a blank one. In both cases the new-game
    // menu is offered straight away.
    if (puzzle.emptyCells == 0 || puzzle.emptyCells == 81) {
      canvas.setOverlay(new NewGameMenuItem(this, canvas));
      canvas.repaint();
    }
    canvas.serviceRepaints();
    // The generator starts only after the board is on screen.
    generator = new GameDataSaver();
    generator.start();
  }
  
  /** Start the application. */
  public void startApp() {
    new LoadThread(this).start();
  }

  /** Called when the MIDlet is paused. Currently does nothing. */
  public void pauseApp() {
  }
  
  /** Saves the game session and the playing table to the record store. */
  private void saveGame() throws RecordStoreException  {
    RecordStore rs = RecordStore.openRecordStore("GameData", true);
    try {
      byte[] data;
      StringBuffer sb = new StringBuffer();
      sb.append(canvas.getElapsedMillis());                                             // elapsed
      sb.append(',').append(difficulty);                                                // level
      sb.append(',').append(canvas.variant);                                            // variant
      sb.append(',').append(registeredCode);                                            // unlock code
      // Written as '1' or '0'. load treats any value above 0 as the touch layout.
      sb.append(',').append(canvas.hasLayout() ? '1' : '0');                            // layout modifier
      data = sb.toString().getBytes();
      rs.setRecord(2, data, 0, data.length);
      
      // A null state is stored as a zero-length record, which load reads back as null.
      if ((data = puzzle.saveState()) != null)
        rs.setRecord(3, data, 0, data.length);
      else
        rs.setRecord(3, data, 0, 0);  
    } finally {
      rs.closeRecordStore();
    }
  }
  
  /** Restarts the current game. */
  public final void refreshBoard() {
    puzzle.clearEntries();
    canvas.setBoard(puzzle);
  }
  
  /** Called when the MIDlet is to quit. */
  public void destroyApp(boolean unconditional) {
    try {
      saveGame();
    } catch (Exception e) {}
  }
  
  /** Called when a command is issued. */
  public void commandAction(Command c, Displayable comp) {
    try {
      // Solve and Help would change a puzzle that the generator thread is still generating.
      if (puzzle.generating && (c == solveCommand || c == helpCommand))
        return;
      boolean message = false;
      // Any command first closes an open overlay. On Sony Ericsson, Close pressed while an overlay
      // was open only dismisses that overlay.
      if (canvas.overlay != null) { // An overlay such as a menu is open
        canvas.setOverlay(null);
        message = true;
      }
      if (c == closeCommand) {
        if (message && isSonyEricsson)
          return;
        destroyApp(false);
        notifyDestroyed();
      } else if (c == newCommand) {
        canvas.setOverlay(new NewGameMenuItem(this, canvas));
      } else if (c == solveCommand) {
        try {
          int solutions;
          // Exactly one solution shows no message. Zero or more than one each get their own text.
          if ((solutions = puzzle.solve(5, false)) < 1)
            canvas.setOverlay(new MessageBox(getText("msgNoSol"), canvas, 90));
          else if (solutions > 1)
            canvas.setOverlay(new MessageBox(getText("msgMoreSol"), canvas, 90));
        } catch (GameException e) {
          canvas.setOverlay(new MessageBox(getText("msgNoSol"), canvas, 90));
        } catch (BlankScreen e) { 
          canvas.setOverlay(new MessageBox("Error 1", canvas, 90));
        }
        canvas.refresh();
      } else if (c == restartCommand) {
        canvas.setOverlay(new RestartDialog(this, canvas));
      } else if (c == undoCommand) {
        undoMove();
      } else if (c == helpCommand) {
        Cell target = new Cell();
        // Wrong entries are offered for undo before any hint.
        if (puzzle.getWrongCount() > 0)
          canvas.setOverlay(new UndoMenuItem(this,  canvas));
        else if (puzzle.nextHint(target))
          canvas.setOverlay(new HintMenuItem(target, canvas, puzzle));
      } else if (c == rulesCommand) {
        canvas.setOverlay(new MessageBox(SudokuGame.getText("msgRules"), 
            canvas, 90, Font.SIZE_SMALL));
      } else if (c == registerCommand) {
        StringBuffer sb = new StringBuffer(getText("msgRegister"));
        // msgRegister must contain "$x$". Otherwise indexOf returns -1, delete throws, and the
        // catch below only refreshes the canvas.
        int x = sb.toString().indexOf("$x$");
        sb.delete(x, x + 3);
        sb.insert(x, new String(serialCode));
        canvas.setOverlay(new ConfirmDialog(sb.toString(), this, canvas));
      }
    } catch (Exception ex) {
      canvas.refresh();
    }
  }
  
  /** Returns a text message identified by the key. The default keyboard
   * language is used to choose language for the text. */
  public static String getText(final String key) {
    String result;
    // Missing keys return the key itself. Relies on load having filled texts.
    if ((result = (String)texts.get(key)) == null)
      result = key;
    return result;
  }

  /** Performs the "undo" move on the current game. */
  public final void undoMove() {
    canvas.undoMove();
  }
  
  /** Starts a game of the specified level.
   * @param level the game level, valid range [1..4]
   */
  public final void startLevel(final int level) {
    // Levels above 1 require registration:
    if (unregistered && level > 1) {
      commandAction(registerCommand, null);
      return;              
    }
    
    // Locate the correct resource:
    byte[] data = null;
    int slot = 0;

    // Check if the application was already generating a puzzle of the proper level:
    if (puzzle.generating && puzzle.difficulty == level)
      return;
    
    // The slot is read and cut to one byte while holding the generator's monitor.
    synchronized (generator) {
      try {
        RecordStore rs = RecordStore.openRecordStore("GameData", true);
        try {
          switch (level) {
            case 1:
              slot = 4;
              break;
            case 2:
              slot = 5;
              break;
            case 3:
              slot = 6;
              break;
            case 4:
              slot = 7;
              break;
          }
        
          // Update the database and start to generate the next puzzle if necessary:
          if (slot > 0 && rs.getRecordSize(slot) > 1) {
            data = rs.getRecord(slot);
            rs.setRecord(slot, data, 0, 1);
            // If the generator thread was terminated, this will start it:
            if (!generator.isAlive()) {
              generator = new GameDataSaver();
              generator.start();
              Thread.yield();
            }
          }
        } finally {
          rs.closeRecordStore();
        }
      } catch (Exception e) { }
    }
    
    try {
      // If a puzzle file was found, start using it:
      if (data != null) {
        puzzle = new SudokuBoard();
        puzzle.loadState(data);
        canvas.setBoard(puzzle);
      }
      else {
        // See if the generator thread is generating a puzzle of this level:
        puzzle = generator.takeData(level);
      
        // No puzzle under way, generate one now:
        if (puzzle == null) {
          puzzle = new SudokuBoard();
          puzzle.listener = canvas;
          canvas.setBoard(puzzle);
          // While generating on demand, the background generator drops to minimum priority.
          generator.setPriority(Thread.MIN_PRIORITY);
          puzzle.generate(level);
        } else {
          // The generator thread finishes the puzzle behind the progress bar:
          puzzle.listener = canvas;
          canvas.setBoard(puzzle);
          canvas.setProgress(1);
          // The generator finishes it for the game, so it goes back to normal priority.
          generator.setPriority(Thread.NORM_PRIORITY);
        }
      }
      // Only reached if no exception occurred above.
      difficulty = (byte)level;
      
    } catch (Exception e) {
    }
  }

  public final void clearBoard() {
    puzzle = new SudokuBoard();
    canvas.setBoard(puzzle);
  }  
  
  public final void showRegistration() {
    StringBuffer sb = new StringBuffer(getText("msgReg"));
    int x = sb.toString().indexOf("$x$");
    // msgReg must contain "$x$". If it doesn't, this throws to the caller.
    sb.delete(x, x + 3);
    sb.insert(x, new String(serialCode));
    new CodeDialog(serialCode, this, getText("msgRegHead"), sb.toString());
  }
  
  public final void registerCode(int code) {
    MessageBox mb;
    if (CodeDialog.verifyCode(serialCode, code)) {
      registeredCode = code;
      unregistered = false;

      // Save the game:
      try {
        // The Register command is removed only after the code has been saved.
        saveGame();
        canvas.removeCommand(registerCommand);
      } catch (Exception e) {
      }
      mb = new MessageBox(getText("msgRegOk"), canvas, 70);
    }
    else {
      mb = new MessageBox(getText("msgRegFail"), canvas, 70);
    }
    canvas.setOverlay(mb);
  }
}
