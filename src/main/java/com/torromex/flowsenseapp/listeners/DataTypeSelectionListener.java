/*
 * Changes the add-entry form's value field to match the data type chosen in the spinner: plain
 * text, a boolean selector, a signed decimal number, or a date picker. The constructor registers
 * it on the spinner. Each branch except the placeholder clears or replaces the value field's click
 * listener, so only date mode opens the picker on tap.
 */
package com.torromex.flowsenseapp.listeners;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;

import com.torromex.flowsenseapp.views.AddEntryView;

import java.util.Calendar;

public class DataTypeSelectionListener implements AdapterView.OnItemSelectedListener {

    private AddEntryView dataForm;

    public DataTypeSelectionListener(AddEntryView form) {
        dataForm = form;
        dataForm.dataTypeSpinner.setOnItemSelectedListener(this);
    }

    private void showDatePicker(View view){
        // TYPE_NULL keeps the keyboard from opening, so a value is only entered through the
        // picker.
        dataForm.valueInput.setInputType(InputType.TYPE_NULL);
        dataForm.valueInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts at today's date on every tap.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(view.getContext(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // The picker's month is zero-based
                            String date = year + "/" + (month + 1) + "/" + day;
                            dataForm.valueInput.setText(date);
                        }
                    }, year,month, day);
                dialog.setTitle("Select date");
                dialog.show();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard on every selection, including the placeholder.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        switch (i){
            case 0:
                break;
            case 1:
                dataForm.valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
                // Clearing the listener stops a tap from opening a date picker left over from an
                // earlier date selection.
                dataForm.valueInput.setOnClickListener(null);
                dataForm.showValueInput();
                break;
            case 2:
                dataForm.valueInput.setOnClickListener(null);
                dataForm.showBooleanInput();
                break;
            case 3:
                dataForm.showValueInput();
                dataForm.valueInput.setOnClickListener(null);
                // setRawInputType changes only the keyboard: the decimal and signed flags allow a
                // dot and a minus sign, matching what Double.valueOf accepts when the entry is
                // added.
                dataForm.valueInput.setRawInputType(InputType.TYPE_CLASS_NUMBER |
                                                    InputType.TYPE_NUMBER_FLAG_DECIMAL |
                                                    InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case 4:
                dataForm.showValueInput();
                showDatePicker(view);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }
}
