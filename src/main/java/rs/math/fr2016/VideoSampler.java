/*
 * Pulls frames from a video at fixed intervals through MediaMetadataRetriever. The constructor
 * picks a step of 100 ms for clips under 2 s and 200 ms otherwise. getNextFrame moves a
 * microsecond cursor forward until it passes the end, and finish releases the retriever.
 */
package rs.math.fr2016;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class VideoSampler {
    private Context mContext;
    private Uri mSource;
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private long currentTime, mDuration;
    private int currentFrame, mOffset;

    public VideoSampler(Context context, Uri source, int startTime) {
        mContext = context;
        mSource = source;
        currentTime = startTime;
        try {
            retriever.setDataSource(mContext, mSource);
            final String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mDuration = TextUtils.isEmpty(time) ? 0 : Integer.parseInt(time);
        } catch (RuntimeException ex) {
            // Releases the retriever before rethrowing when the source cannot be opened or the
            // duration is not a number.
            finish();
            throw ex;
        }
        final String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        if (!"yes".equalsIgnoreCase(hasVideo))
            mDuration = 0;
        if (mDuration < 2000)
            mOffset = 100;
        else
            mOffset = 200;
        // The duration metadata is in milliseconds, but getFrameAtTime takes microseconds, so it
        // is scaled here; startTime is also read as microseconds.
        mDuration *= 1000;
        if (currentTime <= 0)
            currentTime = 50;
        Log.i("FR:DEBUG", String.format("Video info: duration = %s, has video: %s", mDuration, hasVideo));
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public int getTimeOffset() {
        return mOffset;
    }

    public Bitmap getNextFrame() {
        if (currentTime > mDuration)
            return null;
        Log.d("FR", String.format("Sending frame at %d...", currentTime));
        // OPTION_NEXT_SYNC returns the sync frame at or after the cursor, so the frame can come
        // from later than currentTime.
        Bitmap bitmap = retriever.getFrameAtTime(currentTime, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        currentTime += mOffset * 1000;
        return bitmap;
    }

    public int getAvailableFrames() {
        // Example: a 10000 ms clip gives 10000000 microseconds, and with the cursor at 50 and a
        // 200 ms step, (10000000 - 50) / 1000 / 200 = 49.99975, which floors to 49.
        return (int) Math.floor((mDuration - currentTime) / 1000d / mOffset);
    }

    public void finish() {
        try {
            retriever.release();
        } catch (Throwable ex) {
            // The throwable from release is passed on unchanged through rethrowUnchecked rather
            // than wrapped.
            throw rethrowUnchecked(ex);
        }
    }

    // Rethrows any throwable (including checked ones) without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
