/*
 * Checks how TextPanel wraps words at a pixel width, breaks at newlines, marks bold runs with %b
 * and keeps scrolling within range, using the medium system font the emulator measures. The lines
 * helper sets the text and bounds, calls scroll(0) and reads the private lines vector by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextPanelTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    private static Object field(TextPanel p, String name) throws Exception {
        Field f = TextPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(p);
    }

    /** Lays the text out in a box of the width, 0 to scroll it, and gives the lines. */
    private static Object[] lines(TextPanel p, String text, int width) throws Exception {
        p.setText(text);
        p.setBounds(0, 0, width, 100, Font.SIZE_MEDIUM);
        p.scroll(0);
        return ((Vector) field(p, "lines")).toArray();
    }

    @Test
    public void wordsWrapAtTheWidthAndNewlinesBreak() throws Exception {
        TextPanel p = new TextPanel();
        // The width of "aa aa" in the panel's font is just enough for two words, so three words
        // wrap after the second.
        int fits = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("aa aa");
        assertArrayEquals(new Object[] {"aa aa", "aa"}, lines(p, "aa aa aa", fits));
        // One pixel less fits only one word per line.
        assertArrayEquals(new Object[] {"aa", "aa", "aa"}, lines(p, "aa aa aa", fits - 1));
        // An empty line between two newlines stays as an empty string.
        assertArrayEquals(new Object[] {"aa", "", "aa aa"}, lines(p, "aa\n\naa aa", fits));
    }

    @Test
    public void boldMarksToggleAndALineStartingInBoldIsMarked() throws Exception {
        TextPanel p = new TextPanel();
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // %b toggles bold. The line that starts inside bold text gets its own leading %b, and the
        // line where bold ends keeps the closing mark.
        assertArrayEquals(new Object[] {"aa", "%bxx", "%byy%b", "zz"},
                lines(p, "aa %bxx yy%b zz", bold.stringWidth("xx")));
        // The second line's width is the bold width of "xx", so the %b mark adds nothing to it.
        assertEquals(bold.stringWidth("xx"), ((int[]) field(p, "lineWidths"))[1]);
    }

    @Test
    public void scrollingStaysWithinTheLinesThatDoNotFit() throws Exception {
        TextPanel p = new TextPanel();
        lines(p, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10", 100);
        int h = (Integer) field(p, "lineHeight");
        // A height of three and a half lines shows three whole lines, so the ten lines can scroll
        // at most 10 − 3 = 7.
        p.setBounds(0, 0, 100, 3 * h + h / 2, Font.SIZE_MEDIUM);
        int[] pos = new int[6];
        p.scroll(-1);
        pos[0] = p.scrollPos;
        p.pageDown();
        pos[1] = p.scrollPos;
        p.pageDown();
        p.pageDown();
        pos[2] = p.scrollPos;
        p.scroll(100);
        pos[3] = p.scrollPos;
        p.pageUp();
        pos[4] = p.scrollPos;
        p.setText("1\n2");
        p.pageDown();
        pos[5] = p.scrollPos;
        // scroll(-1) stays at 0. One pageDown goes to 3, two more reach 9, cut to 7. scroll(100)
        // is also cut to 7, and pageUp goes back to 4. Two lines fit the box, so pageDown stays at
        // 0.
        assertArrayEquals(new int[] {0, 3, 7, 7, 4, 0}, pos);
    }
}
