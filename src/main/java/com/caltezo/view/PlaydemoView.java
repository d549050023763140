/*
 * Draws a whole recording as a chart and keeps the play position under a fixed cursor line in the
 * middle of the plot area. Callers set the data with setDatas, attach the player with setMediaPlay
 * and push the play position with setTime. A drag takes over the shared time field: ACTION_DOWN
 * sets dragging, so setTime is ignored. Each move recomputes time from the finger offset, redraws
 * and notifies the listener. Release seeks the player once and reports the final time.
 */
package com.caltezo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Playback chart of a whole recording (one point per 500 ms): the play position stands under a cursor in
 * the middle. Dragging scrolls the curve, reports the time under the cursor and seeks the player there.
 */
public class PlaydemoView extends View {

    public interface notifyScrolledListener {
        void notifyScrolled(int time);
    }

    /**
     * Supplies the grid, the curve drawing and the step, left and density values that the
     * scrolling arithmetic below depends on.
     */
    private final MonitorView.Chart chart;
    private final Paint cursor = new Paint();
    private notifyScrolledListener listener;
    private Listener.TimeData[] datas;
    private MediaPlayer player;
    private int time = 0;
    /**
     * Time and finger x at ACTION_DOWN; each move is measured from these, not from the previous
     * move, so rounding errors do not add up.
     */
    private int downTime;
    private float downX;
    private boolean dragging = false;

    public PlaydemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chart = new MonitorView.Chart(context);
        cursor.setColor(0xFF333333);
        cursor.setStrokeWidth(chart.density);
    }

    public void setNotifycrolledListener(notifyScrolledListener listener) {
        this.listener = listener;
    }

    public void setDatas(Listener.TimeData[] datas) {
        this.datas = datas;
        invalidate();
    }

    public void setMediaPlay(MediaPlayer player) {
        this.player = player;
    }

    /** Play position in ms; ignored while the user drags. */
    public void setTime(int time) {
        if (!dragging) {
            this.time = time;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without data the gesture is not consumed, so the later events of that gesture do not
        // come here.
        if (datas == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                downX = event.getX();
                downTime = time;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each chart.step pixels of drag is one 500 ms point, and dragging right moves to
                // earlier times. For example, with step 10 and downTime 6000, a 30 px drag to the
                // right gives 6000 - 1500 = 4500. The result is clamped to 0..datas.length*500.
                time = Math.max(0, Math.min(datas.length * 500, downTime - (int) ((event.getX() - downX) / chart.step * 500)));
                invalidate();
                if (listener != null) listener.notifyScrolled(time);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The player seeks only on release, not on every move.
                if (player != null) player.seekTo(time);
                if (listener != null) listener.notifyScrolled(time);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.grid(canvas, getWidth(), getHeight());
        // The cursor sits halfway between the chart's left edge and the view's right edge.
        float cx = (chart.left + getWidth()) / 2;
        if (datas != null) {
            // x0 is the x of point 0, placed so that the point for the current time lands on cx.
            float x0 = cx - time / 500f * chart.step;
            // from is the first point at or right of chart.left, and to is the exclusive end just
            // past the right edge. For example, with width 1000, left 100, step 10 and time 5000:
            // cx is 550 and x0 is 450, so from is 0 and to is min(length, 56).
            int from = Math.max(0, (int) Math.ceil((chart.left - x0) / chart.step));
            int to = Math.min(datas.length, (int) ((getWidth() - x0) / chart.step) + 1);
            chart.curves(canvas, datas, from, to, x0, true);
        }
        canvas.drawLine(cx, 0, cx, getHeight(), cursor);
    }
}
