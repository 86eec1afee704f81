package com.torrolin.invitationcardmaker.main;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.R;

/**
 * GradientFragment — Gradient style tab.
 *
 * Users pick start + end colors, choose LINEAR or RADIAL type,
 * and set the gradient direction (linear) or radius (radial).
 * The result is previewed cropped to the current aspect ratio.
 *
 * Flow:
 *   User taps START color → color picker opens → picks color
 *   → taps END color → picks color
 *   → optionally adjusts orientation (TB, LR, TLBR, TRBL via image buttons)
 *   → optionally changes RADIAL ⟷ LINEAR via RadioButtons
 *   → optionally drags Radius SeekBar for radial
 *   → taps Done (done_Go) → settings are passed to the host activity
 */
public class GradientFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // ── Views ─────────────────────────────────────────────────────────────────
    ImageView resultImage;
    ImageView startColorView, endColorView;
    ImageView topBottomIcon, leftRightIcon, tlBrIcon, trBlIcon;


    GradientStyleListener listener;
    LinearLayout orientationLayout, radiusLayout;
    SeekBar radiusSeekBar;
    RadioButton linearRadio, radialRadio;
    Typeface font;

    // ── Gradient Config ───────────────────────────────────────────────────────
    /**
     * colors[0] = start (#ffb400), colors[1] = end (#f50c0c)
     */
    int[] colors = {Color.parseColor("#ffb400"), Color.parseColor("#f50c0c")};

    GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
    String gradientType = "LINEAR";
    private int radius = 50;

    ImageView[] orientationIcons = new ImageView[4];
    String ratio = "1:1";

    /**
     * pickColor(String which) — opens the AmbilWarna color picker dialog
     *
     * @param which "start" or "end" — tells us which color we're picking
     *
     * After a color is chosen, setColor() is called via OnAmbilWarnaListener.
     */
    private void pickColor(final String which) {
        // Any value other than "start" edits the end color, so callers must pass exactly "start"
        // or "end".
        int currentColor = which.equals("start") ? colors[0] : colors[1];
        yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(getActivity(), currentColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                // colors[] changes only on OK; cancelling leaves the previous color and preview
                // untouched.
                setColor(color, which);
            }

            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                // Cancelled — no action
            }
        });
        dialog.show();
    }

    /** Called when user selects color — updates colors[] and button background, then previews */
    private void setColor(int color, String which) {
        if (which.equals("start")) {
            colors[0] = color;
            // For an opaque color the hex string has all eight ARGB digits, e.g. 0xFFFFB400 gives
            // "ffffb400", which parses back to the same color.
            String hex = Integer.toHexString(color);
            startColorView.setBackgroundColor(Color.parseColor("#" + hex));
        } else {
            colors[1] = color;
            String hex = Integer.toHexString(color);
            endColorView.setBackgroundColor(Color.parseColor("#" + hex));
        }
        updatePreview();
    }

    /** Swaps start and end colors — "flip the gradient" button */
    private void flipColors() {
        // Swapping the array entries reverses the gradient for both LINEAR and RADIAL types
        // without touching orientation or radius.
        int temp = colors[0];
        colors[0] = colors[1];
        colors[1] = temp;
        startColorView.setBackgroundColor(colors[0]);
        endColorView.setBackgroundColor(colors[1]);
        updatePreview();
    }

    /** Updates which orientation icon is highlighted (visual feedback for selected direction) */
    private void updateOrientationIcons(GradientDrawable.Orientation orient) {
        // Every branch sets all four backgrounds so that exactly one icon looks selected. Any
        // orientation other than the first three falls through and highlights TR_BL.
        if (orient == GradientDrawable.Orientation.TOP_BOTTOM) {
            topBottomIcon.setBackgroundResource(R.drawable.ic_orientation_selected);
            leftRightIcon.setBackgroundResource(R.drawable.ic_orientation);
            tlBrIcon.setBackgroundResource(R.drawable.imgh_5);
            trBlIcon.setBackgroundResource(R.drawable.imgh_6);
        } else if (orient == GradientDrawable.Orientation.LEFT_RIGHT) {
            topBottomIcon.setBackgroundResource(R.drawable.ic_orientation);
            leftRightIcon.setBackgroundResource(R.drawable.ic_orientation_selected);
            tlBrIcon.setBackgroundResource(R.drawable.imgh_5);
            trBlIcon.setBackgroundResource(R.drawable.imgh_6);
        } else if (orient == GradientDrawable.Orientation.TL_BR) {
            topBottomIcon.setBackgroundResource(R.drawable.ic_orientation);
            leftRightIcon.setBackgroundResource(R.drawable.ic_orientation);
            tlBrIcon.setBackgroundResource(R.drawable.imgs_5);
            trBlIcon.setBackgroundResource(R.drawable.imgh_6);
        } else {
            // TR_BL
            topBottomIcon.setBackgroundResource(R.drawable.ic_orientation);
            leftRightIcon.setBackgroundResource(R.drawable.ic_orientation);
            tlBrIcon.setBackgroundResource(R.drawable.imgh_5);
            trBlIcon.setBackgroundResource(R.drawable.imgs_6);
        }
    }

    /**
     * SeekBar listener for radius change.
     * Radius is kept at a minimum of 2.
     * updatePreview() is called on every change for real-time feedback.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress is a percentage (max 100) of the preview's shorter side. 0 and 1 both become 2,
        // so the radius handed to done_Go is never below 2 once the bar has moved.
        radius = progress;
        if (radius <= 1) radius = 2;  // minimum radius
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Not used — onProgressChanged gives the real-time preview
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * onCreateView — sets up all views and restores gradient state from the arguments Bundle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gradient, container, false);

        resultImage = rootView.findViewById(R.id.img_result);
        startColorView = rootView.findViewById(R.id.img_start);
        endColorView = rootView.findViewById(R.id.img_end);
        // The host activity must implement GradientStyleListener, or this cast throws
        // ClassCastException.
        listener = (GradientStyleListener) getActivity();
        // This resets any orientation set through restore(). Only a saved gradient in the
        // arguments brings a different one back.
        orientation = GradientDrawable.Orientation.TOP_BOTTOM;

        startColorView.setOnClickListener(this);
        endColorView.setOnClickListener(this);
        orientationLayout = rootView.findViewById(R.id.lay_orintation);
        radiusLayout = rootView.findViewById(R.id.lay_radius);
        radiusSeekBar = rootView.findViewById(R.id.seek_radial);
        radiusSeekBar.setOnSeekBarChangeListener(this);
        topBottomIcon = rootView.findViewById(R.id.img_1);
        leftRightIcon = rootView.findViewById(R.id.img_3);
        tlBrIcon = rootView.findViewById(R.id.img_5);
        trBlIcon = rootView.findViewById(R.id.img_6);
        topBottomIcon.setOnClickListener(this);
        leftRightIcon.setOnClickListener(this);
        tlBrIcon.setOnClickListener(this);
        trBlIcon.setOnClickListener(this);
        rootView.findViewById(R.id.img_flip).setOnClickListener(this);   // flip colors button
        rootView.findViewById(R.id.done_Go).setOnClickListener(this);    // apply button
        linearRadio = rootView.findViewById(R.id.radio_linear);
        radialRadio = rootView.findViewById(R.id.radio_radial);
        linearRadio.setTypeface(AppUtils.getTextTypeface(getActivity()));
        radialRadio.setTypeface(AppUtils.getTextTypeface(getActivity()));
        linearRadio.setOnClickListener(this);
        radialRadio.setOnClickListener(this);
        // These are the same four views as the icon fields, in the order TB, LR, TLBR, TRBL.
        orientationIcons[0] = rootView.findViewById(R.id.img_1);
        orientationIcons[1] = rootView.findViewById(R.id.img_3);
        orientationIcons[2] = rootView.findViewById(R.id.img_5);
        orientationIcons[3] = rootView.findViewById(R.id.img_6);

        // ── Restore state from arguments ──────────────────────────────────────
        if (getArguments() != null) {
            // ratio is read before the type check so both branches preview with the passed ratio.
            // "typeGradient" must be present, and an empty value means no saved gradient.
            ratio = getArguments().getString("ratio");
            if (!getArguments().getString("typeGradient").equals("")) {
                ratio = getArguments().getString("ratio");
                gradientType = getArguments().getString("typeGradient");
                // A null "colorArr" skips the preview here. colors[] is still indexed later by
                // updatePreview and done_Go.
                colors = getArguments().getIntArray("colorArr");
                // The key is spelled "orintation" and must match whatever put the value into the
                // arguments.
                orientation = (GradientDrawable.Orientation) getArguments().get("orintation");
                radius = getArguments().getInt("prog_radious");

                if (colors != null) {
                    startColorView.setBackgroundColor(colors[0]);
                    endColorView.setBackgroundColor(colors[1]);
                    updatePreview();
                }

            } else {
                // No saved gradient — use default colors
                startColorView.setBackgroundColor(colors[0]);
                endColorView.setBackgroundColor(colors[1]);
                updatePreview();
            }
        }

        // setProgress fires onProgressChanged when the value changes, which re-renders the preview
        // and lifts a restored radius of 0 or 1 to 2.
        radiusSeekBar.setProgress(radius);
        // 100 matches the percentage scale used for the radial radius.
        radiusSeekBar.setMax(100);

        // Show/hide orientation or radius layout based on gradient type
        if (gradientType.equals("LINEAR")) {
            linearRadio.setChecked(true);
            radialRadio.setChecked(false);
            orientationLayout.setVisibility(View.VISIBLE);
            radiusLayout.setVisibility(View.GONE);
        } else {
            linearRadio.setChecked(false);
            radialRadio.setChecked(true);
            orientationLayout.setVisibility(View.GONE);
            radiusLayout.setVisibility(View.VISIBLE);
        }

        font = AppUtils.getTextTypeface(getActivity());
        ((TextView) rootView.findViewById(R.id.txt_StartColor)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt_EndColor)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt_SelectOrnt)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt_Radius)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt_Done)).setTypeface(font);

        ImageView lockIcon = rootView.findViewById(R.id.img_lock);
        font = AppUtils.getTextTypeface(getActivity());

        // This syncs the highlighted icon with the orientation just restored, or with the
        // TOP_BOTTOM default.
        updateOrientationIcons(orientation);

        return rootView;
    }

    /**
     * updatePreview() — builds and displays the gradient preview image.
     *
     * LINEAR: render a GradientDrawable with orientation + 2 colors at 160×160 px,
     *   then crop it to the current aspect ratio.
     *
     * RADIAL: crop an empty 160×160 bitmap to the aspect ratio to get the target size,
     *   then render the radial GradientDrawable at that width/height.
     *   Radius is a percentage of min(width, height) of the target size.
     */
    private void updatePreview() {
        // An empty ratio would make split(":") yield one part and fail the parse below, so it
        // falls back to square.
        if ("".equals(ratio)) ratio = "1:1";

        // orientation only affects the LINEAR branch. The RADIAL branch sizes the gradient by
        // radius instead.
        GradientDrawable gradient = new GradientDrawable(orientation, new int[]{colors[0], colors[1]});
        gradient.mutate();

        if (gradientType.equals("LINEAR")) {
            // ── LINEAR Gradient Preview ───────────────────────────────────────
            gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            // Example with ratio 16:9: a 160x160 render is center-cropped to 160x90, dropping 35
            // rows at the top and bottom.
            Bitmap bitmap = AppUtils.drawableToBitmap(gradient, 160, 160);  // render 160×160 preview
            String[] ratioParts = ratio.split(":");
            // ratio must be "w:h" with integer parts. A value like "1.5:1" throws
            // NumberFormatException.
            int rw = Integer.parseInt(ratioParts[0]);
            int rh = Integer.parseInt(ratioParts[1]);
            resultImage.setImageBitmap(cropToRatio(bitmap, rw, rh));

        } else {
            // ── RADIAL Gradient Preview ───────────────────────────────────────
            // Empty 160×160 bitmap cropped to the ratio only gives the target size.
            Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
            String[] ratioParts = ratio.split(":");
            int rw = Integer.parseInt(ratioParts[0]);
            int rh = Integer.parseInt(ratioParts[1]);
            // Example: 16:9 gives a 160x90 target, and radius 50 then becomes 90 * 50 / 100 = 45
            // px.
            bitmap = cropToRatio(bitmap, rw, rh);

            gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // Use smaller dimension for radius so the circle stays within bounds
            if (bitmap.getWidth() > bitmap.getHeight())
                gradient.setGradientRadius(bitmap.getHeight() * radius / 100);
            else
                gradient.setGradientRadius(bitmap.getWidth() * radius / 100);

            // Render gradient drawable at the target bitmap dimensions
            Bitmap gradientBitmap = AppUtils.drawableToBitmap(gradient, bitmap.getWidth(), bitmap.getHeight());
            resultImage.setImageBitmap(gradientBitmap);
        }
    }

    /**
     * This re-renders immediately, so it needs onCreateView to have run and colors[] to be set.
     */
    public void setRatio(String r) {
        ratio = r;
        updatePreview();
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_start:
                // Pick start color (colors[0])
                pickColor("start");
                break;

            case R.id.img_end:
                // Pick end color (colors[1])
                pickColor("end");
                break;

            case R.id.img_1:
                // TOP_BOTTOM orientation (gradient goes from top to bottom)
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                // These four background calls repeat updateOrientationIcons and must stay in step
                // with it.
                topBottomIcon.setBackgroundResource(R.drawable.ic_orientation_selected);
                leftRightIcon.setBackgroundResource(R.drawable.ic_orientation);
                tlBrIcon.setBackgroundResource(R.drawable.imgh_5);
                trBlIcon.setBackgroundResource(R.drawable.imgh_6);
                updatePreview();
                break;

            case R.id.img_3:
                // LEFT_RIGHT orientation (gradient goes horizontally)
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                topBottomIcon.setBackgroundResource(R.drawable.ic_orientation);
                leftRightIcon.setBackgroundResource(R.drawable.ic_orientation_selected);
                tlBrIcon.setBackgroundResource(R.drawable.imgh_5);
                trBlIcon.setBackgroundResource(R.drawable.imgh_6);
                updatePreview();
                break;

            case R.id.img_5:
                // TL_BR orientation (diagonal top-left to bottom-right)
                orientation = GradientDrawable.Orientation.TL_BR;
                topBottomIcon.setBackgroundResource(R.drawable.ic_orientation);
                leftRightIcon.setBackgroundResource(R.drawable.ic_orientation);
                tlBrIcon.setBackgroundResource(R.drawable.imgs_5);
                trBlIcon.setBackgroundResource(R.drawable.imgh_6);
                updatePreview();
                break;

            case R.id.img_6:
                // TR_BL orientation (diagonal, opposite of TL_BR)
                orientation = GradientDrawable.Orientation.TR_BL;
                topBottomIcon.setBackgroundResource(R.drawable.ic_orientation);
                leftRightIcon.setBackgroundResource(R.drawable.ic_orientation);
                tlBrIcon.setBackgroundResource(R.drawable.imgh_5);
                trBlIcon.setBackgroundResource(R.drawable.imgs_6);
                updatePreview();
                break;

            case R.id.radio_linear:
                // Switch to LINEAR: hide radius layout, show orientation layout
                linearRadio.setChecked(true);
                radialRadio.setChecked(false);
                // updatePreview and onCreateView treat anything other than "LINEAR" as radial.
                gradientType = "LINEAR";
                orientationLayout.setVisibility(View.VISIBLE);
                radiusLayout.setVisibility(View.GONE);
                updatePreview();
                break;

            case R.id.radio_radial:
                // Switch to RADIAL: hide orientation layout, show radius layout
                linearRadio.setChecked(false);
                radialRadio.setChecked(true);
                gradientType = "RADIAL";
                orientationLayout.setVisibility(View.GONE);
                radiusLayout.setVisibility(View.VISIBLE);
                updatePreview();
                break;

            case R.id.done_Go:
                // Apply gradient to the background
                // The listener receives a new two-element array, so later edits to colors[] do not
                // alter what was applied.
                listener.applyAlternateGradient(
                        "0", "Gradient", "", orientation,
                        new int[]{colors[0], colors[1]},
                        gradientType, radius, ratio);
                break;

            case R.id.img_flip:
                // Swap start and end colors
                flipColors();
                break;
        }
    }


    /**
     * This only stores values. It neither redraws nor updates the color swatches, and an empty
     * type leaves everything unchanged. colorsArr needs at least two entries.
     */
    public void restore(String type, int[] colorsArr, GradientDrawable.Orientation orient, int radiusVal) {
        if (!type.equals("")) {
            gradientType = type;
            colors = colorsArr;
            orientation = orient;
            radius = radiusVal;
        }
    }

    /**
     * cropToRatio() — center-crops the bitmap to the given aspect ratio.
     */
    public Bitmap cropToRatio(Bitmap bm, int ratioWidth, int ratioHeight) {
        // Example on 160x160: with 16:9, targetHeight is 90 and targetWidth is 284.4, so only the
        // height crop applies. With 9:16, only the width crop applies. With 1:1, both equal 160
        // and bm itself is returned.
        float w = (float) bm.getWidth(), h = (float) bm.getHeight();
        float targetHeight = computeTargetHeight(ratioWidth, ratioHeight, w, h);
        float targetWidth = computeTargetWidth(ratioWidth, ratioHeight, w, h);
        Bitmap finalBitmap = null;
        if (targetWidth <= w && targetWidth < w)
            finalBitmap = Bitmap.createBitmap(bm, (int) ((w - targetWidth) / 2.0f), 0, (int) targetWidth, (int) h);
        if (targetHeight <= h && targetHeight < h)
            finalBitmap = Bitmap.createBitmap(bm, 0, (int) ((h - targetHeight) / 2.0f), (int) w, (int) targetHeight);
        if (targetWidth == w && targetHeight == h)
            finalBitmap = bm;
        return finalBitmap;
    }

    /**
     * Height that keeps ratio rw:rh at width w, e.g. 160 * 9 / 16 = 90.
     */
    private float computeTargetHeight(int rw, int rh, float w, float h) {
        return (w * ((float) rh)) / ((float) rw);
    }

    /**
     * Width that keeps ratio rw:rh at height h, e.g. 160 * 9 / 16 = 90 for ratio 9:16.
     */
    private float computeTargetWidth(int rw, int rh, float w, float h) {
        return (h * ((float) rw)) / ((float) rh);
    }

    public void attachContext(Context context) {
    }
}
