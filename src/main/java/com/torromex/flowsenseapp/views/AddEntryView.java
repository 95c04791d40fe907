/*
 * Wraps an add-entry dialog layout: it finds the key, value, button and spinner widgets, and sets
 * up a data-type spinner whose first entry is a disabled gray hint. Callers read and wire the
 * public fields directly. They switch between the free-text value field and the boolean spinner
 * with showValueInput and showBooleanInput, which always leave exactly one of the two visible.
 * setDialog must be called before dismiss, because dismiss acts on the stored dialog.
 */
package com.torromex.flowsenseapp.views;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torromex.flowsenseapp.R;

public class AddEntryView {

    public Button addButton;
    public Button cancelButton;

    public EditText keyInput;
    public EditText valueInput;

    public Spinner dataTypeSpinner;
    public Spinner booleanSelector;

    private View rootView;

    private AlertDialog dialog;

    public AddEntryView(View rootView)
    {
        this.rootView = rootView;

        keyInput = (EditText) rootView.findViewById(R.id.inputKey);
        valueInput = (EditText) rootView.findViewById(R.id.inputValue);
        addButton = (Button) rootView.findViewById(R.id.addButton);
        cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        dataTypeSpinner = (Spinner) rootView.findViewById(R.id.dataTypeSpinner);
        booleanSelector = (Spinner) rootView.findViewById(R.id.booleanSelector);

        // The boolean selector stays hidden until showBooleanInput, so the text value field is the
        // initial input.
        booleanSelector.setVisibility(View.GONE);

        // Index 0 is only a hint and is never a real choice, so the real types sit at positions 1
        // to 4.
        final String[] types = {"Chooese a data type", "String", "Boolean", "Number", "Date"};




        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(rootView.getContext(),
                android.R.layout.simple_spinner_item, types) {
            @Override
            public boolean isEnabled(int position){
                // Returning false for position 0 makes the hint row unselectable in the dropdown,
                // so the user can only pick a real type.
                if(position == 0)
                {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else
                {
                    return true;
                }
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTypeface(null, Typeface.ITALIC);
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    // Black is set on every non-hint row because convertView may be a recycled
                    // view that last showed the gray hint.
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataTypeSpinner.setAdapter(spinnerArrayAdapter);
    }

    public void setDialog(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void showBooleanInput()
    {
        valueInput.setVisibility(View.GONE);
        booleanSelector.setVisibility(View.VISIBLE);

        // A new adapter is built from R.array.types on each call, so the boolean choices come from
        // that resource and not from code.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(rootView.getContext(),
               R.array.types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        booleanSelector.setAdapter(adapter);
    }

    public void showValueInput()
    {
        booleanSelector.setVisibility(View.GONE);
        valueInput.setVisibility(View.VISIBLE);
    }

    public void dismiss()
    {
        // Needs setDialog to have been called first; until then dialog is null.
        dialog.dismiss();
    }
}
