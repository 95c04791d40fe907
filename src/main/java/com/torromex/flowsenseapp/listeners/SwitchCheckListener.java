/*
 * Ties the registration submit button to the terms checkbox. Checking it enables the button and
 * makes it clickable, and unchecking turns both off. Until the first change, the button keeps the
 * state it was given elsewhere.
 */
package com.torromex.flowsenseapp.listeners;

import android.widget.CompoundButton;

import com.torromex.flowsenseapp.views.RegistrationFormView;

public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

    private RegistrationFormView registrationForm;

    public SwitchCheckListener(RegistrationFormView form) {
        registrationForm = form;
        registrationForm.termsCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            registrationForm.submitButton.setEnabled(true);
            registrationForm.submitButton.setClickable(true);
        } else {
            registrationForm.submitButton.setEnabled(false);
            registrationForm.submitButton.setClickable(false);
        }
    }
}
