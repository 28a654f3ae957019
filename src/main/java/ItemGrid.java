/*
 * ItemGrid lays out text labels or icons in a grid of cells, tracks a selected item index and the
 * first visible row, draws the visible rows, and turns key codes into selection moves. Both
 * constructors call configure to set counts and default cell sizes, then resetSelection, then
 * activate. activate makes the grid the static focused one and, when autoLayout is set, centres it
 * horizontally. paint reads selected, firstRow and scrollOffset, while handleKey and tickScroll
 * change them. Confirm presses and edge hits go to the static listener's handleMenuSelection. Most
 * methods first compare a static tag with a SplashCanvas.table entry and silently return a default
 * when they differ.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid-based menu/cursor control.
 * Supports column/row layouts, scrolling, and optional per-row cell rectangles.
 */
public final class ItemGrid {

    // --- Grid data ---
    public String[] labels;
    /**
     * Per-item text drawn above the selected cell.
     */
    public String[] tips;
    public Image[] icons;

    // --- Position and layout ---
    public int originX;
    public int originY;           // y offset in pixels
    public int visibleRows;       // number of rows visible without scrolling
    public int columns;           // number of columns

    // --- Cell metrics ---
    public int cellWidth;
    /**
     * configure sets this to 19. It spaces the rows and is the scrollOffset threshold in
     * tickScroll.
     */
    public int cellHeight;

    // --- Item counts ---
    public int itemCount;         // total items
    public int totalRows;         // total rows (itemCount / columns, rounded up)

    // --- Selection ---
    public int selected = -1;     // selected item index
    public int firstRow;          // index of first visible row

    // --- State flags ---
    public boolean visible;
    /**
     * A disabled grid ignores keys and draws its labels white.
     */
    public boolean enabled = true;
    public boolean notifyAtEdges;      // at the edges notify the listener instead of wrapping around
    public boolean pulse;              // pulsing selection highlight
    public boolean scrolling;          // continuous scroll mode
    public boolean autoLayout = true;  // center the grid horizontally when shown

    // --- Text rendering ---
    public int textColor = 0;
    public byte alignMode;        // 0 = left, 1 = centered

    // --- Scrolling state ---
    public int scrollStep = 1;
    /**
     * Pixel shift subtracted from each cell's y while scrolling. tickScroll keeps it between 0 and
     * cellHeight - 1.
     */
    public int scrollOffset;

    // --- Static focus tracking ---
    public static ItemGrid focused;
    /**
     * Shared by all grids. Only notifyListener uses it.
     */
    public static GameCanvas listener;

    // --- Misc ---
    public int gap = 2;
    /**
     * Grows by 70 per paint and wraps to 0 once it passes 10000.
     */
    public int animTick;

    // --- Optional sub-grid (per-cell rectangle tracking) ---
    public int[] cellXs;
    /**
     * When cellXs is non-null, icon cells use these rectangles instead of the uniform cell
     * metrics. The arrays are indexed by row.
     */
    public int[] cellYs;
    public int[] cellWidths;
    public int[] cellHeights;

    static {
        // Result unused; only triggers the font lookup
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public ItemGrid(String[] labels, int originX, int originY, int rows, int columns,
            int cellWidth) {
        this.labels = labels;
        // null labels give zero items and zero rows.
        int labelCount = labels == null ? 0 : labels.length;
        configure(labelCount, originX, originY, rows, columns);
        // This must follow configure, which sets cellWidth to 35.
        this.cellWidth = cellWidth;
        resetSelection();
        activate();
    }

    public ItemGrid(Image[] icons, int originX, int originY, int rows, int columns) {
        this.icons = icons;
        // icons must be non-null, since its length is read here.
        configure(this.icons.length, originX, originY, rows, columns);
        resetSelection();
        activate();
    }

    private void centerOrigin() {
        if (integrityTagEleven != SplashCanvas.table[11]) return;
        // For example, screenWidth 240, cellWidth 35 and 3 columns give a gridWidth of 113, so
        // originX = (240 - 113) / 2 = 63.
        originX = (GameCanvas.screenWidth - gridWidth()) / 2;
    }

    private int gridWidth() {
        if (integrityTagNine != SplashCanvas.table[9]) return 0;
        // Adds an 8-pixel margin. Used for centring and for the scroll clip.
        return cellWidth * columns + 8;
    }

    private int gridHeight() {
        if (integrityTagThirteen != SplashCanvas.table[13]) return 0;
        // Adds a 16-pixel margin. Only the scroll clip in paint uses it.
        return cellHeight * visibleRows + 16;
    }

    private void configure(int count, int x, int y, int rows, int cols) {
        // Guarded methods return a default silently when their tag differs from the matching
        // SplashCanvas.table entry.
        if (integrityTagThirteen != SplashCanvas.table[13]) return;
        originX = x;
        originY = y;
        visibleRows = rows;
        columns = cols;
        cellWidth = 35;
        cellHeight = 19;
        itemCount = count;
        // Rounds up. For example, 7 items in 3 columns: 7 / 3 = 2, and 2 * 3 < 7, so totalRows
        // becomes 3. columns must be non-zero or this throws ArithmeticException.
        totalRows = itemCount / columns;
        if (totalRows * columns < itemCount) {
            totalRows++;
        }
    }

    public final void resetSelection() {
        if (integrityTagNine != SplashCanvas.table[9]) return;
        firstRow = 0;
        selected = 0;
    }

    private void notifyListener(int messageId, int param) {
        // Only the grid and param reach the listener. With no listener set the call does nothing.
        if (integrityTagTwelve != SplashCanvas.table[12]) return;
        if (listener != null) {
            listener.handleMenuSelection(this, param);
        }
    }

    public final void activate() {
        if (integrityTagNine != SplashCanvas.table[9]) return;
        // Activating a grid takes focus from any other. Icon selection frames are drawn only for
        // the focused grid.
        focused = this;
        setVisible(true);
    }

    private void setVisible(boolean show) {
        if (integrityTagTwelve != SplashCanvas.table[12]) return;
        if (autoLayout) {
            // This overwrites the originX given to the constructor.
            centerOrigin();
        }
        this.visible = show;
    }

    // --- Rendering ---

    public final void paint(Graphics g) {
        if (integrityTagEleven != SplashCanvas.table[11]) return;
        if (!visible) return;

        animTick += 70;
        if (animTick > 10000) {
            animTick = 0;
        }

        if (scrolling) {
            // The clip is inset by 3 pixels on each side so partly scrolled rows are cut at the
            // frame. It is reset to the full screen at the end of paint.
            g.setClip(originX + 3, originY + 3, gridWidth() - 6, gridHeight() - 6);
        }

        // Draws visibleRows rows starting at firstRow. Cells past the item arrays draw nothing,
        // because of the index checks below.
        for (int row = firstRow; row < firstRow + visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                int cellX = originX + cellWidth * col;
                int cellY = originY + cellHeight * (row - firstRow);
                // Items are numbered row by row. For example, row 2, column 1 in 3 columns is item
                // 7.
                int itemIndex = row * columns + col;

                if (icons != null && itemIndex < icons.length) {
                    if (cellXs == null) {
                        // Uniform cell metrics
                        g.setColor(0);
                        // A black backing inset 5 pixels and shrunk by gap.
                        g.fillRect(cellX + 5, cellY - scrollOffset + 5,
                                cellWidth - gap, cellHeight - gap);

                        if (icons[itemIndex] != null) {
                            // Centres the icon in its cell. For example, cellWidth 35 and icon
                            // width 16 give x = cellX + 5 + 9.
                            GameCanvas.drawImageAt(g, icons[itemIndex],
                                    cellX + 5 + (cellWidth - icons[itemIndex].getWidth() - 1) / 2,
                                    cellY - scrollOffset + 5
                                    + (cellHeight - icons[itemIndex].getHeight() - 1) / 2);
                        }

                        if (selected == itemIndex && focused == this) {
                            if (pulse) {
                                // The red and green channels follow animTick % 255, so the frame's
                                // brightness cycles. For example, a tick of 700 gives 190.
                                g.setColor((animTick % 255), (animTick % 255), 0);
                            } else {
                                g.setColor(16776960);
                            }
                            g.drawRoundRect(cellX + 4, cellY - scrollOffset + 4,
                                    cellWidth, cellHeight, 3, 3);
                        }
                    } else {
                        // Sub-grid (cell rectangle) mode
                        if (icons[itemIndex] != null) {
                            GameCanvas.drawImageAt(g, icons[itemIndex],
                                    cellXs[row] + (cellWidths[row] - icons[itemIndex].getWidth() - 1) / 2 + 1,
                                    cellYs[row] + (cellHeights[row] - icons[itemIndex].getHeight()) / 2 + 1);
                        }

                        if (selected == itemIndex && focused == this) {
                            if (pulse) {
                                g.setColor((animTick % 255), (animTick % 255), 0);
                                g.drawRoundRect(cellXs[row] - 1, cellYs[row] - 1,
                                        cellWidths[row] + 2, cellHeights[row] + 2, 3, 3);
                            } else {
                                g.setColor(16776960);
                            }
                            g.drawRoundRect(cellXs[row], cellYs[row],
                                    cellWidths[row], cellHeights[row], 3, 3);
                        }
                    }
                }

                if (labels != null) {
                    // Later setColor calls win. A disabled grid uses white, the selected item red,
                    // and other items textColor. The scrolling colour set first is always
                    // replaced.
                    int alignOffset = 0;
                    if (scrolling) {
                        g.setColor(0);
                    } else {
                        g.setColor(10059776);
                    }

                    if (alignMode == 1 && itemIndex < labels.length) {
                        // Centres the label across the whole grid width, then shifts it 5 pixels
                        // left. For example, width 35 and text width 21 give 2.
                        alignOffset = (cellWidth * columns - GameCanvas.measureText(labels[itemIndex], GameCanvas.smallFont)) / 2 - 5;
                    }

                    if (selected == itemIndex) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(textColor);
                    }

                    if (!enabled) {
                        g.setColor(16777215);
                    }

                    if (alignMode == 1 && itemIndex < labels.length) {
                        alignOffset = (cellWidth * columns - GameCanvas.measureText(labels[itemIndex], GameCanvas.smallFont)) / 2 - 5;
                    }

                    if (itemIndex < labels.length) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Text starts 17 pixels plus
                        // alignOffset right of the cell.
                        g.drawString(labels[itemIndex], cellX + 9 + alignOffset + 8,
                                cellY - scrollOffset + 5, 20);
                    }
                }

                if (selected == row * columns + col && tips != null && selected < tips.length) {
                    // The tip is drawn 16 px above its cell. Cells past the end of tips have none.
                    GameCanvas.drawOutlinedText(g, tips[row * columns + col], cellX, cellY - 16, 0, 16777215);
                }
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // --- Input ---

    public final int getSelected() {
        if (integrityTagEleven != SplashCanvas.table[11]) return 0;
        // An empty grid, or a selection on an empty trailing cell, returns -1.
        if (itemCount <= 0 || selected >= itemCount) {
            return -1;
        }
        return selected;
    }

    public final void handleKey(int key) {
        if (integrityTagEight != SplashCanvas.table[8]) return;
        if (!enabled) return;

        // On an empty grid the condition still holds and the listener receives -1.
        if (GameCanvas.isConfirmKey(key) && (getSelected() >= 0 || getSelected() < itemCount)) {
            notifyListener(0, getSelected());
        }

        switch (key) {
            // Three codes map to one move.
            case -3:  // Left
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // Single-column grids ignore left and right.
                if (columns <= 1) break;
                // At item 0 with notifyAtEdges set, the listener is told of the edge and the
                // selection stays at 0.
                if (selected == 0 && notifyAtEdges) {
                    notifyListener(-1, 0);
                }
                if (selected >= 1) {
                    selected--;
                    // Stepping left from column 0 lands on the previous row's last column. With
                    // notifyAtEdges set, that step is undone and the listener is notified instead.
                    if (notifyAtEdges && selected % columns == columns - 1) {
                        selected++;
                        notifyListener(-1, 0);
                        return;
                    }
                } else if (!notifyAtEdges) {
                    // Without notifyAtEdges, stepping left from the first item jumps to the last
                    // item and its page.
                    selected = itemCount - 1;
                    // For example, 7 items in 3 columns (3 rows) with visibleRows 2 give selected
                    // 6 and firstRow 1.
                    firstRow = Math.max(0, totalRows - visibleRows);
                    return;
                }
                break;

            case -4:  // Right
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (columns <= 1) break;
                // The limit is the last cell of the last row, not the last item. With 7 items in 3
                // columns, selected can reach 8, where getSelected returns -1.
                if (selected < totalRows * columns - 1) {
                    selected++;
                    // With notifyAtEdges set, crossing into the next row is undone and the
                    // listener is notified.
                    if (notifyAtEdges && selected % columns == 0) {
                        selected--;
                        notifyListener(-2, 0);
                        return;
                    }
                } else if (!notifyAtEdges) {
                    // Stepping right past the last cell wraps to the first item and the top row.
                    selected = 0;
                    firstRow = 0;
                }
                break;

            case -1:  // Up
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (totalRows <= 1) break;
                // The view scrolls up one row while the selected row sits in its upper half. For
                // example, visibleRows 4, firstRow 2 and selected row 3 give 1 <= 2, so firstRow
                // becomes 1. This runs before selected changes.
                if (firstRow > 0 && selected / columns - firstRow <= visibleRows / 2) {
                    firstRow--;
                }
                if (selected >= columns) {
                    selected -= columns;
                    return;
                }
                // In the top row, Up wraps to the last item. With notifyAtEdges set, nothing
                // happens and no listener is called.
                if (!notifyAtEdges) {
                    selected = itemCount - 1;
                    firstRow = Math.max(0, totalRows - visibleRows);
                    return;
                }
                break;

            case -2:  // Down
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (totalRows <= 1) break;
                // The view scrolls down while rows remain below it and the selection is at or past
                // its middle row.
                if (totalRows - firstRow > visibleRows && selected / columns - firstRow >= visibleRows / 2) {
                    firstRow++;
                }
                // Moving down into a partial last row can land on an index at or past itemCount.
                if (selected < (totalRows - 1) * columns) {
                    selected += columns;
                    return;
                }
                if (!notifyAtEdges) {
                    selected = 0;
                    firstRow = 0;
                }
                break;
        }
    }

    public final void tickScroll() {
        if (integrityTagNine != SplashCanvas.table[9]) return;
        // Stops once the last page is in view. With cellHeight 19 and scrollStep 1, each row takes
        // 19 calls.
        if (!scrolling || firstRow >= totalRows - visibleRows) return;
        scrollOffset += scrollStep;
        if (scrollOffset >= cellHeight) {
            scrollOffset = 0;
            firstRow++;
        }
    }

    // --- Integrity guard tags (checked against SplashCanvas.table) ---
    public static int integrityTagEight = 14408;
    /**
     * Eight guards handleKey. Nine guards gridWidth, resetSelection, activate and tickScroll.
     * Eleven guards centerOrigin, paint and getSelected. Twelve guards notifyListener and
     * setVisible. Thirteen guards gridHeight and configure.
     */
    public static int integrityTagNine = 11474;
    public static int integrityTagTen = 30239;
    public static int integrityTagEleven = 8303;
    public static int integrityTagTwelve = 18773;
    public static int integrityTagThirteen = 48497;
}
