/*
 * Tests the launcher with no display answering: the layout on start, typing through the seven
 * keyboards, cursor editing by swipe and buttons, colour codes, and the rules KeyPressed and
 * GetChar_Int follow. The message is the int array Saved_Char, of which the first Page_Len entries
 * count. Letters sit among font codes (200, 201 and 202 here) and colour codes such as 231 and
 * 232, and the preview buffer Disp_Buff is drawn from them. Helpers either click real views, so
 * the app's listeners run, or, like press, write Saved_Char, Page_Len and Curr_Char directly and
 * call KeyPressed.
 */
package com.bravimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Arrays;

/** The offline jobs of the launcher: start, typing, editing and colour, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditPageTest {
    editPage page;

    @Before
    public void start() {
        GlobalVars.Loading = false;
        GlobalVars.CloseApp = false;
        page = Robolectric.buildActivity(editPage.class).setup().get();
    }

    /** Clicks the key of keyboard (its index in Keyboards) that carries code. */
    static void clickKey(editPage page, int keyboard, char code) {
        // Each keyboard is a TableLayout of rows whose cells are LinearLayouts with the key button
        // first. That button's Integer tag is the code it types.
        TableLayout table = page.Keyboards.get(keyboard);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                View keyBtn = ((LinearLayout) row.getChildAt(k)).getChildAt(0);
                if ((Integer) keyBtn.getTag() == code) { keyBtn.performClick(); return; }
            }
        }
        fail("no key " + code);
    }

    static void select(Spinner spinner, int pos) {
        // Spinner selection reaches its listener through the main looper, so the queue is run
        // before the test reads the result.
        spinner.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    int[] message() {
        return Arrays.copyOf(page.Saved_Char, page.Page_Len);
    }

    void assertGlyphAt(int[] glyph, int col) {
        // glyph[0] gives the column count, and the columns from glyph[2] on must match Disp_Buff
        // from col onward.
        for (int i = 0; i < glyph[0]; i++)
            assertEquals("column " + (col + i), glyph[2 + i], page.Disp_Buff[col + i]);
    }

    @Test
    public void startShowsPreviewKeyboardsSpinnersAndInformation() {
        // The preview is 64 by 16 pixels, each pixel Pix_Size wide.
        assertEquals(64 * (int) page.Pix_Size, page.ScreenView.getLayoutParams().width);
        assertEquals(16 * (int) page.Pix_Size, page.ScreenView.getLayoutParams().height);
        assertEquals(7, page.Keyboards.size());
        int[] rows = new int[7];
        for (int i = 0; i < 7; i++) rows[i] = page.Keyboards.get(i).getChildCount();
        // five keys a row, and one a row on the two keyboards of wide keys
        assertArrayEquals(new int[]{17, 11, 2, 7, 9, 16, 10}, rows);
        // There are eight fonts, nine speeds and sixteen colours.
        assertEquals(8, page.SpnrFont.getAdapter().getCount());
        assertEquals(9, page.SpnrSpeed.getAdapter().getCount());
        assertEquals(16, page.SpnrColor.getAdapter().getCount());
        assertEquals("Information!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void typingInsertsCodesAndLightsGlyphs() {
        // Font positions 2, 1 and 5 show keyboards 1, 0 and 4, one below the position. Keyboard
        // 1's 'A' needs no code at the start, while keyboards 0 and 4 insert 200 and 202 before
        // their key.
        select(page.SpnrFont, 2);
        assertSame(page.Keyboards.get(1), page.KeyboardContainer.getChildAt(0));
        assertEquals("Font (E)", page.SpnrFont.getAdapter().getItem(0));
        clickKey(page, 1, 'A');
        select(page.SpnrFont, 1);
        clickKey(page, 0, 'k');
        select(page.SpnrFont, 5);
        clickKey(page, 4, '!');

        assertArrayEquals(new int[]{'A', 200, 'k', 202, '!'}, message());
        // Glyph tables are indexed by code minus 32, so 'A' (65) is entry 33.
        int[] a = Char_Data.English_Data['A' - 32], k = Char_Data.Hindi_Data['k' - 32];
        assertGlyphAt(a, 0);
        // A and its gap, the font code and its gap, then the Hindi glyph steps back one column
        assertGlyphAt(k, a[0] + 2);
        assertGlyphAt(Char_Data.Symbol_Data['!' - 32], a[0] + 2 + k[0] + 2);
    }

    @Test
    public void spaceBackDelClearAndSwipeEdit() {
        select(page.SpnrFont, 2);
        clickKey(page, 1, 'A');
        clickKey(page, 1, 'B');
        page.findViewById(R.id.BtnSpace).performClick();
        clickKey(page, 1, 'C');
        assertArrayEquals(new int[]{'A', 'B', ' ', 'C'}, message());

        // Dragging left 80 pixels at a time moves the cursor back to index 2, just before the
        // space. Del then removes the code at the cursor, and Back removes the one before it.
        swipe(page, 300, 220, 140);
        assertEquals(2, page.Curr_Char);
        page.findViewById(R.id.BtnDel).performClick();
        assertArrayEquals(new int[]{'A', 'B', 'C'}, message());
        page.findViewById(R.id.BtnBack).performClick();
        assertArrayEquals(new int[]{'A', 'C'}, message());
        // Back left the cursor at 1, and an 80-pixel drag to the right returns it to 2, the end of
        // the message.
        swipe(page, 100, 180);
        assertEquals(2, page.Curr_Char);

        // A long press on Back clears the whole message.
        page.findViewById(R.id.BtnBack).performLongClick();
        assertEquals(0, page.Page_Len);
    }

    /** Touches the preview at the first x and drags through the others. */
    static void swipe(editPage page, float... xs) {
        // All events share one down time, are 50 ms apart and lie at y = 10.
        long now = SystemClock.uptimeMillis();
        page.ScreenView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xs[0], 10, 0));
        for (int i = 1; i < xs.length; i++)
            page.ScreenView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, MotionEvent.ACTION_MOVE, xs[i], 10, 0));
    }

    @Test
    public void colorInsertsOrOverwritesCodeAndColoursLitPixels() {
        select(page.SpnrFont, 2);
        clickKey(page, 1, 'A');
        // Picking a colour right after a colour code replaces that code, so two picks leave a
        // single code, 232, after 'A'.
        select(page.SpnrColor, 2);
        select(page.SpnrColor, 3);
        assertArrayEquals(new int[]{'A', 232}, message());
        clickKey(page, 1, 'B');
        // Column A-width + 3 lies past 'A' and its colour code, and its row-5 pixel takes the
        // picked colour, blue. 'A' at column 0 stays red.
        int col = Char_Data.English_Data['A' - 32][0] + 3;
        assertEquals(Color.BLUE, page.BGBuffcode.GetBuffPixel(page.BGBuffcode.BGBuff, col, 5));
        assertEquals(Color.RED, page.BGBuffcode.GetBuffPixel(page.BGBuffcode.BGBuff, 0, 5));

        // With 'B' just before the cursor, this pick inserts 238 instead of replacing a code.
        select(page.SpnrColor, 9);
        clickKey(page, 1, 'C');
        assertArrayEquals(new int[]{'A', 232, 'B', 238, 'C'}, message());
        int pink = Color.rgb(255, 105, 180), white = Color.WHITE;
        // Cursor_Position is the display column after 'C', so C's columns run back from it by C's
        // width. Every pixel there must be pink or white.
        int start = page.Cursor_Position - Char_Data.English_Data['C' - 32][0];
        for (int c = start; c < page.Cursor_Position; c++)
            for (int row = 0; row < 16; row++) {
                int pixel = page.BGBuffcode.GetBuffPixel(page.BGBuffcode.BGBuff, c, row);
                assertTrue("col " + c + " row " + row, pixel == pink || pixel == white);
            }
    }

    /** Sets the message and cursor, then types key in font. */
    int[] press(int[] codes, int cursor, char key, int font) {
        System.arraycopy(codes, 0, page.Saved_Char, 0, codes.length);
        page.Page_Len = codes.length;
        page.Curr_Char = cursor;
        // Redraws the preview from the message written directly above, before the key press.
        page.Refresh_Screen();
        page.KeyPressed(key, font);
        return message();
    }

    @Test
    public void keyPressedKeepsFontsAroundInsertedText() {
        // Another font inserted before 'A' wraps the key in its code and puts 201, A's font, back
        // after it. At cursor 1 in {'A', 200, 'k'}, just before the 200, 'g' joins that font run
        // after the code instead of adding a new one.
        assertArrayEquals(new int[]{200, 'k', 201, 'A'}, press(new int[]{'A'}, 0, 'k', 200));
        assertArrayEquals(new int[]{'A', 200, 'k', 201, 'B'}, press(new int[]{'A', 'B'}, 1, 'k', 200));
        assertArrayEquals(new int[]{'A', 200, 'g', 'k'}, press(new int[]{'A', 200, 'k'}, 1, 'g', 200));
        // 'B' typed just inside a 200 run goes in front of its code. '!' in font 202, typed before
        // the existing 201, needs no restoring code of its own.
        assertArrayEquals(new int[]{'B', 200, 'k'}, press(new int[]{200, 'k'}, 1, 'B', 201));
        assertArrayEquals(new int[]{200, 'k', 202, '!', 201, 'A'}, press(new int[]{200, 'k', 201, 'A'}, 2, '!', 202));
        // a colour code on either side of the cursor is no font code
        assertArrayEquals(new int[]{'A', 231, 200, 'k', 201, 'B'}, press(new int[]{'A', 231, 'B'}, 2, 'k', 200));
        assertArrayEquals(new int[]{'A', 200, 'k', 201, 231, 'B'}, press(new int[]{'A', 231, 'B'}, 1, 'k', 200));
    }

    @Test
    public void destroyUnregistersTheWifiCallback() {
        ShadowConnectivityManager manager = shadowOf(page.getSystemService(ConnectivityManager.class));
        ActivityController<editPage> recreated = Robolectric.buildActivity(editPage.class).setup();
        // The activity from start() has already registered a callback, so the count is taken after
        // the second activity registers, and it must drop by one when that one is destroyed.
        int registered = manager.getNetworkCallbacks().size();
        recreated.destroy();
        assertEquals(registered - 1, manager.getNetworkCallbacks().size());
    }

    @Test
    public void insertStopsAt249Entries() {
        int[] full = new int[248];
        Arrays.fill(full, 'A');
        // 248 'A's plus 'B' in font 201 make 249 codes with no font code added. At 249 a further
        // key is dropped, so 'B' stays last.
        assertEquals(249, press(full, 248, 'B', 201).length);
        assertEquals(249, press(message(), 249, 'C', 201).length);
        assertEquals('B', page.Saved_Char[248]);
    }

    @Test
    public void font202SplitsCodesBetweenSymbolAndTextTables() {
        // Font 202 maps '@' (64) to symbol 64 - 32 = 32. '[' (91) follows it as 33 by skipping the
        // 26 capitals, and '~' (126) also skips the small letters: 126 - 32 - 52 = 42. The last
        // argument picks which entry of the glyph is returned.
        assertEquals(Char_Data.Symbol_Data[32][2], page.GetChar_Int(202, '@', 2));
        assertEquals(Char_Data.Symbol_Data[33][2], page.GetChar_Int(202, '[', 2));
        assertEquals(Char_Data.Symbol_Data[38][2], page.GetChar_Int(202, '`', 2));
        assertEquals(Char_Data.Symbol_Data[42][2], page.GetChar_Int(202, '~', 2));
        // Letters go to Text_Data, capitals from index 0 and small letters from 26, so 'z' is 51.
        assertEquals(Char_Data.Text_Data[0][2], page.GetChar_Int(202, 'A', 2));
        assertEquals(Char_Data.Text_Data[51][2], page.GetChar_Int(202, 'z', 2));
        // Codes from 200 up index Cmnd_Data by code - 200, so 244 is entry 44.
        assertEquals(Char_Data.Cmnd_Data[44][0], page.GetChar_Int(202, 244, 0));
        assertEquals(Char_Data.English_Data[1][0], page.GetChar_Int(202, 127, 5));
    }
}
