// Stand-in for the video ad service through which the game shows rewarded videos, which is not
// available here. A video is always ready. Asked to show one, it plays no video: once a video's
// length (VIDEO_MILLIS) has passed it reports it watched, on the app's main thread, as an ad
// service calls back. Nothing leaves the process.
package videoads;

import android.os.Handler;
import android.os.Looper;

public class VideoAds {
    // the length of the video it does not play
    public static final long VIDEO_MILLIS = 6000;

    private static int shown;
    private static int watched;

    private VideoAds() {
    }

    public static synchronized boolean isReady() {
        return true;
    }

    // shows a video; onWatched runs when it has been watched to the end
    public static synchronized boolean show(final Runnable onWatched) {
        shown++;
        final Handler main = new Handler(Looper.getMainLooper());
        Thread video = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(VIDEO_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                main.post(new Runnable() {
                    public void run() {
                        synchronized (VideoAds.class) {
                            watched++;
                        }
                        onWatched.run();
                    }
                });
            }
        });
        video.setDaemon(true);
        video.start();
        return true;
    }

    // ---- what it holds ----

    public static synchronized int getShownCount() {
        return shown;
    }

    public static synchronized int getWatchedCount() {
        return watched;
    }
}
