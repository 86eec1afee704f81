/*
 * Lets the user pick a colour by touching or dragging over PosterActivity.colorPickSource, then
 * hands the result to the SelectionListener held in PosterActivity.colorPickerHost. The source is
 * resized to the screen width and to the screen height less a bottom reserve. The image view is
 * then sized to exactly that bitmap, so touch coordinates index its pixels directly. Each down or
 * move samples one pixel into the preview swatch. Yes reports the last sampled colour. No and back
 * report 0. Either way the activity finishes after the callback, and the "way" and "visiPosition"
 * extras are passed back unchanged.
 */
package com.torrolin.invitationcardmaker.main;

import common.ScreenMetrics;
import common.ShareListener;

import util.DeviceUtils;
import util.EdgeToEdgeUtils;
import util.ShareHelper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.torrolin.invitationcardmaker.R;

public class PickColorImageActivity extends AppCompatActivity {

    /**
     * Resized copy of the source image; every colour sample is read from it, not from the
     * original.
     */
    private Bitmap imageBitmap;
    /**
     * Last touch position in image-view coordinates, which match bitmap pixels because the view is
     * given the bitmap's size.
     */
    private float touchX;
    private float touchY;
    private SelectionListener colorCallback;
    /**
     * Overwritten in onCreate by the "color" extra, which defaults to 0, so Yes without any touch
     * returns that extra.
     */
    private int selectedColor = Color.WHITE;
    private String whichView;
    private int visiblePosition = 0;
    private float screenWidth;
    /**
     * Screen height minus the bottom reserve, in pixels; used as the height bound for resizing.
     */
    private float screenHeigth;
    private int bottomPaddingDp;
    private OnBackPressedCallback backPressedCallback;

    // Reports colour 0 to the caller, i.e. the pick is cancelled.
    private void cancelPick() {
        this.colorCallback.onSelected(0, whichView, this.visiblePosition);
        finish();
    }

    private void refreshSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.root_view));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The navigation bar colour is set on every API level; only the rest of the bar handling
        // depends on the version.
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.decor_view_bg));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and up the window draws edge to edge with both bars shown, and insets are
            // applied to root_view after the layout is set.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.decor_view_bg));

            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // Iconos y textos de las barras en blanco.
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);
        } else {
            // requestWindowFeature must come before setContentView, so this branch has to run
            // before the layout is inflated.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_pickcolor_image);

        // Enabled from the start, so a system back always reports a cancelled pick instead of just
        // closing.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancelPick();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.root_view), 15);
        }

        // PosterActivity.colorPickerHost must already hold a SelectionListener before this
        // activity starts. Yes, No and back all call it.
        colorCallback = (SelectionListener) PosterActivity.colorPickerHost;
        whichView = this.getIntent().getStringExtra("way");
        visiblePosition = this.getIntent().getIntExtra("visiPosition", 0);
        // Defaults to 0, the same value cancelPick reports, when the caller passes no colour.
        selectedColor = this.getIntent().getIntExtra("color", 0);


        Size screenSize = ScreenMetrics.getScreenSize(this);
        screenWidth = screenSize.getWidth();
        bottomPaddingDp = 60;
        // Reserves 60 dp at the bottom, converted to pixels. For example, if 60 dp comes to 180
        // px, a 2400 px screen leaves 2220 px for the image.
        screenHeigth = screenSize.getHeight() - DeviceUtils.dpToPx(this, bottomPaddingDp); // Deduct padding

        final ImageView sqChoose = findViewById(R.id.sqChose_PickColor);
        final TextView txtResult = findViewById(R.id.txtResult_PickColor);
        imageBitmap = ShareHelper.getResizedBitmap(PosterActivity.colorPickSource, (int) screenWidth, (int) (screenHeigth), new ShareListener());
        // Sizing the view to the bitmap keeps view coordinates and pixel coordinates the same, so
        // getPixel needs no scaling.
        sqChoose.getLayoutParams().width = imageBitmap.getWidth();
        sqChoose.getLayoutParams().height = imageBitmap.getHeight();
        sqChoose.setImageBitmap(imageBitmap);

        final ImageView sample = findViewById(R.id.picColor_sample);
        sample.setBackgroundColor(selectedColor);
        final ImageView yes = findViewById(R.id.btnYes_PickColor);
        final ImageView no = findViewById(R.id.btnNo_PickColor);

        sqChoose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Both down and move sample, so dragging updates the swatch continuously;
                        // other actions are ignored.
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        try {
                            // Bitmap.getPixel throws IllegalArgumentException when a coordinate is
                            // outside the bitmap, such as a drag past the edge or a negative x.
                            // The catch keeps the previous colour in that case.
                            selectedColor = imageBitmap.getPixel((int) touchX, (int) touchY);
                            sample.setBackgroundColor(selectedColor);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            common.ErrorLogger.logException(e, "IllegalArgumentException: img_base.setOnTouchListener");
                        }
                        break;
                }
                // Returning true for every event, including ACTION_DOWN, keeps the view receiving
                // the later move events.
                return true;
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports whatever was sampled last, or the incoming colour if the image was never
                // touched.
                colorCallback.onSelected(selectedColor, whichView, visiblePosition);
                finish();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPick();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Insets are re-applied on resume and on regaining focus, because the system bars can
        // change while the activity is away.
        refreshSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) refreshSystemBars();
    }
}
