/*
 * Fills a status card once, at construction. It shows the event start and points from the
 * EventStore singleton, and it labels the current place from PresenceChecker. The notification and
 * send-location buttons are exposed for callers to wire, and the labels do not update later unless
 * a new instance is made.
 */
package com.torromex.flowsenseapp.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torromex.flowsenseapp.R;
import com.torromex.flowsenseapp.storage.LoginTokenStore;
import com.torromex.flowsensesdk.presence.PresenceChecker;
import com.torromex.flowsensesdk.store.EventStore;

public class StatusCardView {
    private View rootView;
    private LoginTokenStore tokenStore;

    public Button notificationButton;
    public Button sendLocationButton;

    public StatusCardView(View rootView, LoginTokenStore tokenStore)
    {
        this.tokenStore = tokenStore;

        EventStore eventStore = EventStore.getInstance(rootView.getContext());

        this.rootView = rootView;
        notificationButton = (Button) rootView.findViewById(R.id.button_notification);
        sendLocationButton = (Button) rootView.findViewById(R.id.button_send_location);

        PresenceChecker presenceChecker = new PresenceChecker(rootView.getContext());

        TextView eventStartLabel = (TextView) rootView.findViewById(R.id.event_start);
        TextView eventPointsLabel = (TextView) rootView.findViewById(R.id.points);
        TextView whereLabel = (TextView) rootView.findViewById(R.id.where);

        eventStartLabel.setText(eventStore.getStart());
        // Points are converted with String.valueOf, because the int overload of setText would be
        // read as a resource ID.
        eventPointsLabel.setText(String.valueOf(eventStore.getPoints()));

        // The checks run in order, so when both home and work are true the label ends as "Work".
        // When neither is true, the label keeps the text from the layout.
        if(presenceChecker.isAtHome(rootView.getContext()))
            whereLabel.setText("Home");

        if(presenceChecker.isAtWork(rootView.getContext()))
            whereLabel.setText("Work");

        assert(eventStartLabel != null);

    }
}
