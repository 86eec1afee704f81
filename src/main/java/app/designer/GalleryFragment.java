/*
 * Lists the app's saved pictures or videos, chosen by the isVideo argument, from the "Invitation
 * Card Maker" folder under the public DCIM directory, in a two-column grid with the newest first.
 * After the view is created, LoadMediaTask scans the folder off the main thread, and its
 * onPostExecute either installs a GalleryAdapter or shows the empty text. A tap opens
 * ShareImageActivity, and a long press opens a dialog that can open the item, delete it or close.
 * Both ways of opening call showAd, which reads prefs, and a successful delete writes through
 * prefsEditor, so onViewCreated must set both before any click can arrive.
 */
package app.designer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.inhouse.adslibrary.AdsManager;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.InterstitialAdManager;
import com.torrolin.invitationcardmaker.main.NpaGridLayoutManager;
import com.torrolin.invitationcardmaker.main.ShareImageActivity;

import app.adapter.GalleryAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryFragment extends Fragment {

    /**
     * Bundle key for the isVideo flag; newInstance writes it and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Chooses both the file suffixes that are scanned and the empty-state text; stays false when
     * no arguments are set.
     */
    private boolean isVideo = false;
    private RecyclerView galleryList;
    private TextView emptyView;

    /**
     * prefs is the default shared preferences, read for the ads switch, while prefsEditor writes
     * to the separate "MY_PREFS_NAME" file, so keys written through one are not seen through the
     * other.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public GalleryFragment() {

    }

    /**
     * Passes the flag through arguments so it survives the system recreating the fragment.
     */
    public static GalleryFragment newInstance(boolean isVideo) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_PARAM1, isVideo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isVideo = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        galleryList = view.findViewById(R.id.recycler_gallery);
        NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getActivity(), 2);
        galleryList.setLayoutManager(layoutManager);

        emptyView = view.findViewById(R.id.no_item);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefsEditor = getActivity().getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE).edit();

        // A new scan starts each time the view is created, so coming back to this fragment
        // rebuilds the list from disk.
        new LoadMediaTask().execute();
    }

    /**
     * Runs the scan on a background thread and ignores its String parameters; as an inner class it
     * reads isVideo and updates the views of the enclosing fragment.
     */
    public class LoadMediaTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<String> doInBackground(String... strings) {
            List<String> mediaList = new ArrayList<>();

            // If the folder is missing, the empty list is returned and onPostExecute shows the
            // empty text.
            File extStorage =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File curDir = new File(extStorage + "/Invitation Card Maker");
            if (curDir.exists()) {
                File[] allFiles = curDir.listFiles();
                // listFiles returns null when the path can't be listed as a directory; that case
                // also ends in the empty state.
                if (allFiles == null) {
                    return mediaList;
                }

                // Keyed by modification time. Files with the same timestamp share one key and are
                // all kept in its list.
                Map<Long, List<Uri>> fileMap = new HashMap<Long, List<Uri>>();
                for (File file : allFiles) {

                    if (!isVideo) {
                        // Matches a suffix of the whole path, case-sensitive over only the listed
                        // spellings: "a.jpeg" and "a.PNG" match, but "a.Jpg" does not.
                        if (file.getAbsolutePath().endsWith("jpg") || file.getAbsolutePath().endsWith("jpeg")
                                || file.getAbsolutePath().endsWith("JPG") || file.getAbsolutePath().endsWith("JPEG")
                                || file.getAbsolutePath().endsWith("png") || file.getAbsolutePath().endsWith("PNG")) {
                            AppUtils.addByModifiedTime(fileMap, file);
                        }
                    } else {
                        // Videos match only the lower-case suffixes mp4, m4v and mov.
                        if (file.getAbsolutePath().endsWith("mp4") || file.getAbsolutePath().endsWith("m4v") || file.getAbsolutePath().endsWith("mov")) {
                            AppUtils.addByModifiedTime(fileMap, file);
                        }
                    }
                }

                // Example: keys 300, 100 and 200 sort to [100, 200, 300], and walking i from 2
                // down to 0 adds files stamped 300, then 200, then 100.
                List<Long> keys = new ArrayList<>(fileMap.keySet());
                Collections.sort(keys);

                // newest files first
                for (int i = keys.size() - 1; i >= 0; i--) {
                    for (Uri uri : fileMap.get(keys.get(i))) {
                        // Only the path part of each Uri is kept, and that path is what the
                        // adapter, the share intent and deleteMedia later receive.
                        mediaList.add(uri.getPath());
                    }
                }
            }

            return mediaList;
        }


        @Override
        protected void onPostExecute(List<String> imageList) {
            // Runs on the main thread. The try block catches, for example, the
            // IllegalStateException that getResources throws if the fragment is detached when the
            // scan ends.
            if (imageList != null) {
                try {

                    if (imageList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        GalleryAdapter adapter = new GalleryAdapter(getActivity(), imageList, isVideo);
                        adapter.setListener(new GalleryAdapter.GalleryListener() {
                            @Override
                            public void onItemLongClick(String uri, int position) {
                                showOptionsDialog(uri, position);
                            }

                            @Override
                            public void onItemClick(String uri, int position) {
                                // Same intent as the dialog's Open action: the path as "uri",
                                // "fromEditor" false, and "forImages" the opposite of isVideo.
                                Intent intent = new Intent(getActivity(), ShareImageActivity.class);
                                intent.putExtra("uri", uri);
                                intent.putExtra("fromEditor", false);
                                intent.putExtra("forImages", !isVideo);
                                startActivity(intent);
                                showAd();
                            }
                        });
                        galleryList.setAdapter(adapter);

                    } else {
                        // The text depends on the mode, and the same two strings are reused when
                        // the last item is deleted.
                        emptyView.setVisibility(View.VISIBLE);
                        if (isVideo) {
                            emptyView.setText(getResources().getString(R.string.no_saved_video));
                        } else {
                            emptyView.setText(getResources().getString(R.string.no_saved_pics));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a custom dialog for one gallery item, where uri is the file path and position is its
     * index in the adapter at the time of the long press.
     */
    private void showOptionsDialog(String uri, int position) {
        final Dialog dialog = new Dialog(getActivity());
        // FEATURE_NO_TITLE has to be requested before setContentView; the window throws if content
        // is already set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_dialog);
        // Hiding the upload row and its divider leaves Open, Delete and Cancel.
        dialog.findViewById(R.id.upload).setVisibility(View.GONE);
        dialog.findViewById(R.id.div_upload).setVisibility(View.GONE);

        TextView open = (TextView) dialog.findViewById(R.id.open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), ShareImageActivity.class);
                intent.putExtra("uri", uri);
                intent.putExtra("fromEditor", false);
                intent.putExtra("forImages", !isVideo);
                startActivity(intent);
                showAd();
            }
        });

        TextView delete = (TextView) dialog.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The path string is parsed as a Uri only so that deleteMedia can take its path
                // back out.
                boolean isDeleted = deleteMedia(Uri.parse(uri));
                if (isDeleted) {
                    ((GalleryAdapter) galleryList.getAdapter()).removeItem(position);
                    // The flag is written only after a real delete; commit writes it synchronously
                    // before the click handler returns.
                    prefsEditor.putBoolean("isChanged1", true);
                    prefsEditor.commit();

                    // Once the last item is removed, shows the same empty text as a scan that
                    // found nothing.
                    if (((GalleryAdapter) galleryList.getAdapter()).getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        if (isVideo) {
                            emptyView.setText(getResources().getString(R.string.no_saved_video));
                        } else {
                            emptyView.setText(getResources().getString(R.string.no_saved_pics));
                        }
                    }
                }
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The animation style is set on the window attributes before show so that showing the
        // dialog already uses it.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    /**
     * Tries three deletes in turn: the plain path, then the canonical path, then a file of the
     * same name in app-private storage. Returns the result of the last attempt, which is false
     * while the file itself still exists. On an exception it shows a toast, and the result stays
     * whatever the last completed attempt set.
     */
    private boolean deleteMedia(Uri uri) {
        boolean isDeleted = false;
        try {

            // If the file is already gone, delete returns false and exists is false, so neither
            // fallback runs and the result is false.
            File fdelete = new File(uri.getPath());
            isDeleted = fdelete.delete();

            // fall back to the canonical path, then to app-private storage
            if (fdelete.exists()) {
                try {
                    isDeleted = fdelete.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (fdelete.exists()) {
                    // deleteFile takes only a name, resolved in the app's private files directory,
                    // so the folders in the path play no part here.
                    isDeleted = getActivity().getApplicationContext().deleteFile(fdelete.getName())
                            && !fdelete.exists();
                }
            }
            // Asks the media scanner to rescan the path even when nothing was deleted, so the
            // system media index can drop an entry for a removed file.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fdelete)));
        } catch (Exception e) {
            // Covers, for example, a null path from the Uri, which makes the File constructor
            // throw.
            Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
        return isDeleted;
    }

    /**
     * Nothing is shown when "isAdsDisabled" is true in prefs, and a missing key counts as ads
     * enabled. InterstitialAdManager gets the first chance; only if it reports that no ad was
     * shown does AdsManager show its loaded ad, or, when none is loaded, a new AdsManager's loadAd
     * is called instead of showing anything.
     */
    private void showAd() {
        if (!prefs.getBoolean("isAdsDisabled", false)) {
            boolean shown = InterstitialAdManager.showAdIfDue();
            if (!shown) {
                if (AdsManager.isAdLoaded()) {
                    AdsManager.showAd(getActivity().getApplicationContext(), getActivity().getPackageName(), getResources().getString(R.string.dev_name));
                } else {
                    new AdsManager(getActivity().getApplicationContext(), getActivity().getPackageName(), getResources().getString(R.string.dev_name)).loadAd();
                }
            }
        }
    }
}
