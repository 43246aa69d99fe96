import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture: equal frames cut from one image, drawn one at a time at a position,
 * optionally walked through in a given sequence.
 */
public class Sprite {
    /** The current position in the sequence (or the frame number when there is none). */
    public int frame;
    /** Size of one frame. */
    public int width;
    public int height;

    private Image image;
    private int originX;
    private int originY;
    private int columns;
    private int count;
    private int[] sequence;
    private int x;
    private int y;

    public Sprite() {
    }

    /**
     * The whole image as a grid of frames, numbered row by row.
     */
    public Sprite(Image image, int frameWidth, int frameHeight) {
        setFrames(image, frameWidth, frameHeight);
    }

    /**
     * The whole image as a grid of frames, numbered row by row.
     */
    public void setFrames(Image image, int frameWidth, int frameHeight) {
        int cols = image.getWidth() / frameWidth;
        setFrames(image, 0, 0, frameWidth, frameHeight, cols * (image.getHeight() / frameHeight));
        this.columns = cols;
    }

    /**
     * count frames of w x h side by side, starting at x, y. Drops any sequence.
     */
    public void setFrames(Image image, int x, int y, int w, int h, int count) {
        this.image = image;
        this.originX = x;
        this.originY = y;
        this.width = w;
        this.height = h;
        this.columns = count;
        this.count = count;
        this.sequence = null;
        this.frame = 0;
    }

    /**
     * Sets the frame order walked by setFrame and nextFrame; null goes back to plain frame numbers.
     */
    public void setSequence(int[] sequence) {
        this.sequence = sequence;
        this.frame = 0;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void nextFrame() {
        int length = this.sequence != null ? this.sequence.length : this.count;
        this.frame = (this.frame + 1) % length;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the current frame at the position, within the caller's clip.
     */
    public void paint(Graphics g) {
        int f = this.sequence != null ? this.sequence[this.frame] : this.frame;
        g.drawRegion(this.image, this.originX + f % this.columns * this.width,
                     this.originY + f / this.columns * this.height, this.width, this.height,
                     javax.microedition.lcdui.game.Sprite.TRANS_NONE, this.x, this.y,
                     Graphics.TOP | Graphics.LEFT);
    }
}
