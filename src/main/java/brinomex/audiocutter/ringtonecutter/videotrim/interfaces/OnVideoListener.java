package brinomex.audiocutter.ringtonecutter.videotrim.interfaces;

import android.net.Uri;

/**
 * Told by VideoTrimmer which video it now shows.
 */
public interface OnVideoListener {
    void onVideoUriSet(Uri uri);
}
