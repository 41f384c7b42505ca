/*
 * Counts down whole seconds on the main looper, writing the remaining time into a TextView and
 * reposting tickTask every second. start runs the first tick at once. resume redraws and waits one
 * second; pause cancels the pending tick. release cancels and drops the handler and view, so it
 * must be the last call. Subclasses get elapsed seconds through onTick and must handle onFinished.
 */
package cn.m4399.ad.advert.video;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.m4399.ad.R;
import cn.m4399.ad.support.AdContextHolder;

public abstract class CountdownTimer {
    TextView countdownView;
    Handler handler = new Handler(Looper.getMainLooper());
    int remainingSeconds;
    final int totalSeconds;

    final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Trace for millis=5000: the runs show 5,4,3,2,1 and call onTick(1) through onTick(5);
            // the next run finds 0 and calls onFinished. A negative count matches neither branch
            // and stops silently.
            if (remainingSeconds > 0) {
                refreshText();
                onTick(totalSeconds - --remainingSeconds);
                handler.postDelayed(this, 1000);
            } else if (remainingSeconds == 0) {
                onFinished();
            }
        }
    };

    public CountdownTimer(TextView countdownView, int millis) {
        this.countdownView = countdownView;
        // Integer division truncates, so 2500 ms gives 2 seconds. Anything under 1000 gives 0, and
        // the first tick goes straight to onFinished.
        this.totalSeconds = (millis / 1000);
        this.remainingSeconds = this.totalSeconds;
    }

    private void cancelTicks() {
        handler.removeCallbacks(tickTask);
        // Clearing all messages also drops the delayed hide posted by showFinished.
        handler.removeCallbacksAndMessages(null);
    }

    private void refreshText() {
        countdownView.setVisibility(View.VISIBLE);
        countdownView.setText(formatDuration(remainingSeconds));
    }

    public void release() {
        cancelTicks();
        // With handler null, any later start, pause, resume or showFinished would dereference
        // null.
        handler = null;
        countdownView = null;
    }

    public void pause() {
        cancelTicks();
    }

    public void start() {
        cancelTicks();

        handler.post(tickTask);
    }

    public void resume() {
        cancelTicks();

        refreshText();

        handler.postDelayed(tickTask, 1000);
    }

    public void showFinished() {
        // Zero makes isRunning false. A tick still pending will then call onFinished rather than
        // count.
        remainingSeconds = 0;
        countdownView.setText(formatDuration(remainingSeconds));

        // The view shows the zero value for one second before it is hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    public boolean isRunning() {
        return remainingSeconds > 0;
    }

    private String formatDuration(int seconds) {
        return AdContextHolder.getContext()
                .getString(R.string.m4399ad_fmt_video_duration, seconds);
    }

    protected abstract void onFinished();

    protected void onTick(int current) {
    }
}
