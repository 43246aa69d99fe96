/*
 * Checks the static key handling of KeyState: which codes count as each direction, fire or soft
 * key, and which bits setKeyFlag and clearKeyFlag change in keyFlags. A running game and one
 * KeyState built on the canvas it shows make the state ready for these static calls.
 */
import static org.junit.Assert.assertEquals;

import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class KeyStateTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(true);
        new KeyState((Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        Phone.stop();
    }

    @Test
    public void eachCheckAcceptsItsCodeAndItsDigitOnly() {
        IntPredicate[] checks = {KeyState::isUp, KeyState::isDown, KeyState::isLeft, KeyState::isRight,
            KeyState::isFire, KeyState::isLeftSoftKey, KeyState::isRightSoftKey};
        // Each check also accepts one phone digit, and 0 marks the two soft keys, which have no
        // digit.
        int[] digits = {'2', '8', '4', '6', '5', 0, 0};
        for (int i = 0; i < checks.length; i++) {
            for (int code = -9; code <= '9'; code++) {
                // Check i accepts code -1 - i, so the checks take -1 to -7 in order. The range -9
                // to '9' also covers codes close to those and every digit.
                boolean expected = code == -1 - i || digits[i] != 0 && code == digits[i];
                assertEquals("check " + i + ", code " + code, expected, checks[i].test(code));
            }
        }
    }

    @Test
    public void setAndClearTouchOnlyTheKeysBits() {
        // key code, its bits: direction keys 1..16, digits 0..9 at bits 5..14, star, hash, soft keys
        int[][] keys = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 16}, {'0', 32}, {'1', 64}, {'2', 128 | 1},
            {'3', 256}, {'4', 512 | 4}, {'5', 1024 | 16}, {'6', 2048 | 8}, {'7', 4096}, {'8', 8192 | 2},
            {'9', 16384}, {'*', 0x8000}, {'#', 0x10000}, {-6, 0x20000}, {-7, 0x40000}, {'A', 0}};
        // Bit 20 belongs to no key, so it must survive every set.
        int other = 1 << 20;
        try {
            for (int[] key : keys) {
                KeyState.keyFlags = other;
                assertEquals("set " + key[0], other | key[1], KeyState.setKeyFlag(key[0]));
                // Starting from all bits set, clearing has to leave everything except the key's
                // own bits; 'A' has no bits, so it changes nothing.
                KeyState.keyFlags = -1;
                assertEquals("clear " + key[0], ~key[1], KeyState.clearKeyFlag(key[0]));
            }
        } finally {
            // keyFlags is static and shared, so it is put back to 0 even when an assertion fails.
            KeyState.keyFlags = 0;
        }
    }
}
