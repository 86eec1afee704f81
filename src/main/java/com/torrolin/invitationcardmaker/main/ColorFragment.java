/*
 * Shows a color swatch and lets the user pick a background color in an AmbilWarna dialog that
 * starts at the current color. A picked color goes through applyColor, which stores the color and
 * its hex string, repaints the swatch and passes the hex to the host activity's applyBackground.
 * The dialog opens from the picker button and also by itself when the fragment becomes visible.
 * Tapping the swatch resends the last picked hex.
 */
package com.torrolin.invitationcardmaker.main;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorFragment extends Fragment {
    private Context context;
    ImageView colorView;
    /**
     * This default starting color for the dialog stays until the arguments or setColorFromHex
     * replace it.
     */
    private int color = Color.parseColor("#4149b6");
    /**
     * Stays empty until a color is picked in a dialog; the swatch click checks this.
     */
    String hexValue = "";
    GradientStyleListener callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("testing","in onCreateView");

        // The host activity must implement GradientStyleListener, or this cast throws
        // ClassCastException.
        callback = (GradientStyleListener) getActivity();
        context = getActivity();


        View v = inflater.inflate(R.layout.fragment_color, container, false);
        int colorwidth = 0;
        colorView = v.findViewById(R.id.img_color);
        // The arguments must hold "hexColor" as hex digits without '#'. An empty string keeps the
        // default color and leaves the swatch unpainted, while missing arguments or a missing key
        // throw a NullPointerException.
        String hexColor = this.getArguments().getString("hexColor");
        if(!hexColor.equals("")){
            color = Color.parseColor("#"+hexColor);
            colorView.setBackgroundColor(color);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        colorwidth = displaymetrics.widthPixels;
        ImageButton picker = v.findViewById(R.id.img_colorPicker);
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(getActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        applyColor(color);
                    }
                });

                colorPicker.show();
            }
        });

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing before the first pick, so an empty hex never reaches the callback.
                if (!hexValue.equals("")) {
                    callback.applyBackground("0", "Color", hexValue, null, null, "", 0, "");
                }
            }
        });

        TextView headerText = v.findViewById(R.id.textH);
        headerText.setTypeface(AppUtils.getHeaderTypeface(getActivity()));

        TextView pickColorText = v.findViewById(R.id.txtGal);
        pickColorText.setTypeface(AppUtils.getTextTypeface(getActivity()));
        TextView tapColorText = v.findViewById(R.id.img_);
        tapColorText.setTypeface(AppUtils.getTextTypeface(getActivity()));
        return v;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        Log.i("testing","in setMenuVisibility");

        // The context comes from onCreateView or setContext. If the dialog throws a
        // NullPointerException, it is printed and the visibility change still reaches super.
        if (menuVisible) {
            try {


                AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(context, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color1) {
                        applyColor(color1);
                    }
                });

                colorPicker.show();

            }catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        super.setMenuVisibility(menuVisible);
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Changes only the dialog's starting color; the swatch is not repainted here.
     */
    public void setColorFromHex( String hexColor){
        if(!hexColor.equals(""))
            color = Color.parseColor("#"+hexColor);

    }

    private void applyColor(int selectedColor)
    {
        color = selectedColor;
        // toHexString gives the ARGB digits, so opaque 0xFF4149B6 becomes "ff4149b6", which
        // parseColor reads as #AARRGGBB.
        hexValue = Integer.toHexString(color);
        colorView.setBackgroundColor(Color.parseColor("#" + hexValue));
        // The callback gets the hex without a leading '#'.
        callback.applyBackground("0", "Color", hexValue, null, null, "", 0, "");
    }
}
