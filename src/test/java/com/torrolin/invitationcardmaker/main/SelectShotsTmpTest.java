package com.torrolin.invitationcardmaker.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.torrolin.invitationcardmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class SelectShotsTmpTest {

    static void shot(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/shots-S/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void poster() throws Exception {
        new java.io.File("/tmp/shots-S").mkdirs();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SelectImageActivity a = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.LinearLayout list = a.findViewById(R.id.ratio_list);
        list.getChildAt(2).performClick();
        ((it.neokree.materialtabs.MaterialTabHost) a.findViewById(R.id.tabHost)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.GridView grid = a.imageFragment.getView().findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        android.content.Intent i1 = shadowOf(a).getNextStartedActivity();
        a.findViewById(R.id.ratio_text).performClick();
        list.getChildAt(7).performClick();
        ((it.neokree.materialtabs.MaterialTabHost) a.findViewById(R.id.tabHost)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.gradientFragment.getView().findViewById(R.id.done_Go).performClick();
        android.content.Intent i2 = shadowOf(a).getNextStartedActivity();
        int n = 0;
        for (android.content.Intent i : new android.content.Intent[]{i1, i2}) {
            PosterActivity p = Robolectric.buildActivity(PosterActivity.class, i).setup().get();
            for (int k = 0; k < 50; k++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
            shot(p, "poster" + (n++));
        }
    }

    @Test
    public void crop() throws Exception {
        new java.io.File("/tmp/shots-S").mkdirs();
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        java.io.File f = new java.io.File(c.getCacheDir(), "pic.png");
        Bitmap bm = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bm).drawColor(0xff3366cc);
        android.graphics.Paint p = new android.graphics.Paint(); p.setColor(0xffffcc00);
        new Canvas(bm).drawCircle(300, 200, 150, p);
        try (FileOutputStream out = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
        android.content.Intent i = new android.content.Intent(c, CropActivity.class).putExtra("ratio", "9:16").setData(android.net.Uri.fromFile(f));
        CropActivity a = Robolectric.buildActivity(CropActivity.class, i).setup().get();
        shot(a, "crop");
        a.findViewById(R.id.doneButton).performClick();
        android.content.Intent r = shadowOf(a).getResultIntent();
        System.out.println("CROP " + shadowOf(a).getResultCode() + " " + r.getSourceBounds() + " " + r.getIntExtra("bitWidth",0) + "x" + r.getIntExtra("bitHeight",0));
        PosterActivity.colorPickSource = bm;
        PosterActivity.colorPickerHost = (SelectionListener) (color, way, pos) -> System.out.println("PICKED " + Integer.toHexString(color) + " " + way + " " + pos);
        PickColorImageActivity pc = Robolectric.buildActivity(PickColorImageActivity.class, new android.content.Intent().putExtra("way", "text").putExtra("visiPosition", 2).putExtra("color", 0xff00ff00)).setup().get();
        shot(pc, "pickcolor");
        SelectImageTwoActivity t = Robolectric.buildActivity(SelectImageTwoActivity.class).setup().get();
        shot(t, "sita");
    }

    @Test
    public void shots() throws Exception {
        new java.io.File("/tmp/shots-S").mkdirs();
        SelectImageActivity a = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        shot(a, "sia_start");
        android.widget.LinearLayout list = a.findViewById(R.id.ratio_list);
        list.getChildAt(2).performClick();
        ViewPager pager = a.findViewById(R.id.pager);
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i, false);
            shot(a, "sia_tab" + i);
        }
        if (ShadowDialog.getLatestDialog() != null) {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            View v = d.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(1,v.getWidth()), Math.max(1,v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream("/tmp/shots-S/dialog.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
