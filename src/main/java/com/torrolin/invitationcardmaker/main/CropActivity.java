/*
 * Lets the user crop an image in one of two modes chosen by the "ratio" string extra. With a
 * non-empty "X:Y" ratio, the image is loaded from the intent's data Uri and the crop frame is
 * locked to that ratio. In that mode Done returns the Uri, the crop rectangle and the loaded
 * bitmap's size instead of cropped pixels. With an empty ratio, the image comes from the static
 * sharedBitmap, ratio buttons let the user switch or free the frame, and Done writes the cropped
 * bitmap back into sharedBitmap. Edge-to-edge insets are applied in onCreate on newer releases and
 * refreshed on resume and focus gain.
 */
package com.torrolin.invitationcardmaker.main;

import common.ErrorLogger;
import common.ScreenMetrics;
import common.ShareListener;

import util.DeviceUtils;
import util.EdgeToEdgeUtils;
import util.ShareHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.torrolin.invitationcardmaker.R;
import com.edmodo.cropper.CropImageView;

public class CropActivity extends AppCompatActivity {
    /**
     * Static hand-off with the caller in the empty-ratio mode: onCreate reads it as the input, and
     * Done replaces it with the cropped result, or with null on failure. Being static, it outlives
     * this activity instance, so the caller can read it after the result arrives.
     */
    public static Bitmap sharedBitmap;
    private RelativeLayout topBar, bottomBar, ratioPanel;
    private CropImageView cropView;
    private Button doneButton, freeRatioButton, ratio1x1Button,
            ratio1x2Button, ratio2x1Button, ratio2x3Button, ratio3x2Button,
            ratio3x4Button, ratio3x5Button, ratio4x3Button, ratio4x5Button,
            ratio4x7Button, ratio5x3Button, ratio5x4Button, ratio5x6Button,
            ratio5x7Button, ratio9x16Button, ratio16x9Button;
    private TextView titleText;
    private Animation slideInAnimation;
    private Animation fadeAnimation;
    private Uri sourceUri;
    /**
     * Overwritten by the "ratio" extra in onCreate. An empty string selects the shared-bitmap
     * mode; any other value must be two integers around a colon. reapplyEdgeInsets also reads it,
     * which works because onCreate always runs before onResume.
     */
    private String ratio = "1:1";
    /**
     * Set only in the fixed-ratio branch. The Done handler reads its size, and a failed load
     * finishes the activity before that handler is ever attached.
     */
    private Bitmap imageBitmap = null;
    private RectF cropRect;
    private Typeface boldTypeface, titleTypeface;

    /**
     * Refreshes the insets on the same views onCreate configured. The ratio button row is included
     * only when a fixed ratio is in use, matching the condition under which onCreate set it up.
     * Does nothing below the VANILLA_ICE_CREAM level, where the window is made fullscreen instead.
     */
    private void reapplyEdgeInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.top_bar));
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.ratio_panel));
            if (!ratio.equals("")) {
                EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.ratio_buttons_row));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The navigation bar color is set on every API level, before the version split below.
        window.setNavigationBarColor(
                ContextCompat.getColor(this, R.color.material_dynamic_neutral10));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Let the content draw behind the system bars
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // Set the status bar color
            window.setStatusBarColor(
                    ContextCompat.getColor(this, R.color.material_dynamic_neutral10));

            // Ensure visibility of status and navigation bars by clearing fullscreen flags
            WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(window, window.getDecorView());
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            controller.show(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars()
            );
            // Passing false asks for light status and navigation bar icons, which suit the dark
            // neutral color given to the bars.
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        } else {
            // requestWindowFeature must run before setContentView below, or the framework throws.
            // Older releases get a title-less fullscreen window instead of edge-to-edge drawing.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

        setContentView(R.layout.activity_crop);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Insets can only be attached after setContentView, once the views exist. The ratio
            // button row is handled later, only in the fixed-ratio branch.
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.top_bar), 7);
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.ratio_panel), 13);
        }

        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.crop_bottom_bar);
        ratioPanel = findViewById(R.id.ratio_panel);
        cropView = findViewById(R.id.croperView);

        doneButton = findViewById(R.id.doneButton);
        freeRatioButton = findViewById(R.id.freeRatioButton);

        ratio1x1Button = findViewById(R.id.ratio1x1Button);
        ratio1x2Button = findViewById(R.id.ratio1x2Button);
        ratio2x1Button = findViewById(R.id.ratio2x1Button);
        ratio2x3Button = findViewById(R.id.ratio2x3Button);
        ratio3x2Button = findViewById(R.id.ratio3x2Button);
        ratio3x4Button = findViewById(R.id.ratio3x4Button);
        ratio3x5Button = findViewById(R.id.ratio3x5Button);
        ratio4x3Button = findViewById(R.id.ratio4x3Button);
        ratio4x5Button = findViewById(R.id.ratio4x5Button);
        ratio4x7Button = findViewById(R.id.ratio4x7Button);
        ratio5x3Button = findViewById(R.id.ratio5x3Button);
        ratio5x4Button = findViewById(R.id.ratio5x4Button);
        ratio5x6Button = findViewById(R.id.ratio5x6Button);
        ratio5x7Button = findViewById(R.id.ratio5x7Button);
        ratio9x16Button = findViewById(R.id.ratio9x16Button);
        ratio16x9Button = findViewById(R.id.ratio16x9Button);

        titleText = findViewById(R.id.titleText);

        slideInAnimation = AnimationUtils
                .loadAnimation(getApplicationContext(), R.anim.slide_in);

        fadeAnimation = AnimationUtils
                .loadAnimation(getApplicationContext(), R.anim.fade_transition_animation);

        // Both typefaces come from the same header typeface. The bold style is applied only to the
        // free and 1:1 buttons.
        boldTypeface = AppUtils.getHeaderTypeface(this);
        titleTypeface = AppUtils.getHeaderTypeface(this);

        titleText.setTypeface(titleTypeface);

        freeRatioButton.setTypeface(boldTypeface, Typeface.BOLD);

        ratio1x1Button.setTypeface(boldTypeface, Typeface.BOLD);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The ratio extra fixes the mode for the rest of this screen's life. The data Uri is
            // read always but used only in the fixed-ratio branch.
            ratio = extras.getString("ratio");

            sourceUri = getIntent().getData();

            Size windowSize = ScreenMetrics.getScreenSize(this);
            int width = windowSize.getWidth();
            int height = windowSize.getHeight();

            if(!ratio.equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    EdgeToEdgeUtils.applyInsets(findViewById(R.id.ratio_buttons_row), 8);
                }
                // Subtracts 50 dp from the screen height to leave room for the bars. For example,
                // a 2340 px tall screen where dpToPx returns 150 gives 2190.
                int layoutHeight = height - DeviceUtils.dpToPx(this, 50.0f);

                // "16:9" splits into "16" and "9" and locks the frame to 16 by 9. A string without
                // a colon, or with non-numeric parts, throws here, outside the try block below.
                String[] parts = ratio.split(":");
                int ratioX = Integer.parseInt(parts[0]);
                int ratioY = Integer.parseInt(parts[1]);

                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(ratioX,ratioY);

                try {
                    // The larger of the available width and height bounds the decode. With 1080 by
                    // 2190 available, 2190 is passed to loadBitmap.
                    int maxSize = Math.max(width, layoutHeight);
                    imageBitmap = ShareHelper.loadBitmap(
                            CropActivity.this, sourceUri, maxSize, new ShareListener());

                    // Only an image smaller than the area in both dimensions goes through
                    // getResizedBitmap with the full width and layout height. A 500 by 800 bitmap
                    // in a 1080 by 2190 area qualifies; 1200 by 800 does not.
                    if (imageBitmap.getWidth() < width && imageBitmap.getHeight() < layoutHeight) {
                        imageBitmap = ShareHelper.getResizedBitmap(
                                imageBitmap, width, layoutHeight, new ShareListener()
                        );
                    }

                    cropView.setImageBitmap(imageBitmap);
                } catch (Exception | Error e) {
                    // Catching Error as well as Exception means a failure such as running out of
                    // memory while decoding ends in a toast and finish instead of a crash. The
                    // return skips wiring up the buttons.
                    e.printStackTrace();

                    ErrorLogger.logException(e, "Exception | Error: onCreate");

                    Toast.makeText(
                            CropActivity.this,
                            getResources().getString(R.string.DoneActivity_cantLoadSelectedImage),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            else {
                // The shared-bitmap mode reserves 110 dp instead of 50, leaving room for the ratio
                // panel that this branch shows.
                int layoutHeight = height - DeviceUtils.dpToPx(this, 110.0f);

                if(sharedBitmap == null) {
                    // With nothing to crop, the screen closes at once but still reports RESULT_OK,
                    // and sharedBitmap stays null for the caller.
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                else {
                    // Same size rule as the fixed-ratio branch. Here the resized bitmap replaces
                    // the static field straight away, so the caller's bitmap changes even if the
                    // user then backs out.
                    if(sharedBitmap.getWidth() < width && sharedBitmap.getHeight() < layoutHeight) {
                        sharedBitmap = ShareHelper.getResizedBitmap(
                                sharedBitmap, width, layoutHeight, new ShareListener());
                    }

                    cropView.setImageBitmap(sharedBitmap);
                    // This is the only place the ratio panel is made visible and animated in.
                    ratioPanel.setVisibility(View.VISIBLE);
                    ratioPanel.startAnimation(slideInAnimation);
                }
            }

            View backButton = findViewById(R.id.backButton);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Back finishes without calling setResult, so the caller gets the default
                    // canceled result.
                    finish();
                }
            });

            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // With a fixed ratio the crop rectangle is returned; otherwise the cropped bitmap is left in sharedBitmap
                    if(!ratio.equals("")) {
                        // getActualCropRect gives the frame in the bitmap's pixel coordinates
                        // rather than the view's. roundOut widens it to whole pixels, so (10.4,
                        // 20.6, 100.2, 200.9) becomes (10, 20, 101, 201).
                        cropRect = cropView.getActualCropRect();

                        Rect sourceBounds = new Rect();
                        cropRect.roundOut(sourceBounds);

                        // These are the sizes of the bitmap actually shown, which loadBitmap may
                        // have bounded and getResizedBitmap may have enlarged. The rectangle is
                        // measured against these two numbers, not against the file behind the Uri.
                        int bitWidth = imageBitmap.getWidth();
                        int bitHeight = imageBitmap.getHeight();

                        Bundle bundle = new Bundle();
                        bundle.putInt("bitWidth", bitWidth);
                        bundle.putInt("bitHeight", bitHeight);

                        Intent intent = new Intent();
                        // The result carries the original Uri and the bounds rather than cropped
                        // pixels.
                        intent.setData(sourceUri);
                        intent.setSourceBounds(sourceBounds);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        try {
                            // Crops with the frame as last set by a ratio button or free mode. On
                            // any failure sharedBitmap becomes null, and RESULT_OK is returned
                            // either way.
                            sharedBitmap = cropView.getCroppedImage();
                        } catch (Exception | Error e) {
                            e.printStackTrace();

                            ErrorLogger.logException(e, "Exception | Error: done button click");

                            sharedBitmap = null;
                        }

                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });

            freeRatioButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Unlocks the frame but keeps the last ratio stored in the view. That is why
                    // each ratio handler below locks the frame again before setting its ratio.
                    cropView.setFixedAspectRatio(false);
                }
            });

            ratio1x1Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The fixed flag is set first because freeRatioButton may have cleared it. The
                    // pair is width then height.
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(1,1);
                }
            });

            ratio1x2Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A 1 by 2 frame is twice as tall as it is wide.
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(1,2);
                }
            });

            ratio2x1Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(2,1);
                }
            });

            ratio2x3Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(2,3);
                }
            });

            ratio3x2Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(3,2);
                }
            });

            ratio3x4Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(3,4);
                }
            });

            ratio3x5Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(3,5);
                }
            });

            ratio4x3Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(4,3);
                }
            });

            ratio4x5Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(4,5);
                }
            });

            ratio4x7Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(4,7);
                }
            });

            ratio5x3Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(5,3);
                }
            });

            ratio5x4Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(5,4);
                }
            });

            ratio5x6Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(5,6);
                }
            });

            ratio5x7Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(5,7);
                }
            });

            ratio9x16Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    cropView.setAspectRatio(9,16);
                }
            });

            ratio16x9Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    cropView.setFixedAspectRatio(true);
                    // 16 by 9 gives a landscape frame; the 9 by 16 handler above is its portrait
                    // counterpart.
                    cropView.setAspectRatio(16,9);
                }
            });
        }
        else {
            // Without extras there is no ratio or image to work with, so the screen reports a load
            // failure and closes without setting a result.
            Toast.makeText(
                    CropActivity.this,
                    getResources().getString(R.string.DoneActivity_cantLoadSelectedImage),
                    Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both resume and focus gain refresh the insets. The helper itself does nothing on older
        // releases.
        reapplyEdgeInsets();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only gaining focus triggers a refresh. Losing it, for example to a dialog, leaves the
        // insets as they are.
        if (hasFocus) {
            reapplyEdgeInsets();
        }
    }
}
