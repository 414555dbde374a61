/*
 * Binds a Playlist to RecyclerView rows, showing each track's title and description and putting
 * the current track's title in bold. Row clicks and context-menu requests are passed to the two
 * listeners with the row's adapter position. setPlaylist swaps the playlist and redraws every row,
 * and a null playlist shows no rows.
 */
package turtle.disco.onlinemusic.in;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, the current one in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    /**
     * Public, but assigning it directly does not call notifyDataSetChanged; setPlaylist also
     * refreshes the rows.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is below getItemCount, which comes from playlist.size, so getItem returns a
        // track here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Both styles are set explicitly because a recycled view would otherwise keep the bold
        // from an earlier bind.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            // also makes the row long-clickable, so a long press opens its context menu
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION for a row being removed or after notifyDataSetChanged
            // before the next layout; such clicks are dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Unlike onClick, this passes the position unchecked, so the listener can receive
            // RecyclerView.NO_POSITION.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
