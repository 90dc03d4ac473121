/*
 * Checks KeyMapper's tests for keypad, navigation and soft keys, and KeyState.translateKey, which
 * puts device codes into one scheme. Keypad characters pass through unchanged. Raw codes -1, -3
 * and -5 become the Canvas game actions UP, LEFT and FIRE, and several soft-key codes become -6
 * and -7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The key-code scheme: which codes are keypad, arrow and soft keys, and how device codes map. */
public class KeyMapperTest {

    @Test
    public void numberKeysAreTheTwelveKeypadCharacters() {
        String keypad = "0123456789*#";
        for (int i = 0; i < keypad.length(); i++) {
            assertTrue(KeyMapper.isNumberKey(keypad.charAt(i)));
        }
        assertFalse(KeyMapper.isNumberKey('a'));
        // -6, a soft key, and the game action FIRE both fall outside the twelve keypad characters.
        assertFalse(KeyMapper.isNumberKey(-6));
        assertFalse(KeyMapper.isNumberKey(Canvas.FIRE));
    }

    @Test
    public void navigationKeysAreRawArrowsAndArrowGameActions() {
        for (int raw = -4; raw <= -1; raw++) {
            assertTrue(KeyMapper.isNavigationKey(raw));
        }
        assertTrue(KeyMapper.isNavigationKey(Canvas.UP));
        assertTrue(KeyMapper.isNavigationKey(Canvas.RIGHT));
        assertFalse(KeyMapper.isNavigationKey(Canvas.FIRE));
        // Only arrows count: FIRE, whether as a game action or as raw -5, is not a navigation key.
        assertFalse(KeyMapper.isNavigationKey(-5));
        assertFalse(KeyMapper.isNavigationKey('2'));
    }

    @Test
    public void softKeysOfTheCommonLayoutsBecomeMinusSixAndSeven() {
        assertEquals(-6, KeyState.translateKey(-21));
        assertEquals(-7, KeyState.translateKey(22));
        assertEquals(-6, KeyState.translateKey(-6));
        // -22 is not pinned to one side here, only to being a soft key after translation.
        assertTrue(KeyMapper.isSoftKey(KeyState.translateKey(-22)));
    }

    @Test
    public void translationKeepsKeypadCharactersAndTurnsRawArrowsIntoGameActions() {
        assertEquals('5', KeyState.translateKey('5'));
        assertEquals('#', KeyState.translateKey('#'));
        assertEquals(Canvas.UP, KeyState.translateKey(-1));
        assertEquals(Canvas.LEFT, KeyState.translateKey(-3));
        assertEquals(Canvas.FIRE, KeyState.translateKey(-5));
    }
}
