/*
 * Checks the parser that turns a grid code into metre coordinates. The code has a zone letter,
 * four digits, an optional single space, two letters, and then two or four more digits. Each part
 * of a good code adds a fixed step to the zone's origin, and any other text yields null.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TaipowerParserTest {

    @Test
    public void readsGridCodesWithOrWithoutSpace() {
        // 170000 + 81 * 800 + F 5 * 100 + 5 * 10, 2650000 + 52 * 500 + C 2 * 100 + 6 * 10
        assertArrayEquals(new double[]{235350, 2676260}, TaipowerParser.parse("G8152 FC56"), 0);
        // Without the space, the same code gives the same point.
        assertArrayEquals(new double[]{235350, 2676260}, TaipowerParser.parse("G8152FC56"), 0);
        // Ten digits add 1 m steps
        assertArrayEquals(new double[]{235357, 2676268}, TaipowerParser.parse("G8152FC5678"), 0);
        // Zone origins at the corners of the grid
        assertArrayEquals(new double[]{90000, 2600000}, TaipowerParser.parse("J0000AA00"), 0);
        // The largest code in zone C: letter H is the x step 7 and letter E is the y step 4, so x
        // letters run A to H and y letters run A to E.
        assertArrayEquals(new double[]{330000 + 99 * 800 + 700 + 90, 2750000 + 99 * 500 + 400 + 90},
                TaipowerParser.parse("C9999HE99"), 0);
        assertArrayEquals(new double[]{250000, 2400000}, TaipowerParser.parse("W0000AA00"), 0);
        assertArrayEquals(new double[]{170000, 2450000}, TaipowerParser.parse("T0000AA00"), 0);
        assertArrayEquals(new double[]{250000, 2550000}, TaipowerParser.parse("O0000AA00"), 0);
    }

    @Test
    public void rejectsOtherText() {
        // No zones I and S, nor letters out of their ranges
        assertNull(TaipowerParser.parse("I8152 FC56"));
        assertNull(TaipowerParser.parse("S8152 FC56"));
        assertNull(TaipowerParser.parse("X8152 FC56"));
        // J is beyond H, the last x letter.
        assertNull(TaipowerParser.parse("G8152 JC56"));
        // F is beyond E, the last y letter.
        assertNull(TaipowerParser.parse("G8152 FF56"));
        // Wrong lengths and characters
        assertNull(TaipowerParser.parse("G8152 FC5"));
        assertNull(TaipowerParser.parse("G8152 FC567"));
        assertNull(TaipowerParser.parse("G8152 FC56789"));
        assertNull(TaipowerParser.parse("G815 FC56"));
        // Only one space may separate the halves.
        assertNull(TaipowerParser.parse("G8152  FC56"));
        assertNull(TaipowerParser.parse("G81A2 FC56"));
        assertNull(TaipowerParser.parse(""));
    }
}
