/*
 * Lists audio or video media items in a RecyclerView with a title search and a selected or
 * unselected look for each row. The full list, songs, stays as given, while filteredSongs holds
 * what is shown. The Filter rebuilds filteredSongs from songs and rebinds every row. Each bind
 * fills title, artist, duration and artwork, then marks the row as selected when the caller's
 * selectedSongs list contains its item. Taps go to OnSongSelectListener. The adapter never changes
 * selectedSongs itself, so the marks only change after the caller edits that list and calls
 * refresh.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.videolist.MediaItem;
import brinomex.audiocutter.ringtonecutter.videolist.SimpleRecyclerAdapter;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class SelectableSongAdapter extends SimpleRecyclerAdapter<SelectableSongAdapter.SelectableSongViewHolder> implements Filterable {
    /**
     * Unfiltered source for every search; the Filter reads it but never modifies it.
     */
    public List<MediaItem> songs;
    /**
     * Rows on screen. It starts as the same list object as songs and is replaced whole by each
     * published filter result.
     */
    public List<MediaItem> filteredSongs;
    /**
     * Held by reference from the caller and only read here, via contains, to choose each row's
     * look.
     */
    public ArrayList<MediaItem> selectedSongs;
    /**
     * Compared with "AUDIO" on each bind. That value loads album art by mediaId; any other value
     * loads a video thumbnail by videoId.
     */
    private String mediaType;
    private OnSongSelectListener clickListener;

    public interface OnSongSelectListener {
        void onSongSelect(MediaItem item);
    }

    public class SelectableSongViewHolder extends RecyclerView.ViewHolder {
        TextView artistText;
        ImageView checkBox;
        TextView durationText;
        LinearLayout listItem;
        TextView titleText;
        ImageView albumArt;

        private SelectableSongViewHolder(View view) {
            super(view);
            this.artistText = (TextView) view.findViewById(R.id.song_artist);
            this.titleText = (TextView) view.findViewById(R.id.song_title);
            this.durationText = (TextView) view.findViewById(R.id.duration);
            this.checkBox = (ImageView) view.findViewById(R.id.checkbox);
            this.listItem = (LinearLayout) view.findViewById(R.id.ll_listitem);
            this.albumArt = (ImageView) view.findViewById(R.id.albumArt);
        }
    }

    AppCompatActivity activity;

    public SelectableSongAdapter(AppCompatActivity activity, ArrayList<MediaItem> items, ArrayList<MediaItem> selectedItems, String mediaType, OnSongSelectListener onSongSelectListener) {
        this.activity = activity;
        this.songs = items;
        this.selectedSongs = selectedItems;
        // Both fields point at the same list, so the full list is shown until a filter is applied.
        this.filteredSongs = items;
        this.mediaType = mediaType;
        this.clickListener = onSongSelectListener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query restores the whole list by returning the songs object
                // itself rather than a copy.
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.values = SelectableSongAdapter.this.songs;
                    filterResults.count = SelectableSongAdapter.this.songs.size();
                } else {
                    ArrayList matches = new ArrayList();
                    for (MediaItem item : SelectableSongAdapter.this.songs) {
                        // Case-insensitive substring match on the title only. For example, query
                        // "lo" matches "Hello" because "HELLO" contains "LO".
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
                // Runs after performFiltering. The cast holds because the matches branch builds an
                // ArrayList and the empty branch returns songs, which the constructor received as
                // an ArrayList.
                SelectableSongAdapter.this.filteredSongs = (ArrayList) filterResults.values;
                SelectableSongAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(final SelectableSongViewHolder selectableSongViewHolder, int i) {
        super.onBindViewHolder(selectableSongViewHolder, i);
        MediaItem mediaItem = this.filteredSongs.get(i);
        selectableSongViewHolder.titleText.setText(mediaItem.title);
        StringBuilder builder = new StringBuilder();
        builder.append(AppConfig.getInstance().getText(R.string.artist_name));
        builder.append("");
        // artistName is just the text of the artist_name string resource.
        final String artistName = builder.toString();
        // Items whose path contains this folder show artistName instead of their own artist tag.
        if (mediaItem.path.contains("/storage/emulated/0/CV_Editor/")) {
            selectableSongViewHolder.artistText.setText(artistName);
        } else {
            selectableSongViewHolder.artistText.setText(mediaItem.artist);
        }
        selectableSongViewHolder.titleText.setTextColor(this.activity.getResources().getColor(MediaUtils.getGradientTextColor(this.activity)));
        selectableSongViewHolder.artistText.setTextColor(this.activity.getResources().getColor(MediaUtils.getBackgroundColor(this.activity)));
        selectableSongViewHolder.durationText.setText(MediaUtils.formatDuration(mediaItem.duration));
        selectableSongViewHolder.durationText.setTextColor(this.activity.getResources().getColor(MediaUtils.getBackgroundColor(this.activity)));
        // For "AUDIO", the album art URI built from mediaId is loaded through the shared
        // ImageLoader with memory and disk caching, showing track_ic until it arrives.
        if (this.mediaType.equals("AUDIO")) {
            Uri albumArtUri = MediaUtils.getAlbumArtUri(mediaItem.mediaId);
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.showImageOnLoading(R.drawable.track_ic);
            optionsBuilder.cacheOnDisk(true);
            imageLoader.displayImage(albumArtUri.toString(), selectableSongViewHolder.albumArt, optionsBuilder.build());
        } else {
            ContentResolver contentResolver = this.activity.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The thumbnail is read on the binding thread for every bind.
            final Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mediaItem.videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
            // The loader only drives the callbacks; the shown image is the MediaStore thumbnail.
            ImageLoader.getInstance().displayImage("", selectableSongViewHolder.albumArt, new ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the generic video icon stays in place.
                    selectableSongViewHolder.albumArt.setImageDrawable(SelectableSongAdapter.this.activity.getResources().getDrawable(R.drawable.ic_video_track));
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Shows the thumbnail read at bind time and ignores the loader's own bitmap.
                    selectableSongViewHolder.albumArt.setImageBitmap(thumbnail);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    selectableSongViewHolder.albumArt.setImageDrawable(SelectableSongAdapter.this.activity.getResources().getDrawable(R.drawable.ic_video_track));
                }
            });
        }
        // Each bind sets a fresh listener, replacing the previous one, and the listener captures
        // position i from this bind.
        selectableSongViewHolder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size check keeps an empty filtered list from throwing. The item is looked up
                // in the current filteredSongs at tap time rather than captured at bind.
                if (SelectableSongAdapter.this.clickListener != null && SelectableSongAdapter.this.filteredSongs.size() > 0) {
                    SelectableSongAdapter.this.clickListener.onSongSelect(SelectableSongAdapter.this.filteredSongs.get(i));
                }
            }
        });
        // Selected rows get a grey600 background and a filled circle tinted with the gradient
        // sub-text color. The method then returns early so the unselected styling below is
        // skipped.
        if (this.selectedSongs.contains(this.filteredSongs.get(i))) {
            selectableSongViewHolder.listItem.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.grey600));
            selectableSongViewHolder.checkBox.setImageDrawable(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_checkbox_blank_circle, MediaUtils.getGradientSubTextColor(this.activity)));
            return;
        }
        // Unselected rows reset the background to transparent (0) and show an outlined circle, so
        // a rebound holder loses any earlier selected look.
        selectableSongViewHolder.listItem.setBackgroundColor(0);
        selectableSongViewHolder.checkBox.setImageDrawable(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_checkbox_blank_circle_outline, this.activity.getResources().getColor(MediaUtils.getGradientTextColor(this.activity))));
    }

    /**
     * Re-binds every row after the caller replaced selectedSongs or filteredSongs.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public SelectableSongViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SelectableSongViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_selectitem, null));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        List<MediaItem> list = this.filteredSongs;
        // A null filteredSongs counts as no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow an item when filtering moves it.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Every position is its own view type, so a holder is only reused for that same position.
        return i;
    }
}
