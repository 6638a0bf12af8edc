/*
 * Lists audio or video media items in a RecyclerView with a title search and reports row taps to
 * OnSongClickListener. songs keeps the full list and filteredSongs keeps the shown one. The Filter
 * rebuilds filteredSongs from songs and rebinds all rows. Each bind fills the title, artist and
 * artwork. For "AUDIO" the album art comes through ImageLoader; for any other media type the
 * MediaStore micro thumbnail of videoId is shown.
 */
package brinomex.audiocutter.ringtonecutter.adapter;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.videolist.MediaItem;
import brinomex.audiocutter.ringtonecutter.videolist.SimpleRecyclerAdapter;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class SongAdapter extends SimpleRecyclerAdapter<SongAdapter.SongViewHolder> implements Filterable {
    public List<MediaItem> songs;
    /**
     * Starts as the same object as songs and is replaced whole by each filter result. Positions in
     * binds and clicks index this list.
     */
    public List<MediaItem> filteredSongs;
    private String mediaType;
    private OnSongClickListener clickListener;

    public interface OnSongClickListener {
        void onSongClick(MediaItem item);
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {

        ImageView albumArt;
        LinearLayout listItem;
        TextView titleText;
        TextView artistText;

        public SongViewHolder(View view) {
            super(view);
            this.artistText = (TextView) view.findViewById(R.id.song_artist);
            this.titleText = (TextView) view.findViewById(R.id.song_title);
            // The duration and checkbox views are looked up but not stored, so this adapter never
            // fills them.
            TextView textView = (TextView) view.findViewById(R.id.duration);
            ImageView imageView = (ImageView) view.findViewById(R.id.checkbox);
            this.listItem = (LinearLayout) view.findViewById(R.id.ll_listitem);
            this.albumArt = (ImageView) view.findViewById(R.id.albumArt);
        }
    }

    AppCompatActivity activity;

    public SongAdapter(AppCompatActivity activity, ArrayList<MediaItem> items, String mediaType, OnSongClickListener onSongClickListener) {
        this.activity = activity;
        this.songs = items;
        this.filteredSongs = items;
        this.mediaType = mediaType;
        this.clickListener = onSongClickListener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query shows everything again by returning songs itself.
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.values = SongAdapter.this.songs;
                    filterResults.count = SongAdapter.this.songs.size();
                } else {
                    ArrayList matches = new ArrayList();
                    for (MediaItem item : SongAdapter.this.songs) {
                        // Matching ignores case by upper-casing both sides. For example, the query
                        // "rock" matches "Soft Rock".
                        if (item.title.toUpperCase().contains(charSequence.toString().toUpperCase())) {
                            matches.add(item);
                        }
                    }
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swapping the list and calling notifyDataSetChanged makes every row rebind
                // against the new positions.
                SongAdapter.this.filteredSongs = (ArrayList) filterResults.values;
                SongAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(SongViewHolder songViewHolder, final int i) {
        super.onBindViewHolder(songViewHolder, i);
        MediaItem mediaItem = this.filteredSongs.get(i);
        songViewHolder.titleText.setText(mediaItem.title);
        StringBuilder builder = new StringBuilder();
        builder.append(AppConfig.getInstance().getText(R.string.artist_name));
        builder.append("");
        final String artistName = builder.toString();
        // Items under this folder get the artist_name resource text instead of their artist tag.
        if (mediaItem.path.contains("/storage/emulated/0/CV_Editor/")) {
            songViewHolder.artistText.setText(artistName);
        } else {
            songViewHolder.artistText.setText(mediaItem.artist);
        }
        if (this.mediaType.equals("AUDIO")) {
            // The URI is built from mediaId and loaded with memory and disk caching; track_ic
            // shows until it arrives.
            final Uri albumArtUri = MediaUtils.getAlbumArtUri(mediaItem.mediaId);
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.showImageOnLoading(R.drawable.track_ic);
            optionsBuilder.cacheOnDisk(true);
            imageLoader.displayImage(albumArtUri.toString(), songViewHolder.albumArt, optionsBuilder.build());
        } else {
            ContentResolver contentResolver = this.activity.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The MediaStore thumbnail is read on the binding thread for every bind.
            final Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mediaItem.videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
            // Captured so the loader callbacks can reach this row's image view.
            final SongViewHolder targetHolder = songViewHolder;
            // The loader only drives the callbacks; the shown image is the MediaStore thumbnail.
            ImageLoader.getInstance().displayImage("", songViewHolder.albumArt, new ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    targetHolder.albumArt.setImageDrawable(SongAdapter.this.activity.getResources().getDrawable(R.drawable.ic_video_track));
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Shows the thumbnail read at bind time and ignores the loader's own bitmap.
                    targetHolder.albumArt.setImageBitmap(thumbnail);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The generic video icon shows while the empty-URI load runs and stays if it
                    // fails.
                    targetHolder.albumArt.setImageDrawable(SongAdapter.this.activity.getResources().getDrawable(R.drawable.ic_video_track));
                }
            });
        }
        songViewHolder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the item in filteredSongs at tap time using the bound position. The
                // size check avoids indexing an empty list.
                if (SongAdapter.this.clickListener != null && SongAdapter.this.filteredSongs.size() > 0) {
                    SongAdapter.this.clickListener.onSongClick(SongAdapter.this.filteredSongs.get(i));
                }
            }
        });
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SongViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_selectitem, null));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        List<MediaItem> list = this.filteredSongs;
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, so they change when the filter reorders rows.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // A distinct view type per position means holders are recycled only for the same position.
        return i;
    }
}
