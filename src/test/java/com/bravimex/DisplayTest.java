/*
 * Runs the launcher editPage and the ChangePswd settings screen under Robolectric, against a
 * LedDisplay HTTP server that each test starts on a free local port and stops afterwards.
 * GlobalVars.ipadd carries the server address into the app. The static Loading and CloseApp flags
 * are reset first, because a test such as the settings one leaves CloseApp set. Work the app
 * finishes later is awaited with waitFor, which keeps running the main looper until a condition
 * holds. connect() chains open() with that wait, so a test begins on a loaded page.
 */
package com.bravimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import display.LedDisplay;

/** The device jobs, run through the started app against the stand-in display. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    LedDisplay display;

    @Before
    public void startDisplay() throws Exception {
        GlobalVars.Loading = false;
        GlobalVars.CloseApp = false;
        display = new LedDisplay("DispNeo");
        // Port 0 lets the system choose a free port, and start returns the port actually bound.
        GlobalVars.ipadd = "127.0.0.1:" + display.start(0);
    }

    @After
    public void stopDisplay() {
        display.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass first runs the tasks queued on the main looper, so results handed back to
            // the UI thread take effect. The check repeats every 10 ms and fails with "timed out"
            // after 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    static String title(editPage page) {
        return ((TextView) page.findViewById(R.id.textTitle)).getText().toString();
    }

    /** Starts the launcher and answers OK on its "Information!" dialog. */
    ActivityController<editPage> open() {
        ActivityController<editPage> controller = Robolectric.buildActivity(editPage.class).setup();
        // The offline launcher in saveSendsMessageAndPageOnce skips this click, and it then
        // reports that it is not connected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return controller;
    }

    ActivityController<editPage> connect() throws InterruptedException {
        ActivityController<editPage> controller = open();
        // All three must hold: connected, a non-empty oldMessage and no load still running.
        // GetDisplayData answers with the speed and a comma, such as "20,", even when no page is
        // stored.
        waitFor(() -> controller.get().DisplayConnected && !controller.get().oldMessage.isEmpty() && !GlobalVars.Loading);
        return controller;
    }

    @Test
    public void connectFetchesConfigAndLoadsThePage() throws Exception {
        // Codes 72 and 105 are 'H' and 'i', so the page has two codes, and the first column of the
        // 'H' glyph lands at Disp_Buff[0]. The expected title is the server's apssid.
        display.pages.put(0, "72,105,");
        editPage page = connect().get();
        assertEquals("LED-Display", title(page));
        assertTrue(page.findViewById(R.id.btn_Setting).isEnabled());
        assertSame(page.Keyboards.get(1), page.KeyboardContainer.getChildAt(0));
        assertEquals(2, page.Page_Len);
        assertEquals('H', page.Saved_Char[0]);
        assertEquals(Char_Data.English_Data['H' - 32][2], page.Disp_Buff[0]);
        assertNotNull(page.SpnrColor.getParent());
    }

    @Test
    public void connectRemovesColorsFromOtherDisplayTypes() throws Exception {
        // A display type other than DispNeo detaches the colour spinner from its layout.
        display.values.put("disptype", "DispMono");
        editPage page = connect().get();
        assertNull(page.SpnrColor.getParent());
    }

    @Test
    public void connectErrorShowsNoDisplayAndFreesTheWindow() throws Exception {
        // The extra path makes the requests match none of the server's contexts, and the second
        // launch finds no server at all. In both cases the page must show "No Display" and the
        // window must take touches again.
        GlobalVars.ipadd += "/none";
        editPage page = open().get();
        waitFor(() -> title(page).equals("No Display"));
        assertFalse(page.findViewById(R.id.btn_Setting).isEnabled());
        display.stop();   // no display at all
        editPage unreachable = open().get();
        waitFor(() -> title(unreachable).equals("No Display"));
        for (editPage p : new editPage[]{page, unreachable})
            assertEquals(0, p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void retryAfterAConfigWithoutNameKeepsColorsRemoved() throws Exception {
        // Without apssid the settings form lacks the name, and the Refresh retry also ends
        // unconnected. The colour spinner must stay detached through both.
        display.values.remove("apssid");
        display.values.put("disptype", "DispMono");
        editPage page = open().get();
        waitFor(() -> "Removing Colors".equals(ShadowToast.getTextOfLatestToast()));
        page.findViewById(R.id.btn_Refresh).performClick();
        assertEquals("Getting Connection Name", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "Not Connected to display".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(page.SpnrColor.getParent());
    }

    @Test
    public void saveSendsMessageAndPageOnce() throws Exception {
        // This launcher is built without answering the Information dialog, so saving a space
        // reports the error toast.
        editPage offline = Robolectric.buildActivity(editPage.class).setup().get();
        offline.findViewById(R.id.BtnSpace).performClick();
        offline.findViewById(R.id.BtnSave).performClick();
        assertEquals("No Connected to Display", ShadowToast.getTextOfLatestToast());

        editPage page = connect().get();
        // Keyboard 1 is the one shown after connecting, so 'A' goes in without choosing a font.
        // Save sends "65," as page 0, and a second Save with nothing changed reports "Un-Changed".
        EditPageTest.clickKey(page, 1, 'A');
        page.findViewById(R.id.BtnSave).performClick();
        waitFor(() -> "Saved- message: 65,".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("65,", display.pages.get(0));
        page.findViewById(R.id.BtnSave).performClick();
        assertEquals("Un-Changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedIsSentAndReturnedByTheNextLoad() throws Exception {
        editPage page = connect().get();
        // Speed spinner position 6 is sent as "11". A second connect reads it back through
        // GetDisplayData into oldSpeed.
        page.SpnrSpeed.setSelection(6);
        waitFor(() -> "11".equals(display.speed) && !GlobalVars.Loading);
        assertEquals(11, connect().get().oldSpeed);
    }

    @Test
    public void longSwipeLoadsTheNextPage() throws Exception {
        display.pages.put(1, "66,67,");
        editPage page = connect().get();
        // A 300-pixel drag to the right on the preview moves to page 1, whose codes 66 and 67
        // start with 'B'.
        EditPageTest.swipe(page, 0, 300);
        waitFor(() -> page.page_num == 1 && page.Page_Len == 2);
        assertEquals('B', page.Saved_Char[0]);
    }

    @Test
    public void settingsChangeNameAndPassword() throws Exception {
        ActivityController<editPage> launcher = connect();
        launcher.get().findViewById(R.id.btn_Setting).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // ChangePswd is built from the Intent that the Settings button started, and the test waits
        // until it shows the display's current name.
        ChangePswd settings = Robolectric.buildActivity(ChangePswd.class, intent).setup().get();
        TextView ssid = settings.findViewById(R.id.ssidView), pswd = settings.findViewById(R.id.newPswd),
                rePswd = settings.findViewById(R.id.reNewPswd);
        waitFor(() -> ssid.getText().toString().equals("LED-Display"));

        pswd.setText("short");
        rePswd.setText("short");
        settings.findViewById(R.id.btn_PswdChange).performClick();
        assertEquals("Password Too Short", ShadowToast.getTextOfLatestToast());
        rePswd.setText("shorter1");
        // The pair "short" and "shorter1" reports the mismatch, although the first field still
        // holds only five characters.
        settings.findViewById(R.id.btn_PswdChange).performClick();
        assertEquals("Password Not Matched", ShadowToast.getTextOfLatestToast());

        ssid.setText("MyDisplay");
        pswd.setText("secret123");
        rePswd.setText("secret123");
        settings.findViewById(R.id.btn_PswdChange).performClick();
        // A successful change finishes the screen and sets CloseApp.
        waitFor(() -> settings.isFinishing() && !GlobalVars.Loading);
        assertTrue(GlobalVars.CloseApp);
        // /config only replaces names already in the form. A fresh ChangePswd, built here without
        // an Intent, therefore reads back the new name and password.
        ChangePswd next = Robolectric.buildActivity(ChangePswd.class).setup().get();
        waitFor(() -> next.oldSsid.equals("MyDisplay"));
        assertEquals("secret123", next.oldPswd);

        // With CloseApp set, resuming the launcher opens the "Closing App." dialog.
        launcher.pause().resume();
        AlertDialog closing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Closing App.", shadowOf(closing).getTitle());
    }
}
