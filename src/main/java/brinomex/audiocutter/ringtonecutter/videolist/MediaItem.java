/*
 * Carries one media entry as final fields and orders entries by title. The no-argument form, with
 * -1 ids and duration and empty strings, stands for an entry that was not found.
 */
package brinomex.audiocutter.ringtonecutter.videolist;

import java.io.Serializable;

public class MediaItem implements Comparable<MediaItem>,Serializable {

    public final long videoId;
    public final long mediaId;
    public final String title;
    public final String artist;
    public final int duration;
    public final String path;

    public MediaItem()
    {
        videoId= -1;
        mediaId= -1;
        title="";
        artist="";
        duration= -1;
        path="";
    }

    /**
     * mediaId is set from totalMediaId, not from the mediaId argument. albumArtistName and
     * trackNumber are accepted but not stored.
     */
    public MediaItem(long videoId,long totalMediaId,long mediaId, String title,
                     String artist, String albumArtistName, int duration,
                     int trackNumber, String paths) {
        this.videoId = videoId;
        this.mediaId = totalMediaId;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.path = paths;
    }

    @Override
    public int compareTo(MediaItem item) {
        // Case-sensitive order by String.compareTo.
        return this.title.compareTo(item.title);
    }
}
