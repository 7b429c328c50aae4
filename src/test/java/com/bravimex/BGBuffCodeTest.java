/*
 * Drives BGBuffCode's background buffer on its own: single pixels, solid bands, scrolling, the
 * random code and pattern frames. JUnit builds a new test instance for each test, and with it a
 * new all-black buffer.
 */
package com.bravimex;

import static org.junit.Assert.*;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BGBuffCode's public calls that the app does not make itself, and the colour rules. */
@RunWith(RobolectricTestRunner.class)
public class BGBuffCodeTest {
    BGBuffCode bg = new BGBuffCode();

    int pixel(int col, int row) {
        return bg.GetBuffPixel(bg.BGBuff, col, row);
    }

    @Test
    public void pixelKeepsItsColourAndPlace() {
        bg.SetBuffPixel(bg.BGBuff, 2, 5, bg.CYAN);
        assertEquals(Color.CYAN, pixel(2, 5));
        // At three bytes a pixel and 48 a column, pixel (2, 5) starts at 2*48 + 5*3 = 111, so
        // index 112 is its green byte, which is 255 in cyan.
        assertEquals(255, bg.BGBuff[111 + 1]);
        assertEquals(Color.BLACK, pixel(2, 4));
    }

    @Test
    public void bandsSplitRowsAndColumns() {
        // Two horizontal bands split the rows at 8, and three split them at rows 5 and 11.
        // Vertical bands split at column 32, or at columns 21 and 42, and PURPLE reads back as
        // Color.MAGENTA.
        bg.SetBGBuffHOR(bg.RED, bg.BLUE);
        assertEquals(Color.RED, pixel(63, 7));
        assertEquals(Color.BLUE, pixel(0, 8));
        bg.SetBGBuffHOR(bg.RED, bg.GREEN, bg.BLUE);
        assertEquals(Color.RED, pixel(10, 4));
        assertEquals(Color.GREEN, pixel(10, 5));
        assertEquals(Color.GREEN, pixel(63, 10));
        assertEquals(Color.BLUE, pixel(63, 11));
        bg.SetBGBuffVER(bg.YELLOW, bg.PURPLE);
        assertEquals(Color.YELLOW, pixel(31, 15));
        assertEquals(Color.MAGENTA, pixel(32, 0));
        bg.SetBGBuffVER(bg.RED, bg.GREEN, bg.BLUE);
        assertEquals(Color.RED, pixel(20, 3));
        assertEquals(Color.GREEN, pixel(21, 3));
        assertEquals(Color.GREEN, pixel(41, 3));
        assertEquals(Color.BLUE, pixel(42, 3));
        // columns past the screen keep what they had
        assertEquals(Color.BLACK, pixel(64, 3));
    }

    @Test
    public void scrollShiftsLeftAndFillsTheLastColumnFromTheCode() {
        bg.SetBuffPixel(bg.BGBuff, 1, 3, bg.YELLOW);
        bg.SetCurrBGCode(bg.BG_Green);
        // Scrolling moves column 1 into column 0 and fills column 79, the buffer's last, from the
        // current code.
        bg.ScrollBGBuff();
        assertEquals(Color.YELLOW, pixel(0, 3));
        assertEquals(Color.BLACK, pixel(1, 3));
        assertEquals(Color.GREEN, pixel(79, 15));
    }

    @Test
    public void randomCyclesSolidColoursOncePerLetter() {
        // Yellow is followed by magenta, which stays for both columns of one letter. Setting
        // newletter again moves on to red.
        bg.RandomBGCode = bg.BG_Yellow;
        bg.newletter = true;
        bg.SetBGBuffCode(0, bg.BG_Random);
        bg.SetBGBuffCode(1, bg.BG_Random);
        assertEquals(Color.MAGENTA, pixel(0, 0));
        assertEquals(Color.MAGENTA, pixel(1, 0));
        bg.newletter = true;
        bg.SetBGBuffCode(2, bg.BG_Random);
        assertEquals(Color.RED, pixel(2, 0));
    }

    @Test
    public void patternFramesAdvanceEachColumnAndWrap() {
        int[] d = BGBuff_Slant.Data;
        int frames = d[0];
        bg.SetCurrBGCode(bg.BG_Slant);
        for (int col = 0; col <= frames; col++)
            bg.SetBGBuffCode(col, bg.BG_Slant);
        for (int col = 0; col <= frames; col++)
            for (int row = 0; row < 16; row++) {
                // Frame f starts at f*48 + 1, past the frame count in d[0]. Column c shows frame
                // (c+1) % frames, so column 0 shows frame 1, and column frames wraps back to frame
                // 1.
                int src = (col + 1) % frames * 48 + 1 + row * 3;
                assertEquals("col " + col + " row " + row, Color.rgb(d[src], d[src + 1], d[src + 2]), pixel(col, row));
            }
        // re-selecting the running code keeps its frame: the next column takes frame 2, as column 1 did
        bg.SetCurrBGCode(bg.BG_Slant);
        bg.SetBGBuffCode(6, bg.BG_Slant);
        for (int row = 0; row < 16; row++)
            assertEquals(pixel(1, row), pixel(6, row));
    }
}
