package brinomex.audiocutter.ringtonecutter.lib.libffmpeg.exceptions;

/**
 * The message is passed unchanged to Exception and returned by getMessage.
 */
public class FFmpegNotSupportedException extends Exception {
    /**
     * Thrown when a feature is not supported by FFmpeg
     */
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
