/*
 * Draws a live monitoring trace while a timer thread adds points. Points arrive through addBeat,
 * and movement or reset marks through addAutoBeat, addSelfBeat and addTocoReset. Each of these
 * changes the shared state under the marks lock and then calls postInvalidate, which works from
 * any thread. onDraw takes the same lock, works out how many points fit to the right of the axis,
 * and passes the visible slice to Chart. Chart draws the grid, the two curves and the marks.
 */
package com.caltezo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Live trend chart of a monitoring session: fetal heart rate above, toco below, one point per 500 ms,
 * scrolling so that the newest point is at the right edge. Points come from a timer thread.
 */
public class MonitorView extends View {
    /**
     * Mark kinds stored in marks and passed to Chart.mark. Any other value draws as RESET.
     */
    static final int AUTO = 0, SELF = 1, RESET = 2;

    /**
     * Replaced by setDataList with the caller's own list object, and addBeat appends to whichever
     * object is current.
     */
    private LinkedList<Listener.TimeData> list = new LinkedList<>();
    /** {point index, kind}; also the lock for list. */
    private final List<int[]> marks = new ArrayList<>();
    private final Chart chart;

    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chart = new Chart(context);
    }

    public void setDataList(LinkedList<Listener.TimeData> list) {
        synchronized (marks) {
            this.list = list;
        }
        postInvalidate();
    }

    public void addBeat(Listener.TimeData data) {
        synchronized (marks) {
            list.add(data);
        }
        postInvalidate();
    }

    /** Fetal movement found by the device, at the current point. */
    public void addAutoBeat() {
        mark(AUTO);
    }

    /** Fetal movement marked by the user. */
    public void addSelfBeat() {
        mark(SELF);
    }

    public void addTocoReset() {
        mark(RESET);
    }

    public void clear() {
        synchronized (marks) {
            list.clear();
            marks.clear();
        }
        postInvalidate();
    }

    /**
     * Records the index the next point will take. With 10 points, the mark gets index 10 and is
     * drawn where the 11th point lands.
     */
    private void mark(int kind) {
        synchronized (marks) {
            marks.add(new int[]{list.size(), kind});
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Comes first because grid also sets left and the panel bounds that the y mappings and
        // curves use.
        chart.grid(canvas, getWidth(), getHeight());
        synchronized (marks) {
            // The array copy gives constant-time index access, which a LinkedList lacks.
            Listener.TimeData[] points = list.toArray(new Listener.TimeData[0]);
            // Worked example at density 2 and width 400: left is 52 and step is 3, so 116 points
            // fit. With 300 points, first is 184; with 50 points, first is 0.
            int first = Math.max(0, points.length - (int) ((getWidth() - chart.left) / chart.step));
            // Shifts the origin so that point first lands exactly on left. For first 184: x0 = 52
            // - 552 = -500.
            float x0 = chart.left - first * chart.step;
            chart.curves(canvas, points, first, points.length, x0, false);
            for (int[] m : marks) {
                // Marks older than first would fall left of the axis and are skipped. A mark at
                // points.length sits one step right of the newest point.
                if (m[0] >= first) {
                    chart.mark(canvas, x0 + m[0] * chart.step, m[1]);
                }
            }
        }
    }

    /** Grid, curves and marks, shared with PlaydemoView: FHR 50-210 bpm above, toco 0-100 below. */
    static class Chart {
        /**
         * step is 1.5 dp per point, so one minute (120 points) spans 180 dp.
         */
        final float density, step;
        /**
         * Recomputed by grid on each draw and zero before the first one.
         */
        float left, fhrTop, fhrBottom, tocoTop, tocoBottom;
        private final Paint grid = new Paint(), text = new Paint(Paint.ANTI_ALIAS_FLAG),
                line = new Paint(Paint.ANTI_ALIAS_FLAG), markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Chart(Context context) {
            density = context.getResources().getDisplayMetrics().density;
            step = 1.5f * density;
            text.setTextSize(10 * density);
            text.setColor(0xFF888888);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(1.5f * density);
            markPaint.setStrokeWidth(2 * density);
        }

        void grid(Canvas c, int w, int h) {
            left = 26 * density;
            fhrTop = 8 * density;
            // The FHR panel takes the top 62% of the height, and toco fills the rest below a 16 dp
            // gap.
            fhrBottom = h * 0.62f;
            tocoTop = fhrBottom + 16 * density;
            tocoBottom = h - 8 * density;
            grid.setColor(0x2200C853);
            c.drawRect(left, yFhr(160), w, yFhr(110), grid);
            for (int v = 50; v <= 210; v += 10) {
                // Lines every 10 bpm, with labels only on multiples of 30: 60, 90, up to 210.
                hLine(c, w, yFhr(v), v, v % 30 == 0);
            }
            for (int v = 0; v <= 100; v += 10) {
                // Labels go on 0, 20, 40, 60, 80 and 100.
                hLine(c, w, yToco(v), v, v % 20 == 0);
            }
        }

        private void hLine(Canvas c, int w, float y, int value, boolean major) {
            grid.setColor(major ? 0xFFBDBDBD : 0xFFEEEEEE);
            c.drawLine(left, y, w, y, grid);
            if (major) {
                c.drawText(String.valueOf(value), 2 * density, y + 4 * density, text);
            }
        }

        float yFhr(int bpm) {
            // Linear map from 50 bpm at fhrBottom to 210 at fhrTop, so 130 lands midway. The value
            // is not clamped; curves passes only values in 50..210.
            return fhrBottom - (bpm - 50) * (fhrBottom - fhrTop) / 160f;
        }

        float yToco(int toco) {
            // Clamped to 0..100, so a reading of 120 draws at tocoTop.
            return tocoBottom - Math.max(0, Math.min(100, toco)) * (tocoBottom - tocoTop) / 100f;
        }

        /** Points from..to-1, point i at x0 + i * step; a minute line every 120 points. */
        void curves(Canvas c, Listener.TimeData[] points, int from, int to, float x0, boolean marksFromData) {
            Path fhr = new Path(), toco = new Path();
            // Tracks whether the previous point was in range. A reading outside 50..210, such as
            // 0, lifts the pen, and the FHR curve shows a gap.
            boolean pen = false;
            for (int i = from; i < to; i++) {
                float x = x0 + i * step;
                Listener.TimeData p = points[i];
                // Uses the absolute index, so labels count minutes from the session start even
                // while scrolled: point 240 is labelled 2'.
                if (i % 120 == 0) {
                    grid.setColor(0xFFBDBDBD);
                    c.drawLine(x, fhrTop, x, tocoBottom, grid);
                    c.drawText(i / 120 + "'", x + 2 * density, fhrBottom + 12 * density, text);
                }
                if (p.heartRate >= 50 && p.heartRate <= 210) {
                    if (pen) {
                        fhr.lineTo(x, yFhr(p.heartRate));
                    } else {
                        fhr.moveTo(x, yFhr(p.heartRate));
                    }
                    pen = true;
                } else {
                    pen = false;
                }
                // The toco curve never breaks; it starts at the first visible point.
                if (i == from) {
                    toco.moveTo(x, yToco(p.tocoWave));
                } else {
                    toco.lineTo(x, yToco(p.tocoWave));
                }
                // MonitorView passes false and draws from its marks list instead. With true, marks
                // come from each point's own flags.
                if (marksFromData) {
                    if (p.beatBd == 1) mark(c, x, AUTO);
                    if (p.beatZd == 1) mark(c, x, SELF);
                    if ((p.status1 & 0x10) != 0) mark(c, x, RESET);
                }
            }
            // The paths are drawn after the loop, so both curves sit over the minute lines.
            line.setColor(0xFFE53935);
            c.drawPath(fhr, line);
            line.setColor(0xFF1E88E5);
            c.drawPath(toco, line);
        }

        /** Auto movement: blue tick, manual movement: orange dot (both under the FHR curve),
         *  toco reset: green line over the toco panel. */
        void mark(Canvas c, float x, int kind) {
            if (kind == AUTO) {
                markPaint.setColor(0xFF1E88E5);
                c.drawLine(x, fhrBottom - 8 * density, x, fhrBottom, markPaint);
            } else if (kind == SELF) {
                markPaint.setColor(0xFFFB8C00);
                c.drawCircle(x, fhrBottom - 14 * density, 3 * density, markPaint);
            } else {
                markPaint.setColor(0xFF43A047);
                c.drawLine(x, tocoTop, x, tocoBottom, markPaint);
            }
        }
    }
}
