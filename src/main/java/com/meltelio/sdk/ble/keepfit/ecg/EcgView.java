/*
 * Draws a scrolling trace that works like an oscilloscope sweep. setData queues samples, and each
 * onDraw takes up to speed of them and writes them into alPath at the scan position current,
 * overwriting the previous sweep. The whole buffer is then drawn as one path, with a vertical scan
 * line at current. A background thread started by startThread calls postInvalidate about every 20
 * ms while samples are pending, and stopThread clears the flag that ends that thread.
 */
package com.meltelio.sdk.ble.keepfit.ecg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.meltelio.sdk.ble.keepfit.aidl.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class EcgView extends View implements Runnable {
    private Context context;
    /**
     * Written by the caller's thread and read by the drawing thread, so it is volatile; once it is
     * false, run returns and the thread ends.
     */
    private volatile boolean isDrawing;
    /**
     * Slot in alPath that the next sample goes into; onDraw resets it to 0 once current * offset
     * reaches the view width.
     */
    private int current = 0;
    public Deque<Double> ECGdatadeque = new ArrayDeque();
    /**
     * One y value per horizontal slot; slots at and after current still hold the previous sweep
     * until they are overwritten.
     */
    private ArrayList<Float> alPath = new ArrayList();
    public float offset = 1.0F;
    /**
     * At most this many samples are consumed per frame; with 20 ms frames, 5 gives roughly 250
     * samples per second.
     */
    public int speed = 5;
    public String name = "";
    private Paint mPaint01;
    private Paint mPaint;
    public EcgView.OnLoadingListener onLoadingListener;
    private String TAG = this.getClass().getSimpleName();

    public EcgView(Context context) {
        super(context);
        this.context = context;
        this.init(null);
    }

    public EcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init(attrs);
    }

    /**
     * Does nothing if a thread is already running; otherwise it clears both buffers and the scan
     * position, so each start begins a fresh sweep.
     */
    public void startThread() {
        Log.i(this.TAG, "startThread " + this.isDrawing);
        if (!this.isDrawing) {
            this.isDrawing = true;
            this.current = 0;
            this.ECGdatadeque.clear();
            this.alPath.clear();
            (new Thread(this)).start();
        }
    }

    public void stopThread() {
        Log.i(this.TAG, "stopThread " + this.isDrawing);
        this.isDrawing = false;
    }

    /**
     * Rounds to the nearest pixel, e.g. 1.5 dp at density 2.0 gives 3.0 + 0.5 = 3.5, truncated to
     * 3.
     */
    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5F);
    }

    private void init(AttributeSet attrs) {
        this.setKeepScreenOn(true);
        this.mPaint01 = new Paint();
        this.mPaint01.setAntiAlias(true);
        this.mPaint01.setStyle(Paint.Style.STROKE);
        // mPaint01 draws the trace and mPaint draws the scan line; colours and the trace width
        // fall back to defaults when the attributes are absent.
        TypedArray typedArray = this.context.getTheme().obtainStyledAttributes(attrs, R.styleable.EcgView, 0, 0);
        this.mPaint01.setColor(typedArray.getColor(R.styleable.EcgView_line_color, -818368));
        this.mPaint01.setStrokeWidth(typedArray.getDimension(R.styleable.EcgView_line_width, (float)dp2px(this.context, 1.5F)));
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setColor(typedArray.getColor(R.styleable.EcgView_line_color_scan, -11412311));
        typedArray.recycle();
        // The scan-line width is always 0.5 dp and is set after the TypedArray is recycled, since
        // it is not read from attributes.
        this.mPaint.setStrokeWidth((float)dp2px(this.context, 0.5F));
    }

    public void run() {
        while(true) {
            while(this.isDrawing) {
                long startTime = System.currentTimeMillis();
                // Frames are only requested while samples are pending, so an empty queue leaves
                // the last image on screen.
                if (!this.ECGdatadeque.isEmpty()) {
                    this.postInvalidate();
                }

                int useTime = (int)(System.currentTimeMillis() - startTime);
                if (useTime < 20) {
                    try {
                        // Sleeps only for the rest of the 20 ms period; an interrupt is logged and
                        // the loop goes on.
                        Thread.sleep((long)(20 - useTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return;
        }
    }

    /**
     * Runs on the UI thread for each postInvalidate: it consumes samples, advances current,
     * redraws the path and the scan line, and then checks for wrap-around.
     */
    protected void onDraw(Canvas canvas) {
        int num = this.speed;
        if (this.ECGdatadeque.size() < num) {
            num = this.ECGdatadeque.size();
        }

        int i;
        for(i = 0; i < num; ++i) {
            Double sample = this.ECGdatadeque.poll();
            float value = sample.floatValue();
            // On the first sweep the list grows by appending; on later sweeps existing slots are
            // overwritten in place.
            if (this.alPath.size() > this.current + i) {
                this.alPath.set(this.current + i, value);
            } else {
                this.alPath.add(value);
            }

            if (this.onLoadingListener != null) {
                // remaining is the queue size after this sample was polled.
                this.onLoadingListener.onLoading(this.current + i, (double)value, this.ECGdatadeque.size());
            }
        }

        i = this.current + num;
        this.current = i;
        Path path = new Path();

        for(int p = 0; p < this.alPath.size(); ++p) {
            float y = this.alPath.get(p).floatValue();
            // Starting a new subpath at current leaves a gap between the newest sample and the
            // older sweep to its right; e.g. with current 10, points 0–9 are joined, then 10
            // onward form a second line.
            if (p != 0 && p != this.current) {
                path.lineTo((float)p * this.offset, y);
            } else {
                path.moveTo((float)p * this.offset, y);
            }
        }

        canvas.drawPath(path, this.mPaint01);
        canvas.drawLine((float)this.current * this.offset, 0.0F, (float)this.current * this.offset, (float)this.getHeight(), this.mPaint);
        // Checked after drawing, so the scan line is shown at the right edge for one frame; e.g.
        // width 500 and offset 1 resets current once it reaches 500.
        if (this.current >= this.getWidth() / this.offset) {
            this.current = 0;
        }

    }

    public void setData(double data) {
        this.ECGdatadeque.add(data);
    }

    public void setOnLoadingListener(EcgView.OnLoadingListener onLoadingListener) {
        this.onLoadingListener = onLoadingListener;
    }

    public interface OnLoadingListener {
        void onLoading(int position, double value, int remaining);
    }
}
