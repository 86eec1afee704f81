/*
 * Builds the ratio panel at runtime: one inflated button per preset, plus width and height fields
 * with a confirm button. Both paths send a "w:h" string to the host activity, so that activity
 * must implement RatioListener or the cast fails on click.
 */
package ratio;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrolin.invitationcardmaker.R;

/**
 * The ratio panel: a row of preset ratios and a custom pixel size. The choice goes to the host
 * activity's RatioListener.
 */
public class RatioFragment extends Fragment {

    /**
     * Each entry is both the button label and the value sent on click.
     */
    static final String[] RATIOS = {"1:1", "2:3", "3:2", "3:4", "4:3", "4:5", "5:7", "9:16", "16:9"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ratio, container, false);

        LinearLayout ratioList = view.findViewById(R.id.ratio_list);
        for (final String ratio : RATIOS) {
            // Inflated with attachToRoot false so it can be cast to Button and set up before it is
            // added.
            Button button = (Button) inflater.inflate(R.layout.ratio_item, ratioList, false);
            button.setText(ratio);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RatioListener) getActivity()).onRatioSelected(ratio);
                }
            });
            // Buttons are added in array order, so the row shows the presets from left to right.
            ratioList.addView(button);
        }

        final EditText widthText = view.findViewById(R.id.edit_width);
        final EditText heightText = view.findViewById(R.id.edit_height);
        view.findViewById(R.id.btn_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields take digits only; an empty or zero side is no size.
                int width = parseSide(widthText);
                // Both fields are parsed before the check, so each invalid field shows its own
                // error at once.
                int height = parseSide(heightText);
                // Width 1080 and height 1920 send "1080:1920". Any zero or negative side sends
                // nothing.
                if (width > 0 && height > 0) {
                    ((RatioListener) getActivity()).onSizeSelected(width + ":" + height);
                }
            }
        });
        return view;
    }

    /**
     * Returns the parsed side, or 0 when parsing fails.
     */
    private int parseSide(EditText field) {
        int side = 0;
        try {
            side = Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            // Empty, or too long for an int.
        }
        // Negative numbers also get the error here, and the invalid value is still returned for
        // the caller to reject.
        if (side <= 0) {
            field.setError(getString(R.string.size_error));
        }
        return side;
    }
}
