/*
 * Loads the six detail fields from the MY_PREFS_NAME preferences when the view is created. It
 * shows or hides the event-specific fields by the stored EventTitle, and writes all six back
 * before notifying the host with "step2". The preferences file is the only state shared with the
 * host, so the fields keep their text across visits.
 */
package app.designer;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.R;

import fragment.OnStepChangeListener;

/**
 * Page 2 of the designer: the event details. Generate saves them to the MY_PREFS_NAME keys the
 * host reads (EventTitle is left as step 1 stored it) and asks the host to generate. The second
 * host is asked for Wedding, Baby Shower and Valentine's Day, the party title for Party.
 */
public class StepTwoFragment extends Fragment {

    SharedPreferences prefs;
    TextView txtEventType;
    EditText edtHost1, edtHost2, edtPartyTitle, edtDate, edtTime, edtVenue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_two, container, false);
        // The same file holds both the details and the EventTitle chosen on page 1.
        prefs = getActivity().getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);

        txtEventType = (TextView) view.findViewById(R.id.txt_event_type);
        edtHost1 = (EditText) view.findViewById(R.id.edt_host1);
        edtHost2 = (EditText) view.findViewById(R.id.edt_host2);
        edtPartyTitle = (EditText) view.findViewById(R.id.edt_party_title);
        edtDate = (EditText) view.findViewById(R.id.edt_date);
        edtTime = (EditText) view.findViewById(R.id.edt_time);
        edtVenue = (EditText) view.findViewById(R.id.edt_venue);

        // Earlier entries come back; a key never saved gives empty text.
        edtHost1.setText(prefs.getString("Host1", ""));
        edtHost2.setText(prefs.getString("Host2", ""));
        edtPartyTitle.setText(prefs.getString("PartyEventTitle", ""));
        edtDate.setText(prefs.getString("Date", ""));
        edtTime.setText(prefs.getString("Time", ""));
        edtVenue.setText(prefs.getString("Venue", ""));
        // This has to run after the views are found, since it sets their text and visibility.
        showFields();

        Button btnGenerate = (Button) view.findViewById(R.id.btn_generate);
        btnGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All six are written even when hidden, so a hidden field keeps its last text for
                // a later card type. commit writes synchronously, so the values are stored before
                // the host is told.
                prefs.edit()
                        .putString("Host1", edtHost1.getText().toString())
                        .putString("Host2", edtHost2.getText().toString())
                        .putString("PartyEventTitle", edtPartyTitle.getText().toString())
                        .putString("Date", edtDate.getText().toString())
                        .putString("Time", edtTime.getText().toString())
                        .putString("Venue", edtVenue.getText().toString())
                        .commit();
                ((OnStepChangeListener) getActivity()).onStepChanged("step2", "", "");
            }
        });
        return view;
    }

    /**
     * The card type can change on page 1 while this page is kept alive, so the fields follow it
     * each time the page is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView. txtEventType is null then, and onCreateView
        // shows the fields itself.
        if (isVisibleToUser && txtEventType != null) {
            showFields();
        }
    }

    private void showFields() {
        String eventTitle = prefs.getString("EventTitle", "");
        txtEventType.setText(eventTitle);
        // Exact, case-sensitive matches, so any other title, including an empty one, hides both
        // extra fields. For example, "Party" shows only the party title.
        edtHost2.setVisibility(eventTitle.equals("Wedding") || eventTitle.equals("Baby Shower")
                || eventTitle.equals("Valentine's Day") ? View.VISIBLE : View.GONE);
        edtPartyTitle.setVisibility(eventTitle.equals("Party") ? View.VISIBLE : View.GONE);
    }
}
