/*
 * Drives the sign-in screen through Robolectric. A test builds MainActivity and ticks the checkbox
 * that enables the submit button. submit() then fills the partner and user fields and clicks. The
 * good entry expects a stored login token and LoggedActivity as the next started activity; each
 * bad entry expects its own toast, no token and no navigation.
 */
package com.torromex.flowsenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torromex.ApiTestBase;
import com.torromex.flowsenseapp.Application.TorromexApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends ApiTestBase {

    /**
     * Each test assigns this before calling submit, which reads its views from it.
     */
    private MainActivity activity;

    /**
     * Fills both fields before clicking, so the click handler sees both values together.
     */
    private void submit(String partner, String userId) {
        ((EditText) activity.findViewById(R.id.input_name)).setText(partner);
        ((EditText) activity.findViewById(R.id.input_user_id)).setText(userId);
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void goodEntryStoresTokenAndOpensLoggedScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button submit = activity.findViewById(R.id.button);
        // The submit button starts disabled and is enabled only once the checkbox is ticked.
        assertFalse(submit.isEnabled());
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(submit.isEnabled());

        submit("Dummy_VR", "user-1");

        // The entry "Dummy_VR" is expected to be stored as "dummyvr", lower-cased with the
        // underscore dropped.
        assertEquals("dummyvr", TorromexApp.getInstance().getSession().getLoginToken());
        // The activity is not run here; Robolectric only records the intent MainActivity tried to
        // start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoggedActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPartnerAndEmptyUserAreRefused() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);

        submit("nobody", "user-1");
        assertEquals("Partner Name is incorrect", ShadowToast.getTextOfLatestToast());
        // This partner name is accepted, so the empty user id is what triggers the second toast.
        submit("torromex", "");
        assertEquals("Please insert an User ID", ShadowToast.getTextOfLatestToast());

        // After two refused submissions there is still no token and no started activity.
        assertNull(TorromexApp.getInstance().getSession().getLoginToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
