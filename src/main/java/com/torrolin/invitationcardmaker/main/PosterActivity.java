/*
 * Edits one TEMPLATES row. onCreate chooses the row, sizes the card to its ratio and builds the
 * background on a worker thread while a dialog blocks input. Each layer lives in two places that
 * must stay in step: as a child of cardLayout, whose child order is the drawing order, and in the
 * layers list the drag list shows. screenRatio converts between stored frame coordinates and
 * screen pixels whenever layers are loaded, added or stored. Saving renders the card, rewrites the
 * rows and records describeDesign, which back compares against to find unsaved changes.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.msl.demo.view.Sticker;
import com.msl.demo.view.StickerView;
import com.msl.textmodule.AutoResizeTextView;
import com.msl.textmodule.TextElement;
import com.msl.textmodule.TextStickerView;
import com.torrolin.invitationcardmaker.InvitationCardMakerApplication;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.FilterTask;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.test.CardRenderer;
import com.torrolin.invitationcardmaker.utility.ImageUtils;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.adapter.FontGridAdapter;
import app.adapter.PosterItemAdapter;
import app.designer.CategoryFragment;
import app.designer.ResultListener;
import common.ShareListener;
import util.ShareHelper;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The card editor. It shows a card of the template's ratio: the background (rendered from the
 * template, or the background picked in SelectImageActivity) with its sticker and text layers.
 * Layers can be selected, moved, edited, added, locked, reordered, hidden and deleted; Save draws
 * the card to a PNG in DCIM/Invitation Card Maker and stores the design as a USER template.
 */
public class PosterActivity extends AppCompatActivity implements ResultListener, SelectionListener {

    /** Card size on screen divided by the size the template's coordinates were stored for. */
    public static float screenRatio = 1.0f;
    /** The card as last saved, read by ShareImageActivity. */
    public static Bitmap finalBitmap;
    /** Receives the colour picked in PickColorImageActivity. */
    public static Object colorPickerHost;
    /** The picture PickColorImageActivity lets the user pick a colour from. */
    public static Bitmap colorPickSource;

    /**
     * Set in onCreate. The drag listener calls it with true after a row really moved; with false
     * it drops the selection from a layer that is now locked.
     */
    public LayerListener layerListener;
    /** Crop rectangle of a picked photo. */
    Rect rect = new Rect();
    /** The background before it is fitted to the card; null when it could not be made. */
    Bitmap imageSource;
    /** Card size on screen. */
    float screenWidth;
    float screenHeight;
    /**
     * Passed to ShareHelper.loadBitmap when a picked photo is loaded on the worker thread.
     */
    ShareListener shareListener = new ShareListener();
    Typeface typeface;

    RelativeLayout cardLayout;
    ImageView backgroundImage;
    ImageView blurImage;
    /**
     * The background as shown and the input FilterTask blurs; only loadBitmap assigns it.
     */
    Bitmap backgroundBitmap;
    View layerPanel;
    View textTools;
    View stickerPanel;
    View blurPanel;
    GridView fontGrid;
    Button hideButton;
    DragListView dragListView;
    SeekBar blurSeek;
    PosterItemAdapter layerAdapter;
    FontGridAdapter fontAdapter;
    String[] fontNames;
    /** The layers, topmost first, as the layers list shows them. */
    ArrayList<Pair<Long, View>> layers = new ArrayList<>();
    /**
     * Starts at 1 and only grows, so no two layers in one editor share an id, even after
     * deletions.
     */
    long nextLayerId = 1;
    /**
     * Null when nothing is selected; otherwise it is the layer selectLayer last marked with
     * setSelected(true).
     */
    View selectedLayer;
    /** The design's TEMPLATES row: ratio, background and the frame its coordinates belong to. */
    Template template;
    /** Id of the USER template this design is stored as; 0 until it is first saved. */
    int savedTemplateId;
    /** False while a picked photo background has no file of its own yet. */
    boolean backgroundStored = true;
    /** The design as loaded or last saved, to tell whether there are unsaved changes. */
    String savedState = "";
    /**
     * Dismissed through runOnUiThread once the worker thread has set imageSource; its dismiss
     * listener carries on the start-up.
     */
    Dialog loadingDialog;

    /** Told when a layer changed in the layers list: reordered (true) or locked/unlocked (false). */
    public interface LayerListener {
        void onLayerUpdated(boolean orderChanged);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);
        typeface = AppUtils.getHeaderTypeface(this);
        cardLayout = findViewById(R.id.card_layout);
        backgroundImage = findViewById(R.id.background_img);
        blurImage = findViewById(R.id.blur_img);
        layerPanel = findViewById(R.id.lay_layer_panel);
        textTools = findViewById(R.id.lay_text_tools);
        stickerPanel = findViewById(R.id.lay_sticker_panel);
        blurPanel = findViewById(R.id.lay_blur_panel);
        fontGrid = findViewById(R.id.font_grid);
        hideButton = findViewById(R.id.btn_hide);
        dragListView = findViewById(R.id.drag_list);
        blurSeek = findViewById(R.id.seek_blur);

        // Reorders the card's children to match the layers list after a drag, or clears the
        // selection when the selected layer has become locked.
        layerListener = new LayerListener() {
            @Override
            public void onLayerUpdated(boolean orderChanged) {
                if (orderChanged) {
                    // The list is topmost first, so the last row is brought to the front first.
                    for (int i = layers.size() - 1; i >= 0; i--) {
                        layers.get(i).second.bringToFront();
                    }
                } else if (selectedLayer != null && !isUnlocked(selectedLayer)) {
                    selectLayer(null);
                }
            }
        };
        // The adapter is given the layers list itself, so every change to the list here is
        // followed by notifyDataSetChanged.
        layerAdapter = new PosterItemAdapter(this, layers, R.layout.item_poster_layer, R.id.img_drag, false);
        dragListView.setLayoutManager(new LinearLayoutManager(this));
        dragListView.setAdapter(layerAdapter, true);
        dragListView.setCanDragHorizontally(false);
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop on the same row changes nothing, so the card's child order is rebuilt
                // only after a real move.
                if (fromPosition != toPosition) {
                    layerListener.onLayerUpdated(true);
                }
            }
        });

        // Position 0 is "default", so grid positions map straight onto fontNames indices.
        fontNames = loadFontNames();
        fontAdapter = new FontGridAdapter(this, fontNames);
        fontGrid.setAdapter(fontAdapter);
        fontGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((TextStickerView) selectedLayer).setFont(fontNames[position]);
                fontAdapter.setSelectedPosition(position);
                // The layers list is refreshed after every edit made to a layer here.
                layerAdapter.notifyDataSetChanged();
            }
        });
        setupButtons();
        setupStickerCategories();

        // Tied to this activity's lifecycle, so system back goes through the same unsaved-changes
        // check as the back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leaveEditor();
            }
        });

        // Final so the worker thread below can read its extras.
        final Intent intent = getIntent();
        // loadUserFrame marks a new design started from a picked background; otherwise
        // resourceName holds the TEMPLATES id of a stored design.
        if (intent.getBooleanExtra("loadUserFrame", false)) {
            template = backgroundTemplate(intent);
        } else {
            template = DatabaseHandler.fromContext(this).getTemplate(intent.getIntExtra("resourceName", 0));
            // Saving a design that already is one of the user's updates it; any other becomes a new one.
            if ("USER".equals(template.getType())) {
                savedTemplateId = template.getTemplateId();
            }
        }
        // Must run after template is set, because it needs the ratio and the stored frame size to
        // compute screenRatio, which every layer position then depends on.
        sizeCard();

        // The background is made on a worker thread; closing the loading dialog shows it and
        // creates the layers (PosterDismissListener), or reports that it could not be made.
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.poster_loading_dialog);
        // Not cancelable, so the user cannot reach the editor before the background exists.
        loadingDialog.setCancelable(false);
        loadingDialog.setOnDismissListener(new PosterDismissListener(this, true));
        loadingDialog.show();
        final TextView loadingText = loadingDialog.findViewById(R.id.txt_loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Called on the worker thread before the background is made, so it runs while the
                // dialog is up.
                new PosterTextTask(PosterActivity.this, loadingText).showText();
                // Assigned before the dismiss is posted, so the dismiss listener on the UI thread
                // finds it set, or null on failure.
                imageSource = createBackground(intent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points at this activity, so another editor that has taken the
        // static field keeps it. A destroyed activity is never left held there.
        if (colorPickerHost == this) {
            colorPickerHost = null;
        }
        super.onDestroy();
    }

    /**
     * A new design's TEMPLATES row from the background chosen in SelectImageActivity. Its
     * coordinates belong to this screen's card area.
     */
    private Template backgroundTemplate(Intent intent) {
        Template background = new Template();
        background.setRatio(intent.getStringExtra("ratio"));
        background.setProfileType(intent.getStringExtra("profile"));
        background.setFrameName(intent.getStringExtra("resourceName"));
        background.setSeekValue("100");
        // An empty TEMP_PATH is what createBackground checks to know a photo still has to be cut
        // from the intent.
        background.setTempPath("");
        background.setTempColor(intent.getStringExtra("hex"));
        background.setOverlayName("");
        background.setThumbUri("");
        // Runs before the size is copied, so the stored row never gets a zero screen size.
        setScreenArea();
        // The stored frame size equals the card area here, so sizeCard fits the same ratio into
        // the same bounds twice and screenRatio comes out as 1 for a new design.
        background.setScreenWidth(AppUtils.screenWidth);
        background.setScreenHeight(AppUtils.screenHeight);
        if ("Gradient".equals(background.getProfileType())) {
            // Stored as the JSON CardRenderer draws a gradient from.
            try {
                int[] colors = intent.getIntArrayExtra("colorArr");
                JSONObject gradient = new JSONObject();
                // The Orientation enum is stored by its name, so the JSON holds only strings and
                // numbers.
                gradient.put("Orient", ((GradientDrawable.Orientation) intent.getSerializableExtra("orintation")).name());
                gradient.put("Color1", colors[0]);
                gradient.put("Color2", colors[1]);
                gradient.put("Type", intent.getStringExtra("typeGradient"));
                gradient.put("Prog_radius", intent.getIntExtra("prog_radious", 50));
                background.setTempColor(gradient.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return background;
    }

    /** The usable screen area the start screens set; computed the same way when they did not run. */
    private void setScreenArea() {
        // Either dimension being 0 means the start screens did not set it, so both are recomputed
        // from the display metrics.
        if (AppUtils.screenWidth == 0 || AppUtils.screenHeight == 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            AppUtils.screenWidth = metrics.widthPixels;
            // For example, if dpToPx returns 210 px, a 1920 px display height becomes 1710.
            AppUtils.screenHeight = (int) (metrics.heightPixels - ImageUtils.dpToPx(this, 105f));
        }
    }

    /** Sizes the card to the template's ratio inside the usable screen area. */
    private void sizeCard() {
        setScreenArea();
        // A missing ratio is treated as square.
        String[] ratio = (template.getRatio() == null ? "1:1" : template.getRatio()).split(":");
        int widthRatio = Integer.parseInt(ratio[0]);
        int heightRatio = Integer.parseInt(ratio[1]);
        int[] card = ImageUtils.fitSizeInts(widthRatio, heightRatio, AppUtils.screenWidth, AppUtils.screenHeight);
        screenWidth = card[0];
        screenHeight = card[1];
        cardLayout.getLayoutParams().width = card[0];
        cardLayout.getLayoutParams().height = card[1];
        // The same ratio fitted into the screen size stored with the template gives the frame that
        // the stored coordinates belong to.
        int[] frame = ImageUtils.fitSizeInts(widthRatio, heightRatio, template.getScreenWidth(), template.getScreenHeight());
        // For example, a 720 px wide card over a 1080 px frame gives 720 / 1080 = 0.667. A
        // zero-width frame falls back to 1, which also avoids dividing by zero.
        screenRatio = frame[0] > 0 ? (float) card[0] / frame[0] : 1f;
    }

    /**
     * Runs on the worker thread. A picked photo is cut to its crop rectangle; any other
     * background is drawn by CardRenderer at the card's size. Null when it cannot be made.
     */
    private Bitmap createBackground(Intent intent) {
        try {
            // Only a photo background with no stored file yet takes this branch. A saved photo
            // design has TEMP_PATH set and is drawn by CardRenderer like any other background.
            if ("Temp_Path".equals(template.getProfileType()) && template.getTempPath().equals("")) {
                // The crop rectangle belongs to the photo scaled to bitWidth x bitHeight.
                int bitWidth = intent.getIntExtra("bitWidth", 0);
                int bitHeight = intent.getIntExtra("bitHeight", 0);
                // getSourceBounds carries the crop rectangle; intersect clips it to the scaled
                // photo when the two overlap.
                rect.set(intent.getSourceBounds());
                rect.intersect(0, 0, bitWidth, bitHeight);
                // The larger side is passed as the size to load at, and the result is then scaled
                // to exactly bitWidth x bitHeight so the crop coordinates line up with it.
                Bitmap photo = ShareHelper.loadBitmap(this, intent.getData(), Math.max(bitWidth, bitHeight), shareListener);
                photo = Bitmap.createScaledBitmap(photo, bitWidth, bitHeight, true);
                // Tells storeDesign to write this cut-out to its own file before the design is
                // saved.
                backgroundStored = false;
                return Bitmap.createBitmap(photo, rect.left, rect.top, rect.width(), rect.height());
            }
            // The blur is applied afterwards by FilterTask, over the plain background.
            int blur = template.getOverlayBlur();
            // Zeroed only for the render and put back right after, so the stored amount can still
            // drive the seek bar in loadBitmap.
            template.setOverlayBlur(0);
            Bitmap background = new CardRenderer(this, screenWidth, screenHeight, screenWidth, screenHeight, null, false)
                    .render(template, new HashMap<Integer, Object>(), 100, true);
            template.setOverlayBlur(blur);
            return background;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the background. With "nonCreated" the card's layers are not made yet: they are
     * created from the template's stored stickers and texts, and the blur is applied.
     */
    void loadBitmap(Bitmap bitmap, String type) {
        backgroundBitmap = bitmap;
        backgroundImage.setImageBitmap(bitmap);
        // Any other type only swaps the picture and leaves the layers already on the card in
        // place.
        if (type.equals("nonCreated")) {
            DatabaseHandler db = DatabaseHandler.fromContext(this);
            // Copied into one Object list so stickers and texts can be sorted together by their
            // order.
            ArrayList<Object> stored = new ArrayList<Object>(db.getComponents(template.getTemplateId(), "STICKER"));
            stored.addAll(db.getTextInfos(template.getTemplateId()));
            db.close();
            // Lower orders are drawn first, as CardRenderer draws them.
            Collections.sort(stored, new Comparator<Object>() {
                @Override
                public int compare(Object first, Object second) {
                    return Integer.compare(orderOf(first), orderOf(second));
                }
            });
            // Each addLayer puts its layer on top, so adding the lowest order first leaves the
            // highest order topmost and first in the layers list.
            for (Object layer : stored) {
                if (layer instanceof Sticker) {
                    addSticker((Sticker) layer);
                } else {
                    addText((TextElement) layer);
                }
            }
            // Setting the progress fires the seek bar listener, which starts the blur and sets its
            // alpha; a zero blur leaves the listener unfired.
            if (template.getOverlayBlur() > 0) {
                blurSeek.setProgress(template.getOverlayBlur());
            }
            // Taken after the layers and blur are in place, so an untouched design compares equal
            // when back is pressed.
            savedState = describeDesign();
        }
    }

    /**
     * Anything that is not a Sticker is taken to be a TextElement.
     */
    private static int orderOf(Object layer) {
        return layer instanceof Sticker ? ((Sticker) layer).getOrder() : ((TextElement) layer).getOrder();
    }

    private void setupButtons() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveEditor();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCard();
            }
        });
        findViewById(R.id.btn_layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshed before showing, so the rows reflect edits made since the panel was
                // last open.
                layerAdapter.notifyDataSetChanged();
                showPanel(dragListView);
            }
        });
        findViewById(R.id.btn_add_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewText();
            }
        });
        findViewById(R.id.btn_add_sticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(stickerPanel);
            }
        });
        findViewById(R.id.btn_blur).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(blurPanel);
            }
        });
        // A tap on the background clears the selection.
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayer(null);
            }
        });
        findViewById(R.id.btn_edit_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText();
            }
        });
        findViewById(R.id.btn_font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontGrid.setVisibility(fontGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.btn_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens with the selected text's current colour; OK goes through onSelected, just
                // like a colour from PickColorImageActivity.
                new AmbilWarnaDialog(PosterActivity.this, selectedTextView().getCurrentTextColor(),
                        new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {
                            }

                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                // The layer is identified by its index in the layers list, which
                                // onSelected checks again.
                                onSelected(color, "text", indexOfLayer(selectedLayer));
                            }
                        }).show();
            }
        });
        findViewById(R.id.btn_pick_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection border is off only while the card is drawn, so the picture to pick
                // from has no border, and then it comes back.
                selectedLayer.setSelected(false);
                colorPickSource = drawCard((int) screenWidth, (int) screenHeight);
                selectedLayer.setSelected(true);
                // Set before the picker starts so it has a host to hand the colour to; onDestroy
                // clears it.
                colorPickerHost = PosterActivity.this;
                Intent intent = new Intent(PosterActivity.this, PickColorImageActivity.class);
                intent.putExtra("way", "text");
                // The index must still be in range when the colour comes back; onSelected checks
                // it against the list at that time.
                intent.putExtra("visiPosition", indexOfLayer(selectedLayer));
                intent.putExtra("color", selectedTextView().getCurrentTextColor());
                startActivity(intent);
            }
        });
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE keeps the layer's place on the card. Hidden layers are still in the
                // list but are left out when the design is stored.
                boolean visible = selectedLayer.getVisibility() == View.VISIBLE;
                selectedLayer.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                hideButton.setText(visible ? R.string.poster_show : R.string.poster_hide);
            }
        });
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reference is kept because selectLayer(null) clears selectedLayer, and the
                // view is still needed to remove it from both the card and the list.
                View layer = selectedLayer;
                selectLayer(null);
                cardLayout.removeView(layer);
                layers.remove(indexOfLayer(layer));
                layerAdapter.notifyDataSetChanged();
            }
        });
        blurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The blurred copy is made once; the amount is the opacity it is drawn with, as
                // CardRenderer draws OVERLAY_BLUR.
                if (blurImage.getDrawable() == null) {
                    // backgroundBitmap is the input, so only the background is blurred, never the
                    // layers.
                    new FilterTask(PosterActivity.this, backgroundBitmap, blurImage).execute();
                }
                // Alpha is progress over 255; for example, 128 gives about 0.5.
                blurImage.setAlpha(progress / 255f);
                // Stored on the template so describeDesign sees the change and a save keeps it.
                template.setOverlayBlur(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** One button per sticker category above the CategoryFragment grid; the first is shown at once. */
    private void setupStickerCategories() {
        final String[] categories = getResources().getStringArray(R.array.sticker_categories);
        String[] names = getResources().getStringArray(R.array.sticker_category_names);
        LinearLayout row = findViewById(R.id.lay_categories);
        // The two arrays are read in step, so names needs at least as many entries as categories.
        for (int i = 0; i < categories.length; i++) {
            final String category = categories[i];
            Button button = new Button(this);
            button.setText(names[i]);
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStickerCategory(category);
                }
            });
            row.addView(button);
        }
        // categories must not be empty, since its first entry is shown at once.
        showStickerCategory(categories[0]);
    }

    private void showStickerCategory(String category) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("categoryName", category);
        fragment.setArguments(args);
        // Uses the framework fragment manager rather than the support one, which CategoryFragment
        // must match.
        getFragmentManager().beginTransaction().replace(R.id.sticker_container, fragment).commit();
    }

    /** Font assets, after the default typeface at position 0. */
    private String[] loadFontNames() {
        ArrayList<String> names = new ArrayList<String>();
        names.add("default");
        try {
            // Only the top level of the assets is listed, and any .ttf or .otf name is added as it
            // is.
            for (String name : getAssets().list("")) {
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    names.add(name);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names.toArray(new String[0]);
    }

    /** Shows one of the bottom panels, or none. */
    private void showPanel(View panel) {
        for (View each : new View[]{layerPanel, dragListView, stickerPanel, blurPanel}) {
            // Asking for a panel that is already open closes it, and null closes all of them. For
            // example, pressing the layers button twice first shows the drag list, then hides it.
            each.setVisibility(each == panel && panel.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    /** Selects a layer (its border and its tools show), or clears the selection with null. */
    public void selectLayer(View layer) {
        if (selectedLayer != null) {
            // Only the old layer's border is cleared here; the panels are switched below.
            selectedLayer.setSelected(false);
        }
        selectedLayer = layer;
        if (layer == null) {
            showPanel(null);
            return;
        }
        layer.setSelected(true);
        // The text tools show only for a text layer; any other layer is a sticker.
        textTools.setVisibility(layer instanceof TextStickerView ? View.VISIBLE : View.GONE);
        fontGrid.setVisibility(View.GONE);
        // The hide button's label follows the newly selected layer's current visibility.
        hideButton.setText(layer.getVisibility() == View.VISIBLE ? R.string.poster_hide : R.string.poster_show);
        // Guarded because showPanel toggles: without the check, selecting a second layer would
        // close the layer panel.
        if (layerPanel.getVisibility() != View.VISIBLE) {
            showPanel(layerPanel);
        }
    }

    private boolean isUnlocked(View layer) {
        // Anything that is not a StickerView is taken to be a TextStickerView.
        return layer instanceof StickerView ? ((StickerView) layer).isUnlocked : ((TextStickerView) layer).isUnlocked;
    }

    private int indexOfLayer(View layer) {
        for (int i = 0; i < layers.size(); i++) {
            // Compared by reference; the result is -1 when the view is not in the list.
            if (layers.get(i).second == layer) {
                return i;
            }
        }
        return -1;
    }

    private AutoResizeTextView selectedTextView() {
        // The third child of a TextStickerView is taken as its text view, here and in addText.
        return (AutoResizeTextView) ((TextStickerView) selectedLayer).getChildAt(2);
    }

    /** Puts a layer on top of the card and of the layers list. */
    private View addLayer(View layer) {
        // Added as cardLayout's last child, which is drawn on top.
        cardLayout.addView(layer);
        // Inserted at index 0 of the topmost-first list, so the list and the card's child order
        // agree.
        layers.add(0, new Pair<Long, View>(nextLayerId++, layer));
        // A tap on the layer selects it; this replaces any click listener the view already had.
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayer(v);
            }
        });
        layerAdapter.notifyDataSetChanged();
        return layer;
    }

    private View addText(TextElement element) {
        TextStickerView view = new TextStickerView(this);
        view.setTextInfo(element, screenRatio);
        // The text is fitted to its box, as CardRenderer fits it.
        AutoResizeTextView textView = (AutoResizeTextView) view.getChildAt(2);
        // Starting at 400 with a minimum of 5 lets the view only ever shrink the text to fit its
        // box.
        textView.setTextSize(400f);
        textView.setMinTextSize(5);
        return addLayer(view);
    }

    private View addSticker(Sticker sticker) {
        StickerView view = new StickerView(this);
        view.setBitmap(stickerBitmap(sticker));
        view.setStickerInfo(sticker, screenRatio);
        return addLayer(view);
    }

    /** A user's sticker file, or a bundled (hidden) sticker; the error image when neither decodes. */
    private Bitmap stickerBitmap(Sticker sticker) {
        Bitmap bitmap = null;
        // A non-empty path is a file. decodeFile gives null when it cannot be read, which falls
        // through to the error image.
        if (sticker.getStickerPath() != null && !sticker.getStickerPath().equals("")) {
            bitmap = BitmapFactory.decodeFile(sticker.getStickerPath());
        } else {
            // Otherwise the resource id goes to JniUtils, and its bytes, if any, are decoded.
            byte[] bytes = JniUtils.decryptResourceJNI(this, sticker.getResId());
            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        if (bitmap == null) {
            Drawable error = ContextCompat.getDrawable(this, R.drawable.img_error);
            // The error image is drawn at its own intrinsic size.
            bitmap = AppUtils.drawableToBitmap(error, error.getIntrinsicWidth(), error.getIntrinsicHeight());
        }
        return bitmap;
    }

    /** A new text box in the middle of the card, selected. */
    void addNewText() {
        // Layer positions are in frame coordinates, so the card size is divided by screenRatio.
        // For example, a 720 px card at ratio 0.667 is a 1080 frame, giving a 648 px wide box at x
        // 216.
        float frameWidth = screenWidth / screenRatio;
        float frameHeight = screenHeight / screenRatio;
        TextElement element = new TextElement();
        element.setText(getString(R.string.poster_new_text));
        element.setFontName("default");
        element.setTextColor(Color.BLACK);
        element.setTextAlpha(100);
        element.setBgDrawable("0");
        element.setBgAlpha(255);
        element.setType("TEXT");
        element.setWidth((int) (frameWidth * 0.6f));
        element.setHeight((int) (frameHeight * 0.15f));
        element.setPosX((frameWidth - element.getWidth()) / 2);
        element.setPosY((frameHeight - element.getHeight()) / 2);
        element.setFieldTwo("0,0");
        element.setFieldThree("");
        element.setFieldFour("");
        // Selected at once, so its tools show ready for editing.
        selectLayer(addText(element));
    }

    private void editText() {
        final EditText input = new EditText(this);
        input.setText(selectedTextView().getText());
        new AlertDialog.Builder(this)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextStickerView) selectedLayer).setText(input.getText().toString());
                        layerAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A sticker chosen in CategoryFragment: added in the middle of the card, selected. */
    @Override
    public void onAccepted(String type, String data, String title) {
        float frameWidth = screenWidth / screenRatio;
        float frameHeight = screenHeight / screenRatio;
        // A third of the shorter frame side. For example, a 1080 x 1920 frame gives a 360 px
        // square at (360, 780).
        int side = (int) (Math.min(frameWidth, frameHeight) / 3);
        Sticker sticker = new Sticker();
        // type carries the sticker's resource id and data its colour type, as they come from
        // CategoryFragment.
        sticker.setResId(type);
        sticker.setColorType(data);
        sticker.setStickerPath("");
        sticker.setType("STICKER");
        sticker.setStcOpacity(100);
        // CardRenderer draws a coloured sticker with hue 1 as it is (0 would paint it white).
        sticker.setStcHue(1);
        sticker.setWidth(side);
        sticker.setHeight(side);
        sticker.setPosX((frameWidth - side) / 2);
        sticker.setPosY((frameHeight - side) / 2);
        sticker.setFieldTwo("0,0");
        sticker.setFieldThree("");
        sticker.setFieldFour("");
        selectLayer(addSticker(sticker));
    }

    /** A locked sticker the user chose to watch a video for: added once the reward is earned. */
    @Override
    public void onRejected(final String type, final String data, final String title) {
        // The sticker is added only by the callback given to showRewardedAd, which repeats
        // onAccepted with the same arguments.
        AppUtils.showRewardedAd(this, () -> onAccepted(type, data, title));
    }

    /**
     * A text colour from the colour dialog or from PickColorImageActivity ("way" text). A 0 is a
     * cancelled pick and keeps the colour.
     */
    @Override
    public void onSelected(int color, String way, int visiPosition) {
        // The index is checked against the current list because layers may have been deleted while
        // the picker was open.
        if (color != 0 && way.equals("text") && visiPosition >= 0 && visiPosition < layers.size()) {
            ((TextStickerView) layers.get(visiPosition).second).setTextColor(color);
            layerAdapter.notifyDataSetChanged();
        }
    }

    /** The card as shown, without a selection border, at width x height. */
    private Bitmap drawCard(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Maps card pixels to output pixels; for example, a 720 x 1280 card drawn at 1080 x 1920
        // is scaled by 1.5 both ways.
        canvas.scale(width / screenWidth, height / screenHeight);
        // Draws cardLayout's current children, so INVISIBLE layers do not appear in the picture.
        cardLayout.draw(canvas);
        return bitmap;
    }

    /** The saved picture's size: the ratio's own size when it has one, else 1080 on the longer side. */
    private int[] outputSize() {
        String[] ratio = template.getRatio().split(":");
        // Four or more parts means the third and fourth are the pixel size; otherwise fitSizeInts
        // fits the first two into 1080 x 1080.
        if (ratio.length > 3) {
            return new int[]{Integer.parseInt(ratio[2]), Integer.parseInt(ratio[3])};
        }
        return ImageUtils.fitSizeInts(Integer.parseInt(ratio[0]), Integer.parseInt(ratio[1]), 1080, 1080);
    }

    /**
     * Draws the card to finalBitmap, writes it as PNG to DCIM/Invitation Card Maker, stores the
     * design, tells the lists to reload and opens the share screen.
     */
    void saveCard() {
        // Clears the selection first, so no border is drawn into the picture and the panels close.
        selectLayer(null);
        try {
            int[] size = outputSize();
            // Kept in the static field so ShareImageActivity can show it without reading the file
            // back.
            finalBitmap = drawCard(size[0], size[1]);
            File folder = AppUtils.getAppFolder("");
            folder.mkdirs();
            // The timestamp in the name makes every save a new file rather than overwriting the
            // last one.
            File file = new File(folder, "Photo_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Asks the media scanner to index the new file so other apps can see it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // Runs after the picture is written. If either step fails, the catch shows the error
            // toast and savedState stays as it was, so back still warns.
            storeDesign();
            savedState = describeDesign();

            SharedPreferences.Editor editor = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
            editor.putBoolean("isChanged", true);
            editor.putBoolean("isChanged1", true);
            // commit writes the flags synchronously before the next screen opens.
            editor.commit();

            Intent intent = new Intent(this, ShareImageActivity.class);
            intent.putExtra("uri", file.getPath());
            intent.putExtra("fromEditor", true);
            intent.putExtra("forImages", true);
            startActivity(intent);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.poster_save_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the design as a USER template with its visible layers, replacing the rows of an
     * earlier save. A picked photo gets its own file first, which TEMP_PATH points to.
     */
    private void storeDesign() throws IOException {
        if (!backgroundStored) {
            // The app's own external pictures folder, where the cut photo becomes the design's own
            // background file.
            File folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Background");
            folder.mkdirs();
            File file = new File(folder, "Background_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            imageSource.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            template.setTempPath(file.getPath());
            // Set so a later save reuses the same file instead of writing the photo again.
            backgroundStored = true;
        }
        DatabaseHandler db = DatabaseHandler.fromContext(this);
        if (savedTemplateId != 0) {
            // An earlier save's row is deleted and a new one inserted rather than updated, and
            // savedTemplateId then follows the new row.
            db.deleteTemplate(savedTemplateId);
        }
        template.setType("USER");
        savedTemplateId = (int) db.insertTemplate(template);
        // The new row may take the id of the one just deleted: drop the previews cached by id.
        BitmapCache.getInstance().clear();
        // Stored bottom first; the list is topmost first, so the topmost layer gets the highest order.
        for (int i = layers.size() - 1; i >= 0; i--) {
            View view = layers.get(i).second;
            // For example, with three layers, index 2 (the bottom) gets order 1 and index 0 (the
            // top) gets 3, which is the order loadBitmap sorts by.
            int order = layers.size() - i;
            // Hidden layers are not stored, so they are gone when the design is reopened.
            if (view.getVisibility() == View.VISIBLE) {
                if (view instanceof TextStickerView) {
                    // Read back in the template's frame coordinates, with screenRatio passed in
                    // for the conversion.
                    TextElement element = ((TextStickerView) view).getTextInfo(screenRatio);
                    element.setTemplateId(savedTemplateId);
                    element.setOrder(order);
                    db.insertText(element);
                } else {
                    Sticker sticker = ((StickerView) view).getStickerInfo(screenRatio);
                    sticker.setTemplateId(savedTemplateId);
                    sticker.setOrder(order);
                    db.insertComponent(sticker);
                }
            }
        }
        db.close();
    }

    /** What a save would store, to compare with the state as loaded or last saved. */
    private String describeDesign() {
        // Only the blur, the layer order and visibility, and the fields appended below are
        // compared. Other edits, such as a layer's size, do not count as unsaved.
        StringBuilder state = new StringBuilder().append(template.getOverlayBlur());
        for (Pair<Long, View> layer : layers) {
            View view = layer.second;
            state.append('|').append(view.getVisibility()).append(':');
            if (view instanceof TextStickerView) {
                TextElement element = ((TextStickerView) view).getTextInfo(screenRatio);
                state.append(element.getText()).append(',').append(element.getFontName()).append(',')
                        .append(element.getTextColor()).append(',').append(element.getPosX()).append(',')
                        .append(element.getPosY());
            } else {
                Sticker sticker = ((StickerView) view).getStickerInfo(screenRatio);
                state.append(sticker.getResId()).append(',').append(sticker.getPosX()).append(',')
                        .append(sticker.getPosY());
            }
        }
        return state.toString();
    }

    /** Back: with unsaved changes the user is asked before the editor closes. */
    void leaveEditor() {
        // Equal strings mean nothing compared has changed since the design was loaded or last
        // saved, so the editor closes without asking.
        if (describeDesign().equals(savedState)) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.poster_leave_title)
                .setMessage(R.string.poster_leave_msg)
                .setPositiveButton(R.string.poster_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.poster_stay, null)
                .show();
    }
}
