/*
 * Flattens people into one list: each person gives a name row, followed by one row per voice in
 * that person's list. Two parallel lists hold each row's owner and voice, and a null voice marks a
 * name row. View types, binding and the selection getters all index these lists by the same row
 * number. Tapping a voice row selects it; its play button starts or stops a single MediaPlayer
 * preview of the voice's preview_url, and release frees the player. Each change redraws the whole
 * list.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.AiVoiceItemResponse;
import com.galravia.voice.AiVoicePeopleIDataResponse;
import com.galravia.voice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The own-voice tab's list: each person's name, then that person's voices. A voice row can be selected
 * and its preview played.
 */
public class VoicePeopleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    // One entry per row: the row's person, and its voice (null on the person's name row).
    private final List<AiVoicePeopleIDataResponse> owners = new ArrayList<>();
    private final List<AiVoiceItemResponse> voices = new ArrayList<>();
    /**
     * Row index of the selected voice, or -1 for none; only voice rows set it.
     */
    private int selectedPosition = -1;
    /**
     * Row whose preview is loaded or playing, or -1 when none; release resets it together with the
     * player.
     */
    private int playingPosition = -1;
    private MediaPlayer player;

    public VoicePeopleAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public AiVoiceItemResponse getSelectedVoice() {
        return selectedPosition == -1 ? null : voices.get(selectedPosition);
    }

    public String getSelectedApiKey() {
        // Reads the selected row's owner, so the key belongs to the person whose voice is
        // selected.
        return selectedPosition == -1 ? null : owners.get(selectedPosition).key;
    }

    public void setPeopleList(List<AiVoicePeopleIDataResponse> people) {
        owners.clear();
        voices.clear();
        // For example, A with voices v1 and v2 and B with none gives rows A, v1, v2, B. Then
        // owners is A, A, A, B and voices is null, v1, v2, null.
        for (AiVoicePeopleIDataResponse person : people) {
            owners.add(person);
            voices.add(null);
            for (AiVoiceItemResponse voice : person.list) {
                owners.add(person);
                voices.add(voice);
            }
        }
        notifyDataSetChanged();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingPosition = -1;
    }

    private void togglePreview(int position) {
        // Read before release resets playingPosition. Tapping the playing row then stops it, and
        // tapping another row switches to that one.
        boolean same = position == playingPosition;
        release();
        if (!same) {
            playingPosition = position;
            player = new MediaPlayer();
            // Playback starts only when the asynchronous prepare finishes.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> {
                // Freeing the player and redrawing at the end turns the row's icon back to play.
                release();
                notifyDataSetChanged();
            });
            try {
                player.setDataSource(voices.get(position).preview_url);
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is a name row and 1 is a voice row; onCreateViewHolder picks the layout by this value.
        return voices.get(position) == null ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // A name row needs no fields, so an anonymous holder wraps the view. onBindViewHolder
            // casts that view's root to a text view.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_voice_people, parent, false)) {
            };
        }
        return new VoiceHolder(inflater.inflate(R.layout.item_voice, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AiVoiceItemResponse voice = voices.get(position);
        if (voice == null) {
            ((AppCompatTextView) holder.itemView).setText(owners.get(position).name);
            return;
        }
        VoiceHolder voiceHolder = (VoiceHolder) holder;
        voiceHolder.name.setText(voice.name);
        voiceHolder.play.setImageResource(position == playingPosition ? R.mipmap.img_stop : R.mipmap.img_play);
        holder.itemView.setBackgroundResource(position == selectedPosition ? R.drawable.selected_option_bg : R.drawable.default_option_bg);
    }

    @Override
    public int getItemCount() {
        return voices.size();
    }

    class VoiceHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView name;
        final AppCompatImageView play;

        VoiceHolder(View view) {
            super(view);
            name = view.findViewById(R.id.voice_name);
            play = view.findViewById(R.id.voice_play);
            view.setOnClickListener(v -> {
                // A full redraw also clears the highlight from the previously selected row.
                selectedPosition = getAdapterPosition();
                notifyDataSetChanged();
            });
            play.setOnClickListener(v -> togglePreview(getAdapterPosition()));
        }
    }
}
