/*
 * Drives LoggedActivity's key/value screen under Robolectric against the local ApiServer set up by
 * ApiTestBase. launch logs in and builds the activity, add fills and submits the add dialog, and
 * rows reads the table back as strings. The first test adds four typed entries, expects them
 * listed as unsent, sends them, and then checks the server's partner_tags groups and the rows
 * marked as sent. The second test expects bad or untyped input to be refused with a toast, and
 * Cancel to close the dialog. The third test calls PartnerTagsJson directly with incomplete tag
 * maps.
 */
package com.torromex.flowsenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torromex.ApiTestBase;
import com.torromex.flowsenseapp.Application.TorromexApp;
import com.torromex.flowsenseapp.views.KeyValueListView;
import com.torromex.flowsensesdk.payload.PartnerTagsJson;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The key/value table, the add dialog and sending the entries to the API. */
public class KeyValueTest extends ApiTestBase {

    /**
     * Set by launch. Each test calls launch before add or rows, because both read views from this
     * activity.
     */
    private LoggedActivity activity;

    private void launch() throws Exception {
        // The login token is set before the activity is built. settle then lets the activity's
        // startup work on the main looper and the SDK threads finish before the table is used.
        TorromexApp.getInstance().getSession().setLoginToken("torromex");
        activity = Robolectric.buildActivity(LoggedActivity.class).setup().get();
        settle();
    }

    /** Opens the add dialog, fills it and taps Add; type is the spinner position (0 = none). */
    private Dialog add(String key, int type, String value) {
        activity.findViewById(R.id.button_add).performClick();
        // Runs what the click queued on the main looper before the latest dialog is fetched.
        // Without it, getLatestDialog could return no dialog yet.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.inputKey)).setText(key);
        ((Spinner) dialog.findViewById(R.id.dataTypeSpinner)).setSelection(type, false);
        // Lets any queued selection callback run, so the dialog reacts to the chosen type before
        // its value is entered.
        shadowOf(Looper.getMainLooper()).idle();
        // Booleans are picked from booleanSelector, where position 0 means "true" and any other
        // value maps to position 1. For example, add("vip", 2, "false") selects position 1. Every
        // other type is typed into inputValue.
        if (type == 2) {
            Spinner selector = dialog.findViewById(R.id.booleanSelector);
            selector.setSelection(value.equals("true") ? 0 : 1, false);
        } else {
            ((EditText) dialog.findViewById(R.id.inputValue)).setText(value);
        }
        dialog.findViewById(R.id.addButton).performClick();
        // Processes the Add click's toast or dismissal before the caller asserts. The dialog is
        // returned so callers can check isShowing.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The table's rows as "key=value sent". */
    private List<String> rows() {
        TableLayout table = activity.findViewById(R.id.key_values_table);
        List<String> rows = new ArrayList<>();
        // Each table child is read as a TableRow holding keyText, valueText and sentText. For
        // example, the vip entry reads "vip=false false" before it is sent.
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.keyText)).getText() + "="
                    + ((TextView) row.findViewById(R.id.valueText)).getText() + " "
                    + ((TextView) row.findViewById(R.id.sentText)).getText());
        }
        return rows;
    }

    @Test
    public void addedEntriesAreListedThenSentToTheApi() throws Exception {
        launch();

        // Type positions as the assertions below group them: 1 goes to key_values, 2 to
        // key_booleans, 3 to key_numbers and 4 to key_dates.
        Dialog dialog = add("name", 1, "Ana");
        assertFalse(dialog.isShowing());
        add("vip", 2, "false");
        add("score", 3, "3.5");
        // The date is entered as 1990/03/05 but listed as 1990-03-05. Every row shows false in the
        // sent column until the send.
        add("birthday", 4, "1990/03/05");
        assertEquals(List.of("name=Ana false", "vip=false false", "score=3.5 false", "birthday=1990-03-05 false"),
                rows());

        activity.findViewById(R.id.button_send).performClick();
        // The send finishes off the main thread, so settle waits for the server to record it
        // before the device is read.
        settle();

        // The server keys devices by the stored device id. partner_tags holds one object per type
        // group.
        JsonObject device = api.devices().get(PreferenceStore.getInstance(app).getDeviceUniqueId());
        JsonObject tags = device.getAsJsonObject("partner_tags");
        assertNotNull(tags);
        assertEquals("Ana", tags.getAsJsonObject("key_values").get("name").getAsString());
        assertFalse(tags.getAsJsonObject("key_booleans").get("vip").getAsBoolean());
        // A delta of 0 requires exactly 3.5.
        assertEquals(3.5, tags.getAsJsonObject("key_numbers").get("score").getAsDouble(), 0);
        assertEquals("1990-03-05", tags.getAsJsonObject("key_dates").get("birthday").getAsString());

        // A new KeyValueListView over the content view refills the table, which now must show true
        // in every sent column.
        new KeyValueListView(activity.findViewById(android.R.id.content));
        assertEquals(List.of("name=Ana true", "vip=false true", "score=3.5 true", "birthday=1990-03-05 true"),
                rows());
    }

    @Test
    public void badEntriesAreRefusedAndCancelCloses() throws Exception {
        launch();

        // "three" is refused for Number and "yesterday" for Date, each with its own toast.
        add("score", 3, "three");
        assertEquals("Use real numbers for Number", ShadowToast.getTextOfLatestToast());
        add("birthday", 4, "yesterday");
        assertEquals("Use YYYY/MM/DD format for Date", ShadowToast.getTextOfLatestToast());
        // Position 0 means no type is chosen, so Add is refused and the dialog stays open.
        Dialog untyped = add("name", 0, "Ana");
        assertEquals("Please select a data type first", ShadowToast.getTextOfLatestToast());
        assertTrue(untyped.isShowing());

        untyped.findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(untyped.isShowing());
        // None of the refused attempts may reach the table.
        assertEquals(List.of(), rows());
    }

    @Test
    public void partnerTagsWithAMissingGroupOrAnIntegerNumberBuildNothing() {
        HashMap<String, HashMap<String, Object>> tags = new HashMap<>();
        tags.put("key_values", new HashMap<>(Map.of("name", "Ana")));
        tags.put("key_booleans", new HashMap<>());
        // With only key_values and key_booleans present, the builder returns "". With all four
        // groups present it still returns "" when key_numbers holds the Integer 3 instead of a
        // double such as 3.5.
        assertEquals("", new PartnerTagsJson().buildPartnerTagsJson(tags));
        tags.put("key_numbers", new HashMap<>(Map.of("score", 3)));
        tags.put("key_dates", new HashMap<>());
        assertEquals("", new PartnerTagsJson().buildPartnerTagsJson(tags));
    }
}
