package brinomex.audiocutter.ringtonecutter.videotrim.interfaces;

/**
 * Told by VideoTrimmer how a save went: onTrimReady when the trimmed file is written,
 * onTrimCancelled when the user stops it, showMessage with a text for the user.
 */
public interface OnTrimVideoListener {
    void onTrimReady();

    void onTrimCancelled();

    void showMessage(String message);
}
