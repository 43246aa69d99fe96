/*
 * Checks Localizer against the text resource "/t": lookups by key in the chosen language, the
 * language list in file order, the first language as the default, and each language's wait text.
 * The constructor loads the file once, and the rest is static state.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalizerTest {

    @BeforeClass
    public static void load() {
        new Localizer("/t");
    }

    @Test
    public void getGivesTheKeyBeforeAnyLanguageThenTheChosenLanguagesText() {
        // Until a language is chosen, get returns the key itself.
        assertEquals("mba", Localizer.get("mba"));
        Localizer.setLanguage("Deutsch");
        assertEquals("Zurück", Localizer.get("mba"));
        Localizer.setLanguage("English");
        assertEquals("Back", Localizer.get("mba"));
        // A key missing from the file also comes back unchanged.
        assertEquals("nokey", Localizer.get("nokey"));
    }

    @Test
    public void languagesInFileOrderWithWaitTextsAndTheFirstAsDefault() {
        assertEquals(Arrays.asList("English", "Deutsch"), Localizer.getLanguages());
        assertEquals(0, Localizer.defaultLanguage);
        assertEquals("Please wait...", Localizer.getWaitText(0));
        assertEquals("Bitte warten...", Localizer.getWaitText(1));
    }
}
