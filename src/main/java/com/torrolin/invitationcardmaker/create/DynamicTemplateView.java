/*
 * Shows a template's rendered thumbnail, taken from the shared bitmap cache or rendered on a
 * background thread. configure must run before the view is attached, because attaching reads the
 * template, size and small flag. On attach it either shows the cached bitmap or starts a loading
 * animation and a TemplateLoadTask. That task reads the template's stickers and text elements from
 * the database, renders them, caches the bitmap and shows it. Detaching cancels the task, and
 * loadState keeps a running or finished load from starting again on reattach.
 */
package com.torrolin.invitationcardmaker.create;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.msl.demo.view.Sticker;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.BitmapCache;
import com.torrolin.invitationcardmaker.test.CardRenderer;
import com.torrolin.invitationcardmaker.test.TaskState;
import com.torrolin.invitationcardmaker.utility.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicTemplateView extends AppCompatImageView {
    private Context context;
    private int width,height;
    private Template template = null;
    /**
     * ISRUNNING or COMPLETE makes onAttachedToWindow return early; a detach sets CANCELLED, so the
     * next attach loads again.
     */
    private TaskState loadState = TaskState.INITIALIZED;
    private TemplateLoadTask loadTask = new TemplateLoadTask();
    /**
     * small picks the loading animation, the render size and the failure image.
     */
    boolean small;
    AnimationDrawable loadingAnimation;



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without configure there is no template, and the view acts as a plain image view.
        if (template == null) return;
        if (loadState == TaskState.ISRUNNING || loadState == TaskState.COMPLETE) {
            return;
        }

        // The cache key is the template id as a string, e.g. id 7 gives "7"; the task stores its
        // result under the same key.
        Bitmap savedBitmap = BitmapCache.getInstance().get("" + template.getId());
        if (savedBitmap == null) {
            if(small){
                setBackgroundResource(R.drawable.anim1);
            }else{
                setBackgroundResource(R.drawable.anim2);
            }
            // onPostExecute stops this animation, so it must be set before the task can finish.
            loadingAnimation = (AnimationDrawable) this.getBackground();
            loadingAnimation.start();
            // An AsyncTask can be executed only once, so every load needs a new instance. The state
            // is set here on the main thread, so the task cannot overwrite a later detach's state.
            loadTask = new TemplateLoadTask();
            loadState = TaskState.ISRUNNING;
            loadTask.execute();
            // Quarter-width padding, e.g. 100 px on each side for width 400; it is cleared once a
            // bitmap is shown.
            int p=width/4;
            setPadding(p,p,p,p);
        } else {
            setPadding(0,0,0,0);
            setBackgroundResource(0);
            setImageBitmap(savedBitmap);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (template == null) return;
        if (loadTask != null) {
            // cancel(true) may interrupt the background render; calling onCancelled directly sets
            // DETACHEDFROMWINDOW, which the next line then replaces with CANCELLED.
            loadTask.cancel(true);
            loadTask.onCancelled();
        }
        loadState = TaskState.CANCELLED;
    }

    public DynamicTemplateView(Context context) {
        super(context);
    }


    public DynamicTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTemplateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Stores the inputs that onAttachedToWindow and the task read; width also sets the loading
     * padding and the small render size.
     */
    public void configure(Context context, int width, int height, Template template, boolean small){
        this.context=context;
        this.width=width;
        this.height=height;
        this.template=template;
        this.small=small;
    }


    class TemplateLoadTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Checks the cache again, because another view showing the same template may have
            // stored the bitmap since the attach check.
            Bitmap bitmap = BitmapCache.getInstance().get("" + template.getId());
            if (bitmap == null) {
                try {
                    DatabaseHandler databaseHandler = DatabaseHandler.fromContext(context);
                    ArrayList<Sticker> stickerList = databaseHandler.getComponents(template.getId(), "STICKER");
                    ArrayList<TextElement> textInfoList = databaseHandler.getTextInfos(template.getId());
                    // The handler is closed after both queries and before the render, which needs
                    // only the lists.
                    databaseHandler.close();

                    // Stickers and text elements share one map keyed by id; text elements are put
                    // second, so one with a sticker's id replaces that sticker.
                    HashMap<Integer, Object> overlayMap = new HashMap<>();
                    for (Sticker s : stickerList) {
                        overlayMap.put(s.getId(), s);
                    }
                    for (TextElement t : textInfoList) {
                        overlayMap.put(t.getId(), t);
                    }
                    CardRenderer cr;
                    if(small) {
                        // A small card renders as a width/2 square; otherwise it renders at 225 by
                        // 300 dp converted to pixels.
                        cr = new CardRenderer(context, width / 2, width / 2, width, height, this, true);
                    }else{
                        cr = new CardRenderer(context, ImageUtils.dpToPx(context, 225.0F), ImageUtils.dpToPx(context, 300.0F), width, height, this, true);
                    }
                    return cr.render(template, overlayMap, 100, true);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return bitmap;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loadState = TaskState.DETACHEDFROMWINDOW;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                setPadding(0,0,0,0);
                setBackgroundResource(0);
                setImageBitmap(bitmap);
                BitmapCache.getInstance().put("" + template.getId(), bitmap);
            } else {
                if(small) {
                    setBackgroundResource(R.drawable.no_image);
                }else{
                    setBackgroundResource(R.drawable.img_error_small);
                }
            }
            // COMPLETE is also set after a failure, once the failure image is in place.
            loadState = TaskState.COMPLETE;
            loadingAnimation.stop();
        }
    }
}
