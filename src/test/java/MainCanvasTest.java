/*
 * Checks that MainCanvas.writeConfig and readConfig carry selectedLang, soundOff, savedFlag2 and
 * playerName through a record, in a game started fresh to the language picker. readConfig returns
 * 0 while no record exists and 1 once it has read one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class MainCanvasTest {

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void configRecordIsAbsentAtFirstAndRestoresTheFieldsWritten() throws Exception {
        Phone.toPicker();
        assertEquals((byte) 0, Phone.call("MainCanvas", "readConfig"));
        Phone.set("MainCanvas", "selectedLang", 1);
        Phone.set("MainCanvas", "soundOff", (byte) 1);
        Phone.set("MainCanvas", "savedFlag2", (byte) 2);
        Phone.set("MainCanvas", "playerName", "ZOE");
        Phone.call("MainCanvas", "writeConfig");
        // Every field is overwritten after the write, so only a real read can bring the written
        // values back.
        Phone.set("MainCanvas", "selectedLang", 0);
        Phone.set("MainCanvas", "soundOff", (byte) 0);
        Phone.set("MainCanvas", "savedFlag2", (byte) 0);
        Phone.set("MainCanvas", "playerName", "X");
        assertEquals((byte) 1, Phone.call("MainCanvas", "readConfig"));
        assertEquals(1, Phone.get("MainCanvas", "selectedLang"));
        assertEquals((byte) 1, Phone.get("MainCanvas", "soundOff"));
        assertEquals((byte) 2, Phone.get("MainCanvas", "savedFlag2"));
        assertEquals("ZOE", Phone.get("MainCanvas", "playerName"));
    }
}
