/*
 * Shows a list of Directory entries in a RecyclerView, one row per entry, each with the entry's
 * name and the same music-folder icon. onCreateViewHolder inflates each row from item_audio_list,
 * and onBindViewHolder fills it from the entry at that position. A tap on a row passes the
 * Directory it shows to the listener given to setListener. That listener has to be set before the
 * first tap, because the click handler calls it without a check.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.msl.audioeditor.audioSelection.Directory;
import com.msl.audioeditor.audioSelection.AudioFile;
import com.torrolin.invitationcardmaker.R;

import java.util.ArrayList;

public class AudioFileAdapter extends RecyclerView.Adapter<AudioFileAdapter.AudioFileViewHolder> {
    /**
     * This is the caller's own list; the adapter keeps no copy, so after changing it the caller
     * has to notify the adapter.
     */
    private ArrayList<Directory> files;
    private AudioFileListener listener;

    public AudioFileAdapter(Context context, ArrayList<Directory> files) {
        this.files = files;
    }

    public interface AudioFileListener {
        void onFileSelected(Directory<AudioFile> file);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void setListener(AudioFileAdapter.AudioFileListener listener) {
        this.listener = listener;
    }

    public class AudioFileViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;

        public AudioFileViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txt_item);
            icon = (ImageView) view.findViewById(R.id.ic_audio);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row index is read when the tap happens, not at bind time, so a holder
                    // reused for another row reports the Directory it shows now.
                    listener.onFileSelected(files.get(getLayoutPosition()));
                }
            });
        }
    }

    @Override
    public AudioFileAdapter.AudioFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_list, parent, false);
        AudioFileViewHolder vh = new AudioFileViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(AudioFileViewHolder holder, int position) {
        Directory file = files.get(position);

        holder.title.setText(file.getName());
        // The icon is fixed; nothing in the Directory chooses it.
        holder.icon.setImageResource(R.drawable.ic_music_folder);
    }
}
