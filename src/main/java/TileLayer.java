import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells drawn from a tile sheet; a cell value v shows tile v - 1. Only cells whose value
 * changed since they were last drawn are painted, unless refresh() asked for all of them.
 */
public class TileLayer {
    private int tileWidth;
    private int tileHeight;
    private Image image;
    private short[] cells;
    /** The values last drawn, one per cell. */
    private short[] drawn;
    private int columns;
    private int rows;
    private int viewX;
    private int viewY;
    private boolean all = true;

    /**
     * images, tiles and layers give the sheet's layout (1 image of 27 tiles, 1 layer); the tile
     * count is taken from the image itself.
     */
    public TileLayer(int tileWidth, int tileHeight, int images, int tiles, int layers) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void setImage(int index, Image image) {
        this.image = image;
    }

    /**
     * Uses the given array directly, so later changes to it show on the next paint.
     */
    public void setCells(short[] cells, int columns, int rows) {
        this.cells = cells;
        this.columns = columns;
        this.rows = rows;
        this.drawn = new short[cells.length];
        this.all = true;
    }

    /** The top left corner of the grid on screen; the size is that of the cells. */
    public void setViewport(int x, int y, int w, int h) {
        this.viewX = x;
        this.viewY = y;
    }

    /** Makes the next paint draw every cell. */
    public void refresh() {
        this.all = true;
    }

    /**
     * Draws the changed cells (or all after refresh) over what is there, within the caller's clip.
     */
    public void paint(Graphics g) {
        int sheetColumns = this.image.getWidth() / this.tileWidth;
        for (int i = 0; i < this.columns * this.rows; i++) {
            short v = this.cells[i];
            if (this.all || this.drawn[i] != v) {
                this.drawn[i] = v;
                int t = v - 1;
                g.drawRegion(this.image, t % sheetColumns * this.tileWidth,
                             t / sheetColumns * this.tileHeight, this.tileWidth, this.tileHeight,
                             javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                             this.viewX + i % this.columns * this.tileWidth,
                             this.viewY + i / this.columns * this.tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.all = false;
    }
}
