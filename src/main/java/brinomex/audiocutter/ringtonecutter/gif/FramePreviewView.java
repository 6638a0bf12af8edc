/*
 * Draws a horizontal strip of square video thumbnails as a timeline preview. When the view's width
 * changes, or drawing is switched on after a width is known, extractFrames hands a task to
 * TaskRunner. That task opens the video set by setVideo with MediaMetadataRetriever, takes one
 * frame per frame-height slice of the width, and scales each frame to a 300-pixel square. The
 * resulting map from index to bitmap is posted back through DelayedRunner into the frames field,
 * and invalidate then makes onDraw paint the frames left to right. setVideo has to be called
 * before an extraction starts, because the task reads videoUri when it runs.
 */
package brinomex.audiocutter.ringtonecutter.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;

import java.io.IOException;

public class FramePreviewView extends View {
    private int frameHeight;
    private Uri videoUri;
    /**
     * Thumbnails keyed by their position along the strip. Stays null until the first extraction
     * publishes, and each later extraction replaces it as a whole.
     */
    private LongSparseArray<Bitmap> frames = null;
    /**
     * Last width passed to extractFrames. The -1 start value means no layout has happened yet, so
     * setShouldDraw cannot start an extraction.
     */
    int width = -1;
    boolean shouldDraw = false;

    public FramePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    private void extractFrames(int width) {
        this.width = width;
        TaskRunner.execute(new TaskRunner.Task("", 0L, "") {
            @Override
            public void execute() {
                LongSparseArray<Bitmap> frameList = new LongSparseArray<>();
                MediaMetadataRetriever media = null;
                try {
                    media = new MediaMetadataRetriever();
                    long videoLengthInMs = 0;
                    try {
                        media.setDataSource(getContext(), videoUri);
                    } catch (Exception e) {
                        // Unreadable source: release the retriever and publish nothing
                        return;
                    }
                    try {
                        // The duration metadata is in milliseconds, and multiplying by 1000 gives
                        // microseconds, the unit getFrameAtTime takes. If the metadata is missing
                        // or not a number, parseInt throws, the length stays 0 and every frame is
                        // requested at time 0.
                        videoLengthInMs = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // One square thumbnail per frameHeight pixels of width, rounded up so the
                    // strip covers the whole view. For example, a width of 1080 gives ceil(3.6) =
                    // 4 thumbnails of 300x300. A 10000 ms clip gives an interval of 2,500,000 µs,
                    // so frames are taken at 0, 2.5, 5 and 7.5 s.
                    int numThumbs = (int) Math.ceil(((float) width) / frameHeight);
                    int frameWidth = frameHeight;
                    int frameHeight = FramePreviewView.this.frameHeight;
                    long interval = videoLengthInMs / numThumbs;

                    for (int i = 0; i < numThumbs; ++i) {
                        // OPTION_CLOSEST_SYNC returns the nearest sync frame, which can sit away
                        // from the requested time. If it returns null, createScaledBitmap throws
                        // and the catch below handles it.
                        Bitmap thumbnail = media.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        try {
                            thumbnail = Bitmap.createScaledBitmap(thumbnail, frameWidth, frameHeight, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (errorListener != null) {
                                errorListener.onFrameError();
                            }
                            // Stops at the first frame that fails and keeps the frames already
                            // collected, so a partial strip is still published.
                            break;
                        }

                        frameList.put(i, thumbnail);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Other failures go to the default uncaught handler, but execution continues:
                    // the retriever is released and whatever frames were collected are still
                    // published.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                } finally {
                    if (media != null) {
                        try {
                            media.release();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }

                }

                // Publishes even an empty map, so any earlier frames are replaced by the result of
                // this run.
                FramePreviewView.this.publishFrames(frameList);
                FramePreviewView.this.shouldDraw = false;
            }
        });
    }

    private void initDefaults() {
        this.frameHeight = 300;
    }

    private void publishFrames(LongSparseArray<Bitmap> extracted) {
        DelayedRunner.post("", new Runnable() {
            @Override
            public void run() {
                // Swaps in the new map inside the posted runnable. onDraw reads this field, so the
                // swap must happen there and not on the worker.
                FramePreviewView.this.frames = extracted;
                if (shouldDraw) {
                    // Draws onto the canvas saved by the last onDraw. invalidate still schedules a
                    // normal redraw afterwards.
                    FramePreviewView.this.draw(canvas);
                }
                FramePreviewView.this.invalidate();
            }
        }, 0L);
    }

    public void setShouldDraw(boolean shouldDraw) {
        this.shouldDraw = shouldDraw;
        // A width is known only after onSizeChanged has run. Before that, the first layout starts
        // the extraction instead.
        if (width > 0) {
            extractFrames(width);
        }
    }

    Canvas canvas;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        if (frames != null) {
            canvas.save();
            int x = 0;

            // get(i) uses the same index keys as put, so frames are drawn in time order, each
            // placed just right of the previous one at y 0. Indexes left out after an early break
            // return null and are skipped.
            for (int i = 0; i < frames.size(); ++i) {
                Bitmap frame = frames.get(i);
                if (frame != null) {
                    canvas.drawBitmap(frame, (float) x, 0.0F, null);
                    x += frame.getWidth();
                }
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getPaddingRight() + this.getSuggestedMinimumWidth();
        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);
        // Height asks for the padding plus frameHeight (300 px), so one row of square thumbnails
        // fits. Width asks only for the padding plus the suggested minimum and relies on the
        // parent's spec.
        int desiredHeight = getPaddingBottom() + getPaddingTop() + this.frameHeight;
        int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 1);
        Log.d("logFrameView", " getHeight:::  " + getHeight() + "  ::: " + height);
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Extraction depends on width alone, so a change in height only does not start a new one.
        if (w != oldw) {
            this.extractFrames(w);
        }

    }

    public void setFramePreviewErrorListener(FramePreviewErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setVideo(Uri videoUri) {
        this.videoUri = videoUri;
        // Empties the current strip in place. The next extraction is what loads frames for the new
        // video.
        if (this.frames != null) {
            this.frames.clear();
        }

    }

    FramePreviewErrorListener errorListener;

    public interface FramePreviewErrorListener {
        void onFrameError();
    }
}
