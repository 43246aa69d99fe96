import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Drawing, resource and record store helpers. Drawing flags: bit 1 centres horizontally on the
 * canvas, bit 2 vertically (the x or y given is then an offset from the centred position); any
 * other bit is ignored.
 */
public final class Gfx {
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
    private static Canvas canvas;

    public Gfx(Canvas canvas) {
        setCanvas(canvas);
    }

    public static void setCanvas(Canvas c) {
        canvas = c;
    }

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static int charWidth(Font font, char ch) {
        return font.charWidth(ch);
    }

    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }

    public static Font currentFont(Graphics g) {
        return g.getFont();
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void setColorRgb(Graphics graphics, int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawString(Graphics g, String s, int x, int y, int flags) {
        Font font = g.getFont();
        g.drawString(s, alignX(x, font.stringWidth(s), flags), alignY(y, font.getHeight(), flags), ANCHOR);
    }

    public static void drawChar(Graphics g, char ch, int x, int y, int flags) {
        Font font = g.getFont();
        g.drawChar(ch, alignX(x, font.charWidth(ch), flags), alignY(y, font.getHeight(), flags), ANCHOR);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int flags) {
        g.drawImage(img, alignX(x, img.getWidth(), flags), alignY(y, img.getHeight(), flags), ANCHOR);
    }

    private static int alignX(int x, int w, int flags) {
        return (flags & 1) != 0 ? (canvas.getWidth() - w) / 2 + x : x;
    }

    private static int alignY(int y, int h, int flags) {
        return (flags & 2) != 0 ? (canvas.getHeight() - h) / 2 + y : y;
    }

    /** The image, or null when it is missing or cannot be decoded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /** The resource stream, or null when it is missing. */
    public static InputStream findResource(String path) {
        return Gfx.class.getResourceAsStream(path);
    }

    /** The single record of the store, or null when the store or its record does not exist. */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
        } catch (Exception ex) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return data;
    }

    /** Stores data as the single record of the store, creating the store if needed. */
    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /** Lays the panel out over the whole screen in the medium font. */
    public static void layoutText(TextPanel panel, int width, int height) {
        panel.setBounds(0, 0, width, height, Font.SIZE_MEDIUM);
    }
}
