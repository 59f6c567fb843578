/*
 * Renders and drives an interactive Sudoku board on a MIDP canvas. The static picture is rendered
 * into an off-screen image by renderBoard whenever the board or colours change. paint copies that
 * image and then adds the cursor or the win animation, and any overlay. Keys and pointer taps edit
 * the SudokuBoard: a digit is entered when its key is released, with a timer task armed while it
 * is held. Play time is a banked total plus a running start stamp; it pauses while an overlay is
 * shown and when the puzzle is solved. A shared java.util.Timer runs both the long-press task and
 * the repaint task that animates the solved board.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import telderia.sudoku.SudokuGame;

/**
 * Draws a 9x9 board into an off-screen buffer, then paints the cursor, win animation, progress
 * screen and overlay over it. Block borders are two pixels wide, so a cell's left edge is originX
 * + 1 + col * cellSize + col / 3.
 */
public final class BoardCanvas extends Canvas {

    /**
     * When false, renderBoard skips the block shading.
     */
    private boolean colorDisplay;

    /**
     * Left pixel of the grid's outer line; initLayout moves it in landscape.
     */
    private int originX;

    /**
     * Top pixel of the grid's outer line; initLayout moves it in portrait.
     */
    private int originY;

    /**
     * Pixel distance between grid lines, not counting block borders; set by computeGrid and
     * reduced by initLayout.
     */
    private int cellSize;

    private Font normalFont;

    private Font boldFont;

    private int cursorCol;

    private int cursorRow;

    private SudokuBoard board = null;

    /**
     * -1 while playing; any other value is a percentage shown on the generation screen.
     */
    private int progress = -1;

    /**
     * 0 disables checks on entry; 1 or more rejects digits that isValidDigit refuses, and above 1
     * passes true as its last argument.
     */
    public byte hintLevel = 0;

    private Player errorPlayer;

    private Player winPlayer;

    /**
     * Cell marked by the disc drawn behind it, or null; cleared on every erase and every
     * successful entry.
     */
    private Cell highlightCell;

    /**
     * While set, it receives every key and is painted last; setOverlay also pauses the clock.
     */
    public MessageBox overlay = null;

    private boolean solved = false;

    /**
     * True between a digit press and its release; keyReleased enters nothing without it.
     */
    private boolean digitPending = false;

    /**
     * Digit whose possible cells are marked, or 0 for none.
     */
    private char highlightDigit = 0;

    private Timer timer;

    private RepaintTask repaintTask;

    /**
     * Long-press task for the held digit; null when none is scheduled.
     */
    private GameTimerTask longPressTask;

    /**
     * Position in the 31-step animation cycle.
     */
    private int animStep = 0;

    /**
     * Paint count that selects the animation colour.
     */
    private int animTick = 0;

    // Border cells traced clockwise for the win animation
    private int waveCols[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0};

    private int waveRows[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8,
        8, 8, 8, 8, 8, 8, 8, 8, 7, 6, 5, 4, 3, 2, 1};

    /**
     * Start of the current running span; 0 while the clock is stopped.
     */
    private long startTime;

    /**
     * Play time banked from finished spans.
     */
    private long elapsedMs;

    /**
     * Colour scheme index, 0 to 4.
     */
    public int variant;

    private int bgColor, accentColor, panelColor, textColor, cursorColor, gridColor, markColor;

    /**
     * Top of the number bar in portrait.
     */
    private int numberBarY;

    private Image buffer;

    private Image splashImage;

    private Display display;

    /**
     * At most one of these two flags is set, by initLayout.
     */
    private boolean landscapeMode = false;

    private boolean numberBar = false;

    /**
     * True once initLayout has set up a layout, either from the constructor flag or on the first
     * pointer press.
     */
    public final boolean hasLayout() {
        return landscapeMode || numberBar;
    }

    /**
     * Order matters: computeGrid creates the off-screen buffer that setVariant and initLayout
     * render into, so it must run first. The elapsed argument seeds the banked play time, and
     * resumeTimer starts counting from now. toLayout reserves the touch layout at once instead of
     * waiting for the first pointer press.
     */
    public BoardCanvas(SudokuBoard board, Player ePlayer, Player wPlayer, final Timer timer, long elapsed, final boolean colorDisplay, boolean toLayout, Image splash, final Display display) {

        this.errorPlayer = ePlayer;
        this.winPlayer = wPlayer;
        this.timer = timer;
        this.display = display;

        this.colorDisplay = colorDisplay;
        computeGrid(getWidth(), getHeight());

        cursorRow = 0;
        cursorCol = 0;
        this.board = board;
        elapsedMs = elapsed;
        setVariant(0);
        if (toLayout) {
            initLayout();
        }
        resumeTimer();
        splashImage = splash;

    }

    /**
     * Picks one of five colour schemes. The argument is taken modulo 5, so the '#' key can pass
     * variant + 1 and wrap from 4 back to 0. The buffer is then re-rendered, because paint only
     * copies it and would otherwise keep the old colours.
     */
    public final void setVariant(final int i) {

        variant = i % 5;
        switch (variant) {
            case 0:
                bgColor = 0x40;
                accentColor = 0xffffff;
                panelColor = 0xE7E7FF;
                textColor = 0x0;
                cursorColor = 0x7F7FFF;
                gridColor = 0x0;
                markColor = 0xFF4040;
                break;
            case 1:
                bgColor = 0x400040;
                accentColor = 0xffffff;
                panelColor = 0xFFE7E7;
                textColor = 0x0;
                cursorColor = 0xFF6FFF;
                gridColor = 0x0;
                markColor = 0x4040FF;
                break;
            case 2:
                bgColor = 0xffffff;
                accentColor = 0xffffff;
                panelColor = 0xffffff;
                textColor = 0x0;
                cursorColor = 0x7F7FFF;
                gridColor = 0x0;
                markColor = 0xFF4040;
                break;
            case 3:
                bgColor = 0xffffff;
                accentColor = 0xFFFF80;
                panelColor = 0xFFFFC0;
                textColor = 0x60;
                cursorColor = 0x7F7FFF;
                gridColor = 0x60;
                markColor = 0xFF4040;
                break;
            case 4:
                bgColor = 0x0;
                accentColor = 0x0;
                panelColor = 0x303030;
                textColor = 0x7FFF00;
                cursorColor = 0x800000;
                gridColor = 0x00DF00;
                markColor = 0xFF4040;
                break;
        }
        renderBoard(buffer.getGraphics());
        repaint();
    }

    /**
     * Runs at most once; the early return stops a second call from doubling the margin again. The
     * free margin on the longer axis (left in landscape, top in portrait) is doubled, which pushes
     * the grid to the far edge and turns that margin into a strip. While the strip is narrower
     * than a cell plus three pixels, each pass shrinks cellSize by one pixel and frees nine pixels
     * for the strip. Example: a 176x180 portrait screen has cellSize 19 and originY 3. The strip
     * grows from 5 to 14 (cell 18), then to 23 (cell 17), and stops, so originY becomes 23 and
     * numberBarY becomes (23 - 18) / 2 = 2.
     */
    private void initLayout() {

        if (landscapeMode || numberBar) {
            return;
        }

        int strip;
        if (getWidth() > getHeight()) {
            landscapeMode = true;
            originX = originX * 2 - 1;
            strip = originX;
        } else {
            numberBar = true;
            originY = originY * 2 - 1;
            strip = originY;
        }

        while (strip + 3 < cellSize) {
            strip += 9;
            cellSize--;
        }
        // The grid moves to the far side of the widened strip.
        if (landscapeMode) {
            originX = strip;
        } else {
            originY = strip;
        }

        // Centres the bar, one cell plus one pixel tall, inside the strip; only portrait draws it,
        // since renderBoard checks numberBar.
        numberBarY = (strip - (cellSize + 1)) / 2;
        renderBoard(buffer.getGraphics());

    }

    /**
     * Fits nine cells plus two extra pixels for the doubled block borders to the shorter side,
     * then centres the grid. Example: on 176x208, cellSize is (176 - 2) / 9 = 19, originX is (176
     * - 173) / 2 = 1 and originY is (208 - 173) / 2 = 17.
     */
    private void computeGrid(final int w, final int h) {

        if (w < h) {
            cellSize = (w - 2) / 9;
        } else {
            cellSize = (h - 2) / 9;
        }
        originX = (w - 9 * cellSize - 2) / 2;
        originY = (h - 9 * cellSize - 2) / 2;

        // Tries large, then medium, then small monospace fonts, and keeps the first whose baseline
        // is below cellSize so that a digit fits in a cell; size records the choice for the italic
        // fallback.
        int size = Font.SIZE_LARGE;
        normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

        if (normalFont.getBaselinePosition() >= cellSize) {
            size = Font.SIZE_MEDIUM;
            normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        if (normalFont.getBaselinePosition() >= cellSize) {
            size = Font.SIZE_SMALL;
        	normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }

        // If the platform returns the same font for bold and plain, fixed digits would look like
        // entered ones, so italic is used to set them apart.
        if (normalFont == boldFont) {
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, size);
        }

        // If even the small font does not fit, the cell grows to the baseline height.
        if (normalFont.getBaselinePosition() >= cellSize) {
        	cellSize = normalFont.getBaselinePosition();
        }

        // The buffer covers the whole canvas so that paint can copy it at 0,0.
        buffer = Image.createImage(w, h);
        renderBoard(buffer.getGraphics());
    }

    /**
     * A startTime of zero means the clock is stopped; otherwise the span since startTime is added
     * to the banked total without changing any state.
     */
    public final long getElapsedMillis() {
        if (startTime > 0) {
            return System.currentTimeMillis() - startTime + elapsedMs;
        } else {
            return elapsedMs;
        }
    }

    /**
     * Banks the running span into elapsedMs and stops the clock; a call while the clock is stopped
     * does nothing.
     */
    private void pauseTimer() {
        if (startTime > 0) {
            elapsedMs += System.currentTimeMillis() - startTime;
            startTime = 0;
        }
    }

    /**
     * Starts a new span only if the clock is stopped, so repeated calls do not drop time already
     * running.
     */
    private void resumeTimer() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Leaves the clock stopped at zero; setBoard calls resumeTimer right after.
     */
    private void resetTimer() {
        startTime = 0;
        elapsedMs = 0;
    }

    /**
     * An overlay pauses the clock, so time spent reading a message is not counted; clearing it
     * with null resumes the clock.
     */
    public final void setOverlay(MessageBox overlay) {
        this.overlay = overlay;
        if (this.overlay == null) {
            resumeTimer();
        } else {
            pauseTimer();
        }
        repaint();
    }

    /**
     * Paints everything that does not depend on the cursor or the animation, back to front:
     * background, block shading, highlight disc, candidate marks, grid lines, digits, then the
     * number bar. Later layers cover earlier ones, so the grid and digits stay visible over the
     * disc and the marks.
     */
    private void renderBoard(Graphics g) {

        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The corner and centre blocks get panelColor and the four edge blocks get accentColor,
        // which gives a checkerboard of 3x3 blocks. panelSize, 3 * cellSize - 1, fills a block up
        // to its border lines but not over them.
        if (colorDisplay) {
            int panelSize = cellSize * 3 - 1;
            g.setColor(accentColor);
            g.fillRect(originX + cellSize * 3 + 2, originY + 1, panelSize, panelSize);
            g.fillRect(originX + 1, originY + cellSize * 3 + 2, panelSize, panelSize);
            g.fillRect(originX + cellSize * 6 + 3, originY + cellSize * 3 + 2, panelSize, panelSize);
            g.fillRect(originX + cellSize * 3 + 2, originY + cellSize * 6 + 3, panelSize, panelSize);

            g.setColor(panelColor);
            g.fillRect(originX + 1, originY + 1, panelSize, panelSize);
            g.fillRect(originX + cellSize * 6 + 3, originY + 1, panelSize, panelSize);
            g.fillRect(originX + cellSize * 3 + 2, originY + cellSize * 3 + 2, panelSize, panelSize);
            g.fillRect(originX + 1, originY + cellSize * 6 + 3, panelSize, panelSize);
            g.fillRect(originX + cellSize * 6 + 3, originY + cellSize * 6 + 3, panelSize, panelSize);

        }

        // The disc is skipped once the puzzle is solved. Its left edge gains one pixel for each
        // block border passed (columns 3 to 5 add 1, columns 6 to 8 add 2), and it reaches
        // cellSize / 4 past every side of the cell. With cellSize 19 that margin is 4, giving a
        // circle 26 pixels wide.
        if (!solved && highlightCell != null) {
            g.setColor(markColor);
            g.setStrokeStyle(Graphics.SOLID);
            int x = highlightCell.col * cellSize + 1 + originX;
            if (highlightCell.col > 2) {
                x++;
            }
            if (highlightCell.col > 5) {
                x++;
            }
            int y = highlightCell.row * cellSize + 1 + originY;
            if (highlightCell.row > 2) {
                y++;
            }
            if (highlightCell.row > 5) {
                y++;
            }
            int d = cellSize / 4;
            g.fillArc(x - d, y - d, cellSize + 2 * d - 1, cellSize + 2 * d - 1, 0, 360);
        }

        // Marks every empty cell where isValidDigit accepts highlightDigit, using a rectangle
        // inset one pixel inside the cell's lines. Here x is the column and y the row, the same
        // order used for getValue.
        if (board != null && highlightDigit != 0) {
            g.setColor(markColor);
            g.setStrokeStyle(Graphics.SOLID);

            int x, y;
            for (x = 0; x < 9; x++) {
                for (y = 0; y < 9; y++) {
                    if (board.isValidDigit(highlightDigit, x, y, false)
                            && board.getState(x, y) == SudokuBoard.STATE_EMPTY) {
                        g.fillRect(originX + cellSize * x + x / 3 + 2,
                                originY + cellSize * y + y / 3 + 2,
                                cellSize - 3, cellSize - 3);
                    }
                }
            }
        }


        // Ten lines run each way, cellSize apart. After the third and sixth line a second,
        // adjacent line is drawn and the offset shifts by one pixel, making block borders two
        // pixels wide. With cellSize 19 the lines sit at 0, 19, 38, 57-58, 77, 96, 115-116, 135,
        // 154 and 173, ending at 9 * cellSize + 2.
        g.setColor(gridColor);
        g.setStrokeStyle(Graphics.SOLID);
        int i = 0;
        for (int ii = 0; ii < 10; ++ii) {
            g.drawLine(originX, originY + i, originX + 9 * cellSize + 2, originY + i);

            g.drawLine(originX + i, originY, originX + i, originY + 9 * cellSize + 2);
            if (ii == 3 || ii == 6) {
                ++i;
                g.drawLine(originX, originY + i, originX + 9 * cellSize + 2, originY + i);
                g.drawLine(originX + i, originY, originX + i, originY + 9 * cellSize + 2);
            }
            i += cellSize;
        }

        // Centres each glyph vertically by placing the baseline half of the font's spare height
        // above the cell's bottom line. Example: with cellSize 19 and baseline 14, the baseline is
        // at originY + 19 - (21 - 14) / 2 = originY + 16.
        int baselineY = originY + cellSize - ((cellSize + 2) - (normalFont.getBaselinePosition())) / 2;
        if (board != null) {
            for (int y = 0; y < 9; y++) {
                // Starts at the horizontal centre of the first column; each step adds cellSize,
                // plus one pixel after columns 2 and 5 to cross the block borders.
                int baseLineX = originX + ((cellSize - 1) / 2) + 1;
                for (int x = 0; x < 9; x++) {
                    if (board.isFixed(x, y)) {
                        g.setFont(boldFont);
                    } else {
                        g.setFont(normalFont);
                    }
                    // Trial-state cells use markColor and all others textColor; fixed cells use
                    // the bold font.
                    if (board.getState(x, y) == SudokuBoard.STATE_TRIAL) {
                        g.setColor(markColor);
                    } else {
                        g.setColor(textColor);
                    }

                    g.drawChar(board.getValue(x, y), baseLineX, baselineY, Graphics.HCENTER | Graphics.BASELINE);
                    baseLineX += cellSize;
                    if (x == 2 || x == 5) {
                        ++baseLineX;
                    }
                }
                baselineY += cellSize;
                if (y == 2 || y == 5) {
                    ++baselineY;
                }
            }
        }

        // Portrait only. The bar has nine cells, cellSize apart from originX + 1 with no block
        // gaps, each showing its digit '1' to '9' in markColor. pointerPressed maps taps back to
        // digits using the same spacing.
        if (numberBar) {
            g.setColor(accentColor);
            g.fillRect(originX + 1, numberBarY + 1, 9 * cellSize, cellSize - 1);

            g.setColor(gridColor);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(originX + 1, numberBarY, originX + 1 + 9 * cellSize, numberBarY);
            g.drawLine(originX + 1, numberBarY + cellSize, originX + 1 + 9 * cellSize, numberBarY + cellSize);

            int x = originX + 1;
            for (int ii = 0; ii < 10; ii++) {
                g.drawLine(x, numberBarY, x, numberBarY + cellSize);
                x += cellSize;
            }

            g.setFont(boldFont);
            g.setColor(markColor);
            x = originX + ((cellSize - 1) / 2) + 1;
            // Uses the same vertical centring as the grid digits, measured from the bar's top
            // line.
            int y = numberBarY + cellSize - (cellSize + 2 - normalFont.getBaselinePosition()) / 2;
            for (char k = '1'; k <= '9'; k++) {
                g.drawChar(k, x, y, Graphics.HCENTER | Graphics.BASELINE);
                x += cellSize;
            }
        }

    }

    /**
     * Draws only one cell's glyph, with renderBoard's font and colour rules and no background; the
     * caller paints any fill first. Empty cells (value ' ') draw nothing. Because nothing is
     * cleared, drawing over a cell that already shows a digit would overlap the two glyphs.
     */
    private void drawCell(Graphics g, int x, int y) {

        char num = board.getValue(x, y);

        if (num == ' ') {
            return;
        }

        int baseLineY = originY + cellSize - ((cellSize + 2) - (normalFont.getBaselinePosition())) / 2 + y * cellSize + y / 3;
        int baseLineX = originX + ((cellSize - 1) / 2) + 1 + x * cellSize + x / 3;
        if (board.isFixed(x, y)) {
            g.setFont(boldFont);
        } else {
            g.setFont(normalFont);
        }
        if (board.getState(x, y) == SudokuBoard.STATE_TRIAL) {
            g.setColor(markColor);
        } else {
            g.setColor(textColor);
        }
        g.drawChar(num, baseLineX, baseLineY, Graphics.HCENTER | Graphics.BASELINE);

    }

    public final void paint(Graphics g) {

        // -1 means normal play; any other value shows the generation screen instead of the board.
        if (progress != -1) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(0x0);
            g.drawString(SudokuGame.getText("msgCalculating"), getWidth() / 2, getHeight() * 3 / 4, Graphics.HCENTER | Graphics.BASELINE);
            // The bar spans 80% of the width at mid height, and fill scales the percentage to the
            // bar's inner width. Example: at width 176, progWidth is 140 and left is 18, and 50%
            // fills 50 * 139 / 100 = 69 pixels.
            int progWidth = getWidth() * 8 / 10;
            int left = (getWidth() - progWidth) / 2;
            int top = getHeight() / 2;
            int fill = progress * (progWidth - 1) / 100;
            g.setColor(gridColor);
            g.drawRect(left, top, progWidth, 5);
            g.setColor(markColor);
            g.fillRect(left + 1, top + 1, fill, 4);

        } else {

            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            // RepaintTask repaints every 250 ms while solved, and each paint advances the
            // animation. animStep cycles from 0 to 30. In the first half the start cell is
            // animStep % 3, and in the second half that phase runs backwards, so every third
            // border cell lights up and the pattern travels round the border one way and then
            // back. The colour changes every 8 paints, cycling through four values.
            if (solved) {
                animStep++;
                animStep %= 31;
                animTick++;

                int start;
                if (animStep <= 15) {
                    start = animStep % 3;
                } else {
                    start = 2 - animStep % 3;
                }
                // m steps by 3 over the 32 border cells, lighting 11 cells when start is 0 or 1
                // and 10 when start is 2.
                for (int m = start; m < 32; m = m + 3) {

                    switch ((animTick / 8) % 4) {
                        case 0:
                            g.setColor(0x96FF96);
                            break;
                        case 1:
                            g.setColor(0xFF9696);
                            break;
                        case 2:
                            g.setColor(0x9696FF);
                            break;
                        case 3:
                            g.setColor(0xFF96FF);
                            break;
                    }

                    int column = waveCols[m];
                    int row = waveRows[m];

                    int x = column * cellSize + 1 + originX;
                    if (column > 2) {
                        x++;
                    }
                    if (column > 5) {
                        x++;
                    }
                    int y = row * cellSize + 1 + originY;
                    if (row > 2) {
                        y++;
                    }
                    if (row > 5) {
                        y++;
                    }
                    // Each lit cell is filled inside its lines, and its digit is redrawn over the
                    // fill.
                    g.fillRect(x, y, cellSize - 1, cellSize - 1);
                    drawCell(g, column, row);
                }


            } else {
                // The cursor is painted over the copied buffer rather than into it, so moving the
                // cursor needs only a repaint, not a re-render.
                g.setColor(cursorColor);
                int x = cursorCol * cellSize + 1 + originX;
                if (cursorCol > 2) {
                    x++;
                }
                if (cursorCol > 5) {
                    x++;
                }
                int y = cursorRow * cellSize + 1 + originY;
                if (cursorRow > 2) {
                    y++;
                }
                if (cursorRow > 5) {
                    y++;
                }

                int fillSize = cellSize - 1;

                // On the highlighted cell the fill shrinks by one pixel on each side, leaving a
                // ring of the disc visible around the cursor.
                if (highlightCell != null && highlightCell.col == cursorCol && highlightCell.row == cursorRow) {
                    fillSize = fillSize - 2;
                    x += 1;
                    y += 1;
                }
                g.fillRect(x, y, fillSize, fillSize);
                drawCell(g, cursorCol, cursorRow);
            }

        }


        // The overlay is painted last so it sits over the board, the cursor and the animation.
        if (overlay != null) {
            overlay.drawBuffer(g);
        }

    }

    /**
     * Handling stops at the first of: the generation screen, an overlay (which receives the key),
     * or a solved board. Positive codes are character keys; negative codes are game or soft keys
     * and go to moveCursor.
     */
    public final void keyPressed(final int keyCode) {

        // While the progress screen is shown, the board is still being generated and takes no key.
        if (progress != -1) {
            return;
        }

        if (overlay != null) {
            overlay.dismiss(keyCode);
            return;
        }

        if (solved) {
            return;
        }

        if (keyCode > 0) {

            // A digit is not entered on press. A 1500 ms long-press task is scheduled once and
            // given the latest digit, and keyReleased cancels it and enters the digit. If
            // setHighlightDigit runs first, it clears digitPending, so the release enters nothing.
            if (keyCode >= '1' && keyCode <= '9') {
                digitPending = true;
                if (longPressTask == null) {
                    longPressTask = new GameTimerTask(this);
                    timer.schedule(longPressTask, 1500);
                }
                longPressTask.code = keyCode;
                return;
            }
            else if (keyCode == '0') {
                // '0' erases the cursor cell unless it is fixed. The highlight is dropped and the
                // whole buffer re-rendered, because the erased glyph and any disc must be removed
                // from it.
                if (board.isFixed(cursorCol, cursorRow)) {
                    return;
                }
                board.eraseCell(cursorCol, cursorRow);
                if (highlightCell != null) {
                    highlightCell = null;
                }
                renderBoard(buffer.getGraphics());
                repaint();
                return;
            }
            else if (keyCode == '#') {
                setVariant(variant + 1);
                return;
            }
            else if (keyCode == '*') {
                undoMove();
                return;
            }
        } else {
            moveCursor(keyCode);
        }
    }

    /**
     * Only navigation repeats while a key is held; digits and other character keys do not.
     */
    public final void keyRepeated(int keyCode) {

        if (solved) {
            return;
        }

        if (keyCode < 0) {
            moveCursor(keyCode);
        }
    }

    /**
     * Enters the digit on release. The finally block clears digitPending on every return path, so
     * one press gives at most one entry.
     */
    public final void keyReleased(int keyCode) {

        try {

            if (!digitPending) {
                return;
            }

            if (longPressTask != null) {
                longPressTask.cancel();
                longPressTask = null;
            }

            if (!(keyCode >= '1' && keyCode <= '9')) {
                return;
            }

            if (board.isFixed(cursorCol, cursorRow)) {
                return;
            }

            char oldValue = board.getValue(cursorCol, cursorRow);
            boolean redrawAll = oldValue != ' ';
            // Releasing the digit already in the cell erases it only in a touch layout, so a bar
            // tap acts as a toggle; with the keypad it does nothing.
            if (oldValue == keyCode) {
                if (numberBar || landscapeMode) {
                    board.eraseCell(cursorCol, cursorRow);
                    if (highlightCell != null) {
                        highlightCell = null;
                    }
                    renderBoard(buffer.getGraphics());
                    repaint();
                }
                return;
            }
            // With hints on, a digit rejected by isValidDigit plays the error sound and is not
            // entered. Exceptions from starting the player are ignored.
            if (hintLevel > 0) {
                if (!board.isValidDigit((char) keyCode, cursorCol, cursorRow, (hintLevel > 1))) {

                    try {
                        errorPlayer.start();
                    } catch (Exception ex) {
                    }

                    return;
                }
            }

            // Only a successful replaceValue updates the screen. Any highlight is dropped, and
            // redrawAll is also set if there was one, because its disc is part of the buffer.
            if (board.replaceValue((char) keyCode, cursorCol, cursorRow)) {
                redrawAll |= highlightCell != null;
                highlightCell = null;

                // No empty cells left means the puzzle is solved. The clock stops, the win sound
                // plays, the animation task starts if it is not already running, and the win
                // message is built from the elapsed time.
                if (board.emptyCells == 0) {

                    pauseTimer();

                    solved = true;
                    try {
                        winPlayer.start();
                    } catch (Exception ex) {
                    }

                    if (repaintTask == null) {
                        repaintTask = new RepaintTask(this);
                        timer.scheduleAtFixedRate(repaintTask, 250, 250);
                    }
                    pauseTimer();

                    // Replaces $m$ with whole minutes and $s$ with seconds, and inserts a leading
                    // zero at the same index for single-digit seconds. Example: 125000 ms gives m
                    // 2 and s 5, so $s$ becomes "05".
                    int m = (int) (elapsedMs / (1000L * 60L));
                    int s = (int) (elapsedMs / 1000L % 60L);
                    StringBuffer win = new StringBuffer(SudokuGame.getText("msgWin"));
                    int c = win.toString().indexOf("$m$");
                    win.delete(c, c + 3);
                    win.insert(c, m);
                    c = win.toString().indexOf("$s$");
                    win.delete(c, c + 3);
                    win.insert(c, s);
                    if (s < 10) {
                        win.insert(c, '0');
                    }

                    // If hints were used, msgWinHelp is appended and its $x$ is replaced with the
                    // count.
                    if (board.hintsUsed > 0) {
                        win.append(SudokuGame.getText("msgWinHelp"));
                        c = win.toString().indexOf("$x$");
                        win.delete(c, c + 3);
                        win.insert(c, board.hintsUsed);
                    }

                    setOverlay(new MessageBox(win.toString(), this, 75));

                }

                // An entry into an empty cell with no disc to remove only needs its glyph drawn
                // into the buffer. Replacing a digit or removing a disc needs a full re-render,
                // because drawCell does not clear the old glyph.
                if (redrawAll) {
                    renderBoard(buffer.getGraphics());
                } else {
                    drawCell(buffer.getGraphics(), cursorCol, cursorRow);
                }
                repaint();

            }

        } finally {
            digitPending = false;
        }

    }

    /**
     * Moves the cursor one cell and repaints a single rectangle covering the old and new cells,
     * starting from the upper or left one. At the grid edge the cursor stays put and only its own
     * cell is repainted; any action other than the four directions returns without a repaint.
     */
    private void moveCursor(int action) {

        int x = cursorCol * cellSize + 1 + originX;
        int y = cursorRow * cellSize + 1 + originY;

        int height = cellSize + 1;
        int width = cellSize + 1;

        switch (getGameAction(action)) {
            case Canvas.UP:
                if (cursorRow > 0) {
                    cursorRow--;
                    height = height + cellSize;
                    y -= cellSize;
                }
                break;
            case Canvas.DOWN:
                if (cursorRow < 8) {
                    cursorRow++;
                    height = height + cellSize;
                }
                break;
            case Canvas.LEFT:
                if (cursorCol > 0) {
                    cursorCol--;
                    width = width + cellSize;
                    x -= cellSize;
                }
                break;
            case Canvas.RIGHT:
                if (cursorCol < 8) {
                    cursorCol++;
                    width = width + cellSize;
                }
                break;
            default:
                return;
        }

        repaint(x, y, width, height);
    }

    /**
     * Clears digitPending and drops the long-press task reference, so releasing the held key
     * enters nothing. A code from '1' to '9' selects that digit for candidate marking, and any
     * other code turns marking off. The buffer is re-rendered because the marks are drawn into it.
     */
    public final void setHighlightDigit(int code) {

        digitPending = false;
        longPressTask = null;

        if (code >= '1' && code <= '9') {
            highlightDigit = (char) code;
        } else {
            highlightDigit = 0;
        }
        renderBoard(buffer.getGraphics());
        repaint();

    }

    /**
     * A tap inside the grid moves the cursor; the pixels of each block border passed are
     * subtracted before dividing by cellSize. Example: with cellSize 19, originX 1 and x 70, x
     * becomes 70 - 2 = 68, then 67 after passing 57, and 67 / 19 gives column 3.
     */
    public final void pointerPressed(int x, int y) {

        if (x > originX && x < originX + cellSize * 9 + 3
                && y > originY && y < originY + cellSize * 9 + 3) {

            x = x - (originX + 1);
            if (x > 3 * cellSize) {
                x--;
            }
            if (x > 6 * cellSize) {
                x--;
            }
            cursorCol = x / cellSize;

            y = y - (originY + 1);
            if (y > 3 * cellSize) {
                y--;
            }
            if (y > 6 * cellSize) {
                y--;
            }
            cursorRow = y / cellSize;
            repaint();

        }
 else if (numberBar && x >= originX + 1
                && x < originX + 1 + 9 * cellSize
                && y >= numberBarY && y <= numberBarY + cellSize) {
            // Bar index 0..8 maps to key codes '1'..'9'. Pressing then releasing enters the digit
            // at once and cancels the long-press task.
            x = Canvas.KEY_NUM1 + (x - originX - 1) / cellSize;
            keyPressed(x);
            keyReleased(x);
        }

        // Any pointer press while no layout is set switches to the touch layout, so touch use gets
        // the number bar from the first tap.
        if (!landscapeMode && !numberBar) {
            initLayout();
            repaint();
        }
    }

    /**
     * Does nothing on a solved board. A returned cell moves the cursor there, re-renders the
     * buffer and plays the warning sound; a null result plays the info sound. Exceptions from the
     * board or the sound are swallowed.
     */
    public final void undoMove() {

        if (board.emptyCells < 1) {
            return;
        }

        try {
            Cell undo = board.undo();
            if (undo != null) {
                cursorCol = undo.col;
                cursorRow = undo.row;
                renderBoard(buffer.getGraphics());
                repaint();
                AlertType.WARNING.playSound(display);
            } else {
                AlertType.INFO.playSound(display);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Starts a new game on this canvas. It resets the cursor, the highlight and the solved flag,
     * cancels the animation task so the next win creates a fresh one, and restarts the clock from
     * zero.
     */
    public final void setBoard(SudokuBoard board) {
        this.board = board;
        cursorRow = 0;
        cursorCol = 0;
        highlightCell = null;
        solved = false;
        if (repaintTask != null) {
            repaintTask.cancel();
            repaintTask = null;
        }
        resetTimer();
        resumeTimer();
        renderBoard(buffer.getGraphics());
        repaint();
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the bar updates while the
     * caller keeps working on its own thread.
     */
    public final void setProgress(int percentage) {
        progress = percentage;
        repaint();
        serviceRepaints();
    }

    /**
     * Leaves the generation screen; the buffer is re-rendered because the board may have changed
     * in the meantime.
     */
    public final void clearProgress() {
        progress = -1;
        refresh();
    }

    public final void refresh() {
        renderBoard(buffer.getGraphics());
        repaint();
        serviceRepaints();
    }

    /**
     * Re-renders the whole buffer but repaints only the areas of the old and new highlight discs,
     * which reach a quarter cell past their cells, then paints at once.
     */
    public final void setHighlight(final Cell c) {
        Cell old = highlightCell;
        highlightCell = c;
        renderBoard(buffer.getGraphics());
        if (old != null) {
            // With cellSize 19, each rectangle starts 4 pixels up and left of the cell and is 27
            // pixels square.
            repaint(old.col * cellSize + old.col / 3 + 1 + originX - cellSize / 4,
                    old.row * cellSize + old.row / 3 + 1 + originY - cellSize / 4,
                    cellSize + cellSize / 4 * 2, cellSize + cellSize / 4 * 2);
        }
        if (highlightCell != null) {
            repaint(highlightCell.col * cellSize + highlightCell.col / 3 + 1 + originX - cellSize / 4,
                    highlightCell.row * cellSize + highlightCell.row / 3 + 1 + originY - cellSize / 4,
                    cellSize + cellSize / 4 * 2, cellSize + cellSize / 4 * 2);
        }
        serviceRepaints();
    }
}
