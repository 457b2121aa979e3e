/*
 * Adapts a list of songs to rows of the song list, each showing the song's image and a name cut
 * from its title. The list given to setSongs is what getItemCount and binding read, and the index
 * from setPlayingPosition picks the one row drawn with the playing color. A tap on a row hands its
 * position and path to the hosting screen, which must be the MainActivity for the cast in the
 * click listener to hold.
 */
package playback;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.horsesounds.audiobunny.R;
import com.ixletro.MainActivity;

import model.SongItem;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The song list: one row per song with its image and name. The playing row is marked, and a tap
 * on a row opens the player for that song.
 */
public class PlaybackController extends RecyclerView.Adapter<PlaybackController.SongHolder> {
    private final Context context;
    private final Activity activity;
    private List<SongItem> songs = new ArrayList<>();
    /** -1 marks no row. */
    private int playingPosition = -1;

    public PlaybackController(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void setSongs(List<SongItem> songs) {
        // The list is kept as given, not copied, and every row is rebound so the count and the
        // click positions match it.
        this.songs = songs;
        notifyDataSetChanged();
    }

    public void setPlayingPosition(int position) {
        // Only stores the index; a row shows or loses the mark the next time it is bound.
        playingPosition = position;
    }

    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(context).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, int position) {
        SongItem song = songs.get(position);
        holder.image.setImageResource(song.getImageRes());
        holder.name.setText(Logger.toDisplayName(song.getTitle()));
        // Resource 0 clears the background, which matters because holders are reused and may still
        // carry the playing color from another row.
        holder.itemView.setBackgroundResource(position == playingPosition ? R.color.playing_row : 0);
        // The listener is replaced on each bind, so a reused row never starts the song it showed
        // before.
        holder.itemView.setOnClickListener(v -> ((MainActivity) activity).startPlayback(position, song.getPath()));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        SongHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_song_image);
            name = itemView.findViewById(R.id.tv_song_name);
        }
    }
}
