/*
 * Blurs a bitmap with a GPUImage Gaussian blur on a background thread and shows the result in an
 * ImageView. A non-cancelable progress dialog blocks the screen meanwhile. onPreExecute shows the
 * dialog, doInBackground replaces the bitmap field, and onPostExecute dismisses the dialog and
 * sets the image.
 */
package com.torrolin.invitationcardmaker.create;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.PosterActivity;
import com.torrolin.invitationcardmaker.utility.FilterAdjuster;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;

public class FilterTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    Activity activity;
    ImageView imageView;
    Bitmap bitmap;


    public FilterTask(PosterActivity activity, Bitmap bitmap, ImageView imageView) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.imageView = imageView;
    }

    @Override
    protected String doInBackground(String... params) {

        bitmap = applyGpuFilter(activity, bitmap);
        // The returned string goes unused; the bitmap field carries the output to onPostExecute.
        return "yes";
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(activity.getResources().getString(R.string.plzwait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        imageView.setImageBitmap(bitmap);
    }

    private Bitmap applyGpuFilter(Activity activity, Bitmap bitmap){
        try {
            GPUImage processor = new GPUImage(activity);
            GPUImageGaussianBlurFilter filter = new GPUImageGaussianBlurFilter();
            processor.setFilter(filter);
            // The intensity is set through the adjuster after the filter is attached to the
            // processor and before the render.
            new FilterAdjuster(filter).setIntensity(100);
            processor.requestRender();
            return processor.getBitmapWithFilterApplied(bitmap);
        }catch (Exception | OutOfMemoryError e){
            e.printStackTrace();
            return bitmap;
        }
    }
}
