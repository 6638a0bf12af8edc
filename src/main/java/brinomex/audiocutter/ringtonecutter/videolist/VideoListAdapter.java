/*
 * Shows a list of media entries in a RecyclerView, with a title filter, thumbnails and a close
 * button for entries that are still in progress. The filter builds a new list from the full list
 * and swaps it in as the displayed list. Binding, item count and row clicks all read the displayed
 * list. Rows with zero duration count as in progress: if the row's file already has bytes, the row
 * gets a visible progress bar that the adapter keeps so setProgress can drive it from outside.
 * Audio rows load album art through the image loader, and other rows use a media store video
 * thumbnail.
 */
package brinomex.audiocutter.ringtonecutter.videolist;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class VideoListAdapter extends SimpleRecyclerAdapter<VideoListAdapter.ViewHolder> implements Filterable {

    /**
     * Full list given to the constructor; filtering reads it and never changes it.
     */
    private List<MediaItem> items;
    /**
     * List the rows show. It starts as the same object as items and is replaced by each filter
     * result.
     */
    private List<MediaItem> filteredItems;
    private MainActivity activity;
    private OnItemClickListener itemClickListener;
    private OnMenuClickListener menuListener;
    /**
     * Progress bar of the most recently bound in-progress row with a non-empty file; null until
     * such a row is bound.
     */
    private ProgressBar progressBar;
    /**
     * Only the exact string "AUDIO" selects the album art path and the audio delete dialog; any
     * other value is handled as video.
     */
    private  String mediaType;
    public interface OnMenuClickListener {
        void onMenuClick(View v, MediaItem item);
    }

    public interface OnItemClickListener {
        void onItemClick(MediaItem item);
    }

    public VideoListAdapter(MainActivity ctx, List<MediaItem> audioList, OnMenuClickListener listener,
                            OnItemClickListener onItemClickListener, String mediaType) {
        items = audioList;
        activity = ctx;
        menuListener = listener;
        itemClickListener = onItemClickListener;
        filteredItems= audioList;
        this.mediaType=mediaType;

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                if (charSequence == null || charSequence.length() == 0) {
                    results.values = items;
                    results.count = items.size();
                } else {
                    ArrayList<MediaItem> filterList = new ArrayList<>();
                    // Searches all items, so a shorter query widens the result again.
                    for (MediaItem filteredItem : items) {
                        // Entries with zero duration are left out of any non-empty search, so
                        // in-progress rows disappear while a query is active.
                        if (filteredItem.duration != 0)
                            if (filteredItem.title
                                    .toUpperCase()
                                    .contains(charSequence.toString().toUpperCase())) {
                                filterList.add(filteredItem);
                            }
                    }
                    results.values = filterList;
                    results.count = filterList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter calls this on the main thread. Replacing the list and notifying redraws
                // every row, since no per-item change is computed.
                filteredItems = (ArrayList<MediaItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Indexes items, the unfiltered list, not the displayed one.
     */
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Updates the progress bar of the last bound row with zero duration and a non-empty file;
     * before any such bind there is no bar to update.
     */
    public void setProgress(int percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    /**
     * Sets the row's text, colours and image for the displayed item at position, then switches the
     * row to in-progress mode when the duration is zero.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final MediaItem item = filteredItems.get(position);
        String artistName = AppConfig.getInstance().getText(R.string.artist_name) + "";
        holder.titleView.setText(item.title);
        // Files under this editor folder show the app's artist name text instead of the stored
        // artist.
        if (item.path.contains("/storage/emulated/0/CV_Editor/")) {
            holder.artistView.setText(artistName);

        } else
            holder.artistView.setText(item.artist);

        holder.titleView.setTextColor(activity.getResources()
                .getColor(MediaUtils.getGradientTextColor(activity)));
        holder.artistView.setTextColor(activity.getResources().
                getColor(MediaUtils.getBackgroundColor(activity)));
        holder.closeView.setImageDrawable(IconUtils.createIconButton
                (CommunityMaterial.Icon.cmd_close, activity.getResources().
                        getColor(MediaUtils.getGradientTextColor(activity))));
        holder.closeView.setVisibility(View.GONE);
        if (mediaType.equals("AUDIO"))
        {
            Uri albumArtUri = MediaUtils.getAlbumArtUri(item.mediaId);
            ImageLoader.getInstance()
                    .displayImage(albumArtUri.toString(), holder.albumArtView,
                            new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .showImageOnLoading(R.drawable.track_ic)
                                    .cacheOnDisk(true).build());
        }
        else {
            ContentResolver crThumb = activity.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The thumbnail is fetched synchronously during binding. It is applied only when the
            // image loader reports completion; the start and failure callbacks show the video
            // placeholder instead.
            final Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, item.videoId,
                    MediaStore.Video.Thumbnails.MICRO_KIND, options);
            ImageLoader.getInstance()
                    .displayImage("", holder.albumArtView,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    holder.albumArtView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_video_track));
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    holder.albumArtView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_video_track));
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                    holder.albumArtView.setImageBitmap(curThumb);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
        }
        holder.menuView.setImageDrawable(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_dots_vertical, activity.getResources().getColor(MediaUtils.getGradientTextColor(activity))));

        // An empty file shows the waiting text in place of the artist. A file with bytes shows the
        // progress bar and hands that bar to setProgress.
        if (item.duration == 0) {
            if (new File(item.path).length() ==0) {
                    holder.artistView.setText(activity.getResources().getString(R.string.waiting));
                holder.albumArtView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_video_track));

            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                // Each such bind replaces the bar that setProgress updates, so only the last bound
                // row receives progress.
                this.progressBar = holder.progressBar;
                holder.albumArtView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_video_track));
                holder.artistView .setVisibility(View.GONE);
            }
            // In-progress rows swap the menu for the close button, which the earlier step hid for
            // every row.
            holder.menuView.setVisibility(View.GONE);
            holder.closeView.setVisibility(View.VISIBLE);
        }

        holder.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured at bind time and goes through getItem. The chosen
                // videoId is wrapped in a one-element array for the delete dialog.
                long[] audioIds = {getItem(position).videoId};
                if (mediaType.equals("AUDIO"))
                    MediaUtils.showDeleteDialog(activity, getItem(position), audioIds, VideoListAdapter.this,"AUDIO");
                else
                    MediaUtils.showDeleteDialog(activity, getItem(position), audioIds, VideoListAdapter.this,"VIDEO");
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, null);
        return new ViewHolder(itemLayoutView, menuListener);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

     }
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when filtering changes which item sits at a
        // position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position,
        // and visibility set for an in-progress row is not carried to another position.
        return position;
    }

    /**
     * Finds the row views once. Row clicks go to the item listener and menu clicks to the menu
     * listener, each with the displayed item at the holder's current adapter position rather than
     * the bind-time one.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        protected TextView titleView;
        protected TextView artistView;
        protected ImageView menuView;
        protected ImageView closeView;
        protected ImageView albumArtView;
        public  ProgressBar progressBar;
        private OnMenuClickListener menuListener;


        public ViewHolder(View itemView, OnMenuClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.song_title);
            artistView = (TextView) itemView.findViewById(R.id.song_artist);
            albumArtView = (ImageView) itemView.findViewById(R.id.albumArt);
            menuView = (ImageView) itemView.findViewById(R.id.popup_menu);
            closeView = (ImageView)itemView.findViewById(R.id.close);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);

            menuListener = listener;
            menuView.setOnClickListener(this);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null item listener makes row clicks do nothing.
                    if(itemClickListener != null) {
                        itemClickListener.onItemClick(filteredItems.get(getAdapterPosition()));
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Unlike the row click, this has no null check, so the menu listener must be given.
            menuListener.onMenuClick(v, filteredItems.get(getAdapterPosition()));
        }
    }
}
