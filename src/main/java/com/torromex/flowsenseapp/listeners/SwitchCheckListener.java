package com.torromex.flowsenseapp.listeners;

import android.widget.CompoundButton;

import com.torromex.flowsenseapp.views.RegistrationFormView;

/**
 * The submit button follows the terms box. It reacts only to changes, so its starting state comes
 * from the layout.
 */
public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

    private RegistrationFormView mainViews;

    public SwitchCheckListener(RegistrationFormView p) {
        mainViews = p;
        mainViews.termsCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mainViews.submitButton.setEnabled(true);
            mainViews.submitButton.setClickable(true);
        } else {
            mainViews.submitButton.setEnabled(false);
            mainViews.submitButton.setClickable(false);
        }
    }
}
