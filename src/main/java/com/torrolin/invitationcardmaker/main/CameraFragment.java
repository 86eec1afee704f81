package com.torrolin.invitationcardmaker.main;

import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torrolin.invitationcardmaker.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * CameraFragment — Camera / gallery image tab.
 *
 * The camera button creates a temp file, wraps it in a content:// URI via
 * FileProvider and starts the camera intent so the photo is written to that file.
 * The gallery button starts an image picker.
 * Both results are delivered to the host activity (request codes 9062 and 9072).
 *
 * FLOW:
 *   [User taps "Camera" button]
 *          ↓
 *   Create a temp file in the app's external storage
 *          ↓
 *   FileProvider.getUriForFile() → content:// URI
 *          ↓
 *   Pass URI to MediaStore.ACTION_IMAGE_CAPTURE intent
 *          ↓
 *   [Camera app writes photo to that file]
 */
public class CameraFragment extends Fragment {

    /**
     * Kept as a field so the capture path stays reachable after the click handler returns.
     */
    File photoFile; // temp file used as the camera output destination

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image, container, false);

        // ── Camera Button ─────────────────────────────────────────────────────
        v.findViewById(R.id.btn_cam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Build the standard "take a photo" intent
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Create a temp file in the app's own external storage as camera output destination
                    photoFile = new File(getActivity().getExternalFilesDir(null), "temp.jpg");

                    if (photoFile.exists()) {
                        // Deleting first means the camera writes into a newly created empty file
                        // rather than one left by a previous capture.
                        photoFile.delete(); // always start fresh — don't append to old file
                    }
                    try {
                        // If creation fails, the exception is only logged. The exists() check
                        // below then keeps the camera from launching.
                        photoFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The authority must match a FileProvider declared in the manifest, otherwise
                    // getUriForFile throws and the catch below swallows it.
                    if (photoFile != null && photoFile.exists()) {
                        // FileProvider converts the file into a content:// URI for the camera app
                        Uri photoUri = FileProvider.getUriForFile(
                                getActivity().getApplicationContext(),
                                getActivity().getApplicationContext().getPackageName() + ".provider",
                                photoFile);

                        // Grant the camera apps permission to read/write this URI
                        List<ResolveInfo> resInfoList = getActivity()
                                .getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        // Each app that can handle the capture intent gets an explicit grant, in
                        // addition to the flags set on the intent itself.
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, photoUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        // PUT EXTRA — tell the camera WHERE to write the captured photo
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // 9062 — camera request code
                        getActivity().startActivityForResult(intent, 9062);
                    }
                } catch (Exception exception) {
                    // Any failure ends with no camera launched and an error message.
                    exception.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ── Gallery Button ────────────────────────────────────────────────────
        v.findViewById(R.id.btn_gal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK opens the system gallery/file picker
                // 9072 — gallery request code
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                // As with the camera, the result goes to the host activity, under request code
                // 9072.
                getActivity().startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.select_picture)),
                        9072);
            }
        });

        // Apply custom font to the header and button labels
        ((TextView) v.findViewById(R.id.textH)).setTypeface(AppUtils.getHeaderTypeface(getActivity()));
        ((TextView) v.findViewById(R.id.txtCam)).setTypeface(AppUtils.getTextTypeface(getActivity()));
        ((TextView) v.findViewById(R.id.txtGal)).setTypeface(AppUtils.getTextTypeface(getActivity()));

        return v;
    }
}
