/*
 * Fills a grid with the category names DatabaseHandler returns. A tapped name is reported to the
 * hosting activity through OnStepChangeListener as step "step1", with the name as the third
 * argument. The activity must implement that interface, or the tap throws ClassCastException.
 */
package app.designer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;

import java.util.ArrayList;

import fragment.OnStepChangeListener;

/**
 * Page 1 of the designer: a grid of the card types that have designs in the database. Choosing one
 * hands it to the host, which stores it as EventTitle and moves to the details page.
 */
public class StepOneFragment extends Fragment {

    ArrayList<String> cardTypes = new ArrayList<String>();
    GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_one, container, false);
        // Replaces the empty list. The adapter below shares this same list, so the position in the
        // click handler indexes the name that was tapped.
        cardTypes = DatabaseHandler.fromContext(getActivity()).getCategories();

        gridView = (GridView) view.findViewById(R.id.grid_card_view);
        gridView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_card_type,
                R.id.txt_card_type, cardTypes));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((OnStepChangeListener) getActivity()).onStepChanged("step1", "", cardTypes.get(position));
            }
        });
        return view;
    }
}
