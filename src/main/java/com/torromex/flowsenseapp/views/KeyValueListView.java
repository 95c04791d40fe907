/*
 * Shows every key-value record from EventDatabase as one inflated table row, with its key, its
 * value and whether it has been sent. The constructor finds the table and the send button, then
 * fills the table once. refreshTable can be called again at any time to rebuild the table from the
 * database.
 */
package com.torromex.flowsenseapp.views;

import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torromex.flowsenseapp.R;
import com.torromex.flowsensesdk.database.EventDatabase;
import com.torromex.flowsensesdk.keyvalue.KeyValueDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyValueListView {

    private View rootView;

    public TableLayout table;
    public Button sendButton;

    public KeyValueListView(View rootView)
    {
        this.rootView = rootView;

        table = (TableLayout) rootView.findViewById(R.id.key_values_table);
        sendButton = (Button) rootView.findViewById(R.id.button_send);

        refreshTable();
    }

    public void refreshTable()
    {
        // The table is cleared first so that repeated refreshes do not append duplicate rows.
        table.removeAllViews();

        // A fresh database object is opened on each refresh, so the table always reflects the
        // current stored rows.
        EventDatabase db = new EventDatabase(rootView.getContext());
        ArrayList<HashMap<String,Object>> rows = db.getKeyValues();

        for(int i = 0; i < rows.size(); i++)
        {
            View row = rootView.inflate(rootView.getContext(),R.layout.table_row, null);
            TextView keyText =  row.findViewById(R.id.keyText);
            TextView valueText = row.findViewById(R.id.valueText);
            TextView sentText = row.findViewById(R.id.sentText);

            HashMap<String, Object> hashMap = rows.get(i);

            // These casts expect "key" and "value" to be stored as String and "unsent" as Integer,
            // and any other type throws ClassCastException.
            keyText.setText((String) hashMap.get("key"));
            valueText.setText((String) hashMap.get("value"));
            // unsent == SENT means the row was sent, so it shows "true".
            sentText.setText(((Integer) hashMap.get("unsent")) == KeyValueDatabase.SENT ? "true" : "false");

            table.addView(row);
        }
    }
}
