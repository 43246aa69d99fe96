import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts in several languages, read once from a UTF-8 resource where a line
 * "[name]" opens a language and "key=value" lines follow ("\n" in a value breaks the line).
 */
public class Localizer {

    /** The language the picker starts at on a first start. */
    public static int defaultLanguage = 0;

    private static Vector languages = new Vector();
    private static Vector tables = new Vector();
    private static Hashtable current;
    private static String language;

    public Localizer(String path) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[512];
            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
                text.append(buffer, 0, count);
            }
            reader.close();
        } catch (Exception e) {
            // Without texts every key stands for itself.
        }

        String all = text.toString();
        Hashtable table = null;
        int length = all.length();
        int start = 0;
        while (start < length) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            start = end + 1;

            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                table = new Hashtable();
                languages.addElement(line.substring(1, line.length() - 1));
                tables.addElement(table);
            } else if (table != null && equals > 0) {
                table.put(line.substring(0, equals), unescape(line.substring(equals + 1)));
            }
        }
    }

    /** Turns each "\n" pair into a line break. */
    private static String unescape(String value) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static int getLanguageCount() {
        return languages.size();
    }

    public static Vector getLanguages() {
        return languages;
    }

    public static void setLanguage(String name) {
        current = (Hashtable) tables.elementAt(languages.indexOf(name));
        language = name;
    }

    /** The language set, or null before any. */
    public static String getLanguage() {
        return language;
    }

    /** The text for key in the current language, or the key itself when there is none. */
    public static String get(String key) {
        String value = current == null ? null : (String) current.get(key);
        return value == null ? key : value;
    }

    /** The "please wait" text of the language at index, or null. */
    public static String getWaitText(int index) {
        return (String) ((Hashtable) tables.elementAt(index)).get("wait");
    }
}
