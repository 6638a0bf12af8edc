/*
 * Checked exception with no message, for a command that is already running.
 */
package brinomex.audiocutter.ringtonecutter.lib.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException() {
        super();
    }
}
