/*
 * Lets the user pick an audio file on the device and hands its path back to the host activity.
 * After the view is created, AudioLoader delivers folders to a callback that fills the folder
 * list. Choosing a folder hides that list and shows its files, and choosing a file sets an OK
 * result and finishes the activity. handleBack reverses the switch from files to folders, so the
 * two lists act as a two-level browser on one screen.
 */
package app.designer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.msl.audioeditor.audioSelection.AudioFile;
import com.msl.audioeditor.audioSelection.AudioLoader;
import com.msl.audioeditor.audioSelection.Directory;
import com.msl.audioeditor.audioSelection.DividerDecoration;
import com.msl.audioeditor.audioSelection.ResultCallback;
import com.torrolin.invitationcardmaker.R;

import app.adapter.AudioFileAdapter;
import app.adapter.AudioSelectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class LocalAudioFragment extends Fragment {

    private RecyclerView folderList, audioList;
    private AudioFileAdapter folderAdapter;
    private AudioSelectionAdapter audioAdapter;

    public LocalAudioFragment() {
        // Required empty public constructor
    }

    public static LocalAudioFragment newInstance(String param1, String param2) {
        LocalAudioFragment fragment = new LocalAudioFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_audio, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        folderList = (RecyclerView) view.findViewById(R.id.folderRecyclerView);
        // setHasFixedSize tells the RecyclerView that its own size doesn't depend on the adapter's
        // contents, so changes to the items don't force a full relayout.
        folderList.setHasFixedSize(true);
        LinearLayoutManager llmPath = new LinearLayoutManager(getActivity());
        folderList.setLayoutManager(llmPath);
        folderList.addItemDecoration(new DividerDecoration(getActivity(), DividerItemDecoration.VERTICAL, R.drawable.vw_divider_rv_file));

        audioList = (RecyclerView) view.findViewById(R.id.localAudioRecyclerView);
        audioList.setHasFixedSize(true);
        LinearLayoutManager llmAudio = new LinearLayoutManager(getActivity());
        audioList.setLayoutManager(llmAudio);
        audioList.addItemDecoration(new DividerDecoration(getActivity(), DividerItemDecoration.VERTICAL, R.drawable.vw_divider_rv_file));

        // view is final so that this callback can reach txt_no_audio.
        AudioLoader.load(getActivity(), new ResultCallback<AudioFile>() {

            @Override
            public void onResult(List<Directory<AudioFile>> audioFolderList) {
                // With no folders, only the notice is shown and no adapter is set, so both lists
                // stay empty.
                if (audioFolderList.size() == 0) {
                    view.findViewById(R.id.txt_no_audio).setVisibility(View.VISIBLE);
                    return;
                }
                // Copies the folders into a new list of raw Directory type, the element type
                // AudioFileAdapter is built with here.
                ArrayList<Directory> folderArrayList = new ArrayList<>();
                folderArrayList.addAll(audioFolderList);
                folderAdapter = new AudioFileAdapter(getActivity(), folderArrayList);
                folderList.setAdapter(folderAdapter);
                folderAdapter.setListener(new AudioFileAdapter.AudioFileListener() {
                    @Override
                    public void onFileSelected(Directory<AudioFile> file) {
                        // Each folder tap builds a new AudioSelectionAdapter over that folder's
                        // files, replacing any earlier one.
                        List<AudioFile> audioArrayList = file.getFiles();
                        folderList.setVisibility(View.GONE);
                        audioList.setVisibility(View.VISIBLE);
                        audioAdapter = new AudioSelectionAdapter(getActivity(), audioArrayList);
                        audioList.setAdapter(audioAdapter);
                        audioAdapter.setListener(new AudioSelectionAdapter.AudioSelectionListener() {
                            @Override
                            public void onAudioSelected(AudioFile file) {
                                Bundle bundle = new Bundle();
                                // Marks the result as a file path rather than a raw resource, and
                                // "resourcePath" carries that path to whoever started this
                                // activity for a result.
                                bundle.putBoolean("isRawFile", false);
                                bundle.putString("resourcePath", file.getPath());
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * Returns true when it handled back by going from the file list to the folder list, and false
     * when the folder list is already shown. Call it only after onViewCreated has set audioList.
     */
    public boolean handleBack() {
        if (audioList.getVisibility() == View.VISIBLE) {
            folderList.setVisibility(View.VISIBLE);
            audioList.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
