/*
 * One click listener shared by four screens. Each constructor stores only the views that screen
 * has and attaches itself to their buttons. onClick works out the source by comparing the clicked
 * view with the stored buttons, with a null check first, because the fields for other screens stay
 * null. The branches cover registration submit, the status card's location and push-test buttons,
 * the event list's send button and the add-entry form's add and cancel buttons. Branches that
 * navigate only build an intent, which is started once at the end.
 */
package com.torromex.flowsenseapp.listeners;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torromex.flowsenseapp.LoggedActivity;
import com.torromex.flowsenseapp.MainActivity;
import com.torromex.flowsenseapp.TestPush;
import com.torromex.flowsenseapp.storage.LoginTokenStore;
import com.torromex.flowsenseapp.views.AddEntryView;
import com.torromex.flowsenseapp.views.KeyValueListView;
import com.torromex.flowsenseapp.views.RegistrationFormView;
import com.torromex.flowsenseapp.views.StatusCardView;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.database.EventDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ButtonClickListener implements View.OnClickListener {

    /**
     * Only the fields set by the chosen constructor are non-null; the null checks in onClick
     * depend on this.
     */
    private RegistrationFormView registrationForm;
    private LoginTokenStore session;
    private StatusCardView statusCard;
    private KeyValueListView keyValueList;
    private AddEntryView dataForm;

    /**
     * The add form keeps the list so it can refresh it after a new entry is stored.
     */
    public ButtonClickListener(AddEntryView v, KeyValueListView keyValueList) {
        dataForm = v;
        this.keyValueList = keyValueList;
        dataForm.addButton.setOnClickListener(this);
        dataForm.cancelButton.setOnClickListener(this);
    }

    public ButtonClickListener(KeyValueListView v) {
        keyValueList = v;
        v.sendButton.setOnClickListener(this);
    }

    public ButtonClickListener(StatusCardView v, LoginTokenStore session) {
        statusCard = v;
        this.session = session;
        statusCard.sendLocationButton.setOnClickListener(this);
        statusCard.notificationButton.setOnClickListener(this);
    }

    public ButtonClickListener(RegistrationFormView v, LoginTokenStore session){
        registrationForm = v;
        this.session = session;
        registrationForm.submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (registrationForm != null && view == registrationForm.submitButton){
            // Spaces, underscores, dots and hyphens are removed and the text is lowercased, so
            // "Dummy_V.R" becomes "dummyvr" and matches the list below.
            String partner = registrationForm.nameInput.getEditableText().toString()
                    .replace(" ", "").replace("_","")
                    .replace(".", "").replace("-", "")
                    .toLowerCase();
            Log.v("TorromexSDK", partner);
            // The user ID is only checked for being non-empty; the token stored later is the
            // partner name.
            String userID = registrationForm.userIdInput.getEditableText().toString();

            // The partner check runs first, so an unknown name with an empty user ID shows only
            // the partner error, and neither error sets an intent.
            if (!partner.equals("pocbradescov1") && !partner.equals("torromex")
                    && !partner.equals("pocekko") && !partner.equals("inovabrav1")
                    && !partner.equals("dummyvr") && !partner.equals("grubster") && !partner.equals("boticariov1")
                    && !partner.equals("testeflowsense") && !partner.equals("brinksv1") && !partner.equals("sodexov1")
                    && !partner.equals("bvfinanceirav1") && !partner.equals("dotz") && !partner.equals("clarin365")
                    && !partner.equals("bkpoc") && !partner.equals("mediapost") && !partner.equals("cuponeria")
                    && !partner.equals("csf") && !partner.equals("allya") && !partner.equals("itau")
                    && !partner.equals("csfhomolog") && !partner.equals("vivo") && !partner.equals("d1")){
                Toast.makeText(view.getContext(), "Partner Name is incorrect", Toast.LENGTH_LONG)
                        .show();
            } else if (userID.equals("")) {
                Toast.makeText(view.getContext(), "Please insert an User ID", Toast.LENGTH_LONG)
                        .show();
            } else {
                // The token is saved before the next activity is started, so that screen can
                // already read it.
                session.setLoginToken(partner);
                // The view's context must be a MainActivity for this cast.
                intent = new Intent((MainActivity) view.getContext(), LoggedActivity.class);
                // CLEAR_TOP finishes any activities above an existing LoggedActivity in the task
                // instead of stacking a new one above them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } else if (statusCard != null && view == statusCard.sendLocationButton) {
            Intent serviceIntent = new Intent(view.getContext(), GetInstantLocation.class);
            // The service is only started here; the toast does not confirm that a location was
            // sent.
            view.getContext().startService(serviceIntent);
            Toast.makeText(view.getContext(), "Sending last known location", Toast.LENGTH_SHORT)
                .show();
        } else if(statusCard != null && view == statusCard.notificationButton) {
            intent = new Intent(view.getContext(), TestPush.class);
        } else if(keyValueList != null && view == keyValueList.sendButton){
            new EventDatabase(view.getContext()).send();
        } else if(dataForm != null && view == dataForm.addButton) {
            // Spinner positions are 0 placeholder, 1 string, 2 boolean, 3 number and 4 date, in
            // the same order used by DataTypeSelectionListener.
            int selectedItem = dataForm.dataTypeSpinner.getSelectedItemPosition();
            EventDatabase eventsDatabase = new EventDatabase(view.getContext());

            switch (selectedItem){
                case 0:
                    Toast.makeText(view.getContext(), "Please select a data type first",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    eventsDatabase.putString(dataForm.keyInput.getText()
                            .toString(), dataForm.valueInput.getText().toString());
                    break;
                case 2:
                    try {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text becomes false.
                        eventsDatabase.putBoolean(dataForm.keyInput.getText()
                                .toString(), Boolean.valueOf(dataForm.booleanSelector.getSelectedItem()
                                .toString()));
                    }catch (Exception e){
                        Toast.makeText(view.getContext(), "Use the text true or false for Boolean",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case 3:
                    try {
                        // Double.valueOf turns "12.5" into 12.5, while "abc" throws
                        // NumberFormatException and shows the toast instead.
                        eventsDatabase.putNumber(dataForm.keyInput.getText()
                                .toString(), Double.valueOf(dataForm.valueInput.getText().toString()));
                    } catch (Exception e){
                        Toast.makeText(view.getContext(), "Use real numbers for Number",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case 4:
                    // Parsing accepts months and days without zero padding, which matches the
                    // unpadded text that the date picker writes.
                    SimpleDateFormat  format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                    Date date;
                    try {
                        date = format.parse(dataForm.valueInput.getText().toString());
                        eventsDatabase.putDate(dataForm.keyInput.getText().toString(), date);
                    } catch (Exception e){
                        Toast.makeText(view.getContext(), "Use YYYY/MM/DD format for Date",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
            // For any chosen type, the form closes and the list reloads, even after a parse error
            // toast; the placeholder keeps the form open.
            if(selectedItem != 0) {
                dataForm.dismiss();
                keyValueList.refreshTable();
            }

        }  else if(dataForm != null && view == dataForm.cancelButton) {
            dataForm.dismiss();
        }

        // A single place starts the registration and push-test intents; branches that leave intent
        // null start nothing.
        if(intent != null){
            view.getContext().startActivity(intent);
        }
    }
}
