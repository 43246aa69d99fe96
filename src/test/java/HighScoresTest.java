/*
 * Checks HighScores, a ranked table of name and score rows kept in a record store, inside a game
 * started fresh once for the class, which deletes every saved record first. The table helper reads
 * ranks 1 to getCount into one string such as "A50 B30 ". One test checks where getRank places a
 * score. The other checks that insert keeps the order and that a new object opened on the same
 * store name reads back the saved rows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    private static String table(HighScores h) {
        StringBuilder s = new StringBuilder();
        for (int r = 1; r <= h.getCount(); r++) {
            s.append(h.getName(r)).append(h.getScore(r)).append(' ');
        }
        return s.toString();
    }

    @Test
    public void ranksPlaceEqualScoresBelowAndNoneIntoAFullTable() {
        HighScores h = new HighScores("TestHiS1", 3);
        // On an empty table any score gets rank 1, here a score of 5.
        assertEquals(1, h.getRank(5));
        h.insert("A", 50);
        h.insert("B", 30);
        assertEquals(1, h.getRank(60));
        assertEquals(2, h.getRank(40));
        // A score that ties an entry ranks below it: 30 equals B's 30 and gets rank 3, not 2.
        assertEquals(3, h.getRank(30));
        h.insert("C", 30);
        assertEquals("A50 B30 C30 ", table(h));
        // With all three rows full, a 30 that only ties the last row gets rank 0 and would not
        // enter; 31 beats both 30s and gets rank 2.
        assertEquals(0, h.getRank(30));
        assertEquals(2, h.getRank(31));
    }

    @Test
    public void insertShiftsTheRestDownDropsTheLastAndSurvivesSave() {
        HighScores h = new HighScores("TestHiS2", 3);
        h.insert("A", 50);
        h.insert("B", 30);
        h.insert("C", 10);
        h.insert("D", 40);
        // D's 40 goes in at rank 2, pushes B to rank 3 and drops C off the end of the three-row
        // table.
        assertEquals("A50 D40 B30 ", table(h));
        h.insert("E", 5);
        // E's 5 ranks below every row of the full table, so insert leaves it unchanged.
        assertEquals("A50 D40 B30 ", table(h));
        h.save();
        assertEquals("A50 D40 B30 ", table(new HighScores("TestHiS2", 3)));
    }
}
