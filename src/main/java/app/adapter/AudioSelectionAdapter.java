/*
 * Lists AudioFile items in a RecyclerView, one row per item, each showing its title in the shared
 * item_audio_list layout. A tap passes the tapped AudioFile to the listener given to setListener.
 * That listener has to be set before rows can be tapped, since the click handler calls it without
 * a check.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.msl.audioeditor.audioSelection.AudioFile;
import com.msl.audioeditor.audioSelection.MediaItem;
import com.torrolin.invitationcardmaker.R;

import java.util.List;

public class AudioSelectionAdapter extends RecyclerView.Adapter<AudioSelectionAdapter.AudioSelectionViewHolder> {
    private List<AudioFile> items;
    private AudioSelectionListener listener;

    public AudioSelectionAdapter(Context context, List<AudioFile> items) {
        this.items = items;
    }

    public interface AudioSelectionListener {
        void onAudioSelected(AudioFile audio);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(AudioSelectionAdapter.AudioSelectionListener listener) {
        this.listener = listener;
    }

    public class AudioSelectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public AudioSelectionViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txt_item);
            ImageView icon = (ImageView) view.findViewById(R.id.ic_audio);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition is read at tap time, so a recycled holder reports the item
                    // it now shows, not the one it was created for.
                    listener.onAudioSelected(items.get(getLayoutPosition()));
                }
            });
        }
    }

    @Override
    public AudioSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_list, parent, false);
        AudioSelectionViewHolder vh = new AudioSelectionViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(AudioSelectionViewHolder holder, int position) {
        // The item is read as a MediaItem, which AudioFile must extend or implement for this
        // assignment to compile, and only its title is shown.
        MediaItem audio = items.get(position);

        holder.title.setText(audio.getTitle());
    }
}
