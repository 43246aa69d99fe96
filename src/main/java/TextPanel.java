import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a box and drawn centred in it, scrolled by lines. "\n" breaks a
 * line and "%b" switches bold on and off.
 */
public class TextPanel {

    /** The first line shown. */
    public int scrollPos;

    private String text = "";
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int fontSize = -1;
    private Font plain;
    private Font bold;
    private int lineHeight;
    // Lines laid out for the current text, width and font; null when they must be redone. A
    // line starting in bold begins with "%b".
    private Vector lines;
    private int[] lineWidths;

    public void clear() {
        this.text = "";
        this.lines = null;
        this.scrollPos = 0;
    }

    public void append(String s) {
        this.text = this.text + s;
        this.lines = null;
    }

    public void setText(String s) {
        this.text = s;
        this.lines = null;
    }

    /** The box runs from (left, top) to (right, bottom); fontSize is a MIDP Font.SIZE_ value. */
    public void setBounds(int left, int top, int right, int bottom, int fontSize) {
        // Only a new width or font changes the wrapping.
        if (right - left != this.right - this.left || fontSize != this.fontSize) {
            this.lines = null;
        }
        if (fontSize != this.fontSize) {
            this.fontSize = fontSize;
            this.plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
            this.bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
            this.lineHeight = Math.max(this.plain.getHeight(), this.bold.getHeight());
        }
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void scroll(int count) {
        layout();
        int max = this.lines.size() - visibleLines();
        this.scrollPos += count;
        if (this.scrollPos > max) {
            this.scrollPos = max;
        }
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }

    public void pageUp() {
        scroll(-visibleLines());
    }

    public void pageDown() {
        scroll(visibleLines());
    }

    private int visibleLines() {
        return (this.bottom - this.top) / this.lineHeight;
    }

    /** Wraps the text into lines, unless that is already done. */
    private void layout() {
        if (this.lines != null) {
            return;
        }
        this.lines = new Vector();
        Vector widths = new Vector();
        int maxWidth = this.right - this.left;
        int spaceWidth = this.plain.charWidth(' ');
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        StringBuffer word = new StringBuffer();
        int wordWidth = 0;
        boolean isBold = false;
        boolean wordBold = false;
        int length = this.text.length();

        for (int i = 0; i <= length; i++) {
            char c = i < length ? this.text.charAt(i) : '\n';
            if (c == '%' && i + 1 < length && this.text.charAt(i + 1) == 'b') {
                if (word.length() == 0) {
                    wordBold = isBold;
                }
                word.append("%b");
                isBold = !isBold;
                i++;
            } else if (c != ' ' && c != '\n') {
                if (word.length() == 0) {
                    wordBold = isBold;
                }
                word.append(c);
                wordWidth += (isBold ? this.bold : this.plain).charWidth(c);
            } else {
                // The word ends: it joins the line if it fits, else starts the next one.
                if (word.length() > 0) {
                    if (line.length() > 0 && lineWidth + spaceWidth + wordWidth <= maxWidth) {
                        line.append(' ').append(word);
                        lineWidth += spaceWidth + wordWidth;
                    } else {
                        if (line.length() > 0) {
                            this.lines.addElement(line.toString());
                            widths.addElement(new Integer(lineWidth));
                            line.setLength(0);
                        }
                        if (wordBold) {
                            line.append("%b");
                        }
                        line.append(word);
                        lineWidth = wordWidth;
                    }
                    word.setLength(0);
                    wordWidth = 0;
                }
                // A line break ends the line, even an empty one; the text's end only a filled one.
                if (c == '\n' && (i < length || line.length() > 0)) {
                    this.lines.addElement(line.toString());
                    widths.addElement(new Integer(lineWidth));
                    line.setLength(0);
                    lineWidth = 0;
                }
            }
        }

        this.lineWidths = new int[widths.size()];
        for (int i = 0; i < this.lineWidths.length; i++) {
            this.lineWidths[i] = ((Integer) widths.elementAt(i)).intValue();
        }
    }

    /**
     * Draws the lines that fit from scrollPos on in the current colour, each centred across the
     * box if centerX, and the block down it if centerY and all lines fit.
     */
    public void paint(Graphics g, boolean centerX, boolean centerY) {
        layout();
        Font oldFont = g.getFont();
        int count = this.lines.size();
        int visible = visibleLines();
        int y = this.top;
        if (centerY && count <= visible) {
            y += (this.bottom - this.top - count * this.lineHeight) / 2;
        }

        for (int i = this.scrollPos; i < count && i < this.scrollPos + visible; i++) {
            String line = (String) this.lines.elementAt(i);
            int x = this.left;
            if (centerX) {
                x += (this.right - this.left - this.lineWidths[i]) / 2;
            }
            boolean isBold = false;
            int start = 0;
            // Each piece between "%b" marks is drawn in its own font.
            while (start <= line.length()) {
                int end = line.indexOf("%b", start);
                if (end < 0) {
                    end = line.length();
                }
                if (end > start) {
                    Font font = isBold ? this.bold : this.plain;
                    String piece = line.substring(start, end);
                    g.setFont(font);
                    g.drawString(piece, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font.stringWidth(piece);
                }
                isBold = !isBold;
                start = end + 2;
            }
            y += this.lineHeight;
        }
        g.setFont(oldFont);
    }
}
