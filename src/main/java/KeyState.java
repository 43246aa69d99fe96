/*
 * Maps MIDP key codes to game actions and keeps a shared bit set of held keys. The constructor
 * fixes the direction, fire and soft-key codes. The is tests then accept either those codes or the
 * matching number-pad digit. setKeyFlag and clearKeyFlag turn bits of keyFlags on and off as keys
 * go down and up.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {
    /**
     * These codes stay 0 until a KeyState is built, and the keyCode != 0 tests keep a code of 0
     * from matching an unset field.
     */
    private static int downKey;
    private static int leftKey;
    private static int rightKey;
    private static int fireKey;
    private static int upKey;
    private static int leftSoftKey;
    private static int rightSoftKey;
    public static int keyFlags;

    static {
        // The soft keys start at 1000 and 2000 until initKeys replaces them with -6 and -7.
        KeyState.leftSoftKey = 1000;
        KeyState.rightSoftKey = 2000;
    }

    public KeyState(final Canvas canvas) throws IllegalArgumentException {
        KeyState.initKeys(canvas);
    }

    /**
     * The canvas is only checked for null; the codes are fixed values and are not read from it.
     */
    private static void initKeys(final Canvas canvas) {
        if (canvas == null) {
            throw new IllegalArgumentException("n");
        }
        KeyState.upKey = -1;
        KeyState.downKey = -2;
        KeyState.leftKey = -3;
        KeyState.rightKey = -4;
        KeyState.fireKey = -5;
        KeyState.leftSoftKey = -6;
        KeyState.rightSoftKey = -7;
    }

    public static final boolean isUp(final int keyCode) {
        // Accepts the up code or the 2 key; down, left, right and fire below use 8, 4, 6 and 5.
        return keyCode != 0 && (keyCode == KeyState.upKey || matchesDigit(2, keyCode));
    }

    public static final boolean isDown(final int keyCode) {
        return keyCode != 0 && (keyCode == KeyState.downKey || matchesDigit(8, keyCode));
    }

    public static final boolean isLeft(final int keyCode) {
        return keyCode != 0 && (keyCode == KeyState.leftKey || matchesDigit(4, keyCode));
    }

    public static final boolean isRight(final int keyCode) {
        return keyCode != 0 && (keyCode == KeyState.rightKey || matchesDigit(6, keyCode));
    }

    public static final boolean isFire(final int keyCode) {
        return keyCode != 0 && (keyCode == KeyState.fireKey || matchesDigit(5, keyCode));
    }

    public static final boolean isLeftSoftKey(final int keyCode) {
        return keyCode != 0 && keyCode == KeyState.leftSoftKey;
    }

    public static final boolean isRightSoftKey(final int keyCode) {
        return keyCode != 0 && keyCode == KeyState.rightSoftKey;
    }

    private static boolean isStar(final int keyCode) {
        return keyCode != 0 && keyCode == Canvas.KEY_STAR;
    }

    private static boolean isHash(final int keyCode) {
        return keyCode != 0 && keyCode == Canvas.KEY_POUND;
    }

    /**
     * A digit outside 0 to 9 matches nothing.
     */
    private static boolean matchesDigit(final int digit, final int keyCode) {
        boolean matches = false;
        switch (digit) {
            case 0: {
                matches = (keyCode == Canvas.KEY_NUM0);
                break;
            }
            case 1: {
                matches = (keyCode == Canvas.KEY_NUM1);
                break;
            }
            case 2: {
                matches = (keyCode == Canvas.KEY_NUM2);
                break;
            }
            case 3: {
                matches = (keyCode == Canvas.KEY_NUM3);
                break;
            }
            case 4: {
                matches = (keyCode == Canvas.KEY_NUM4);
                break;
            }
            case 5: {
                matches = (keyCode == Canvas.KEY_NUM5);
                break;
            }
            case 6: {
                matches = (keyCode == Canvas.KEY_NUM6);
                break;
            }
            case 7: {
                matches = (keyCode == Canvas.KEY_NUM7);
                break;
            }
            case 8: {
                matches = (keyCode == Canvas.KEY_NUM8);
                break;
            }
            case 9: {
                matches = (keyCode == Canvas.KEY_NUM9);
                break;
            }
        }
        return matches;
    }

    public static final boolean hasFireKey() {
        // False until initKeys has run, since fireKey starts at 0.
        return KeyState.fireKey != 0;
    }

    public static final boolean hasRightSoftKey() {
        return KeyState.rightSoftKey != 0;
    }

    public static final int getFireKey() {
        return KeyState.fireKey;
    }

    // digit keys 0-9 use bits 5 to 14
    public static int setKeyFlag(final int keyCode) {
        // Only the first match among fire, left, right, up and down sets its bit, and digit keys
        // also set a direction bit. Example: pressing 2 sets bit 0 for up and bit 7 for digit 2,
        // giving 129 from an empty set.
        if (isFire(keyCode)) {
            KeyState.keyFlags |= 16;
        }
        else if (isLeft(keyCode)) {
            KeyState.keyFlags |= 4;
        }
        else if (isRight(keyCode)) {
            KeyState.keyFlags |= 8;
        }
        else if (isUp(keyCode)) {
            KeyState.keyFlags |= 1;
        }
        else if (isDown(keyCode)) {
            KeyState.keyFlags |= 2;
        }
        // Relies on KEY_NUM0 to KEY_NUM9 being consecutive codes, as MIDP defines them.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            KeyState.keyFlags |= 1 << keyCode - Canvas.KEY_NUM0 + 5;
        }
        else if (isStar(keyCode)) {
            KeyState.keyFlags |= 0x8000;
        }
        else if (isHash(keyCode)) {
            KeyState.keyFlags |= 0x10000;
        }
        else if (isLeftSoftKey(keyCode)) {
            KeyState.keyFlags |= 0x20000;
        }
        else if (isRightSoftKey(keyCode)) {
            KeyState.keyFlags |= 0x40000;
        }
        return KeyState.keyFlags;
    }

    /**
     * Each mask clears exactly the bit that setKeyFlag sets for the same key, and the same
     * first-match rule applies.
     */
    public static int clearKeyFlag(final int keyCode) {
        if (isFire(keyCode)) {
            KeyState.keyFlags &= 0xFFFFFFEF;
        }
        else if (isLeft(keyCode)) {
            KeyState.keyFlags &= 0xFFFFFFFB;
        }
        else if (isRight(keyCode)) {
            KeyState.keyFlags &= 0xFFFFFFF7;
        }
        else if (isUp(keyCode)) {
            KeyState.keyFlags &= 0xFFFFFFFE;
        }
        else if (isDown(keyCode)) {
            KeyState.keyFlags &= 0xFFFFFFFD;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            KeyState.keyFlags &= ~(1 << keyCode - Canvas.KEY_NUM0 + 5);
        }
        else if (isStar(keyCode)) {
            KeyState.keyFlags &= 0xFFFF7FFF;
        }
        else if (isHash(keyCode)) {
            KeyState.keyFlags &= 0xFFFEFFFF;
        }
        else if (isLeftSoftKey(keyCode)) {
            KeyState.keyFlags &= 0xFFFDFFFF;
        }
        else if (isRightSoftKey(keyCode)) {
            KeyState.keyFlags &= 0xFFFBFFFF;
        }
        return KeyState.keyFlags;
    }
}
