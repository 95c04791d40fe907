/*
 * Finds the registration form's name, user ID, terms checkbox, terms text and submit button. It
 * makes links inside the terms text tappable and starts the submit button switched off. Other code
 * reads the public fields and decides when submission is allowed.
 */
package com.torromex.flowsenseapp.views;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torromex.flowsenseapp.R;
import com.torromex.flowsenseapp.storage.LoginTokenStore;

public class RegistrationFormView {
    private View rootView;
    private LoginTokenStore tokenStore;

    public CheckBox termsCheckBox;
    public Button submitButton;
    public EditText nameInput;
    public EditText userIdInput;
    public TextView termsText;

    public RegistrationFormView(View rootView, LoginTokenStore tokenStore)
    {
        this.tokenStore = tokenStore;
        this.rootView = rootView;

        submitButton = (Button) rootView.findViewById(R.id.button);
        nameInput = (EditText) rootView.findViewById(R.id.input_name);
        userIdInput = (EditText) rootView.findViewById(R.id.input_user_id);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        termsText = (TextView) rootView.findViewById(R.id.terms);
        // Without LinkMovementMethod, links inside the terms text would show but not respond to
        // taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Both enabled and clickable are turned off here, so whatever allows submission must turn
        // both back on.
        submitButton.setEnabled(false);
        submitButton.setClickable(false);
    }
}
