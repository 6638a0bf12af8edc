package brinomex.audiocutter.ringtonecutter.processing.ffmpeg;

/**
 * Told about one ffmpeg run: onStart, onProgress for each line ffmpeg prints, onSuccess or
 * onFailure with its output by exit status, then onFinish.
 */
public interface FFmpegCallback {
    void onStart();

    void onProgress(String message);

    void onFailure(String message);

    void onSuccess(String message);

    void onFinish();
}
