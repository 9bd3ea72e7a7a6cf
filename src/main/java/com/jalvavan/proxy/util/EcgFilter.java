/*
 * Filters a stream of ECG samples in two stages. addSample runs each incoming EcgInfo through a
 * base IirFilter, hands it straight to the callback, and queues it for a background FilterThread
 * while running is set. That thread's runProcessing gathers queued samples into windows of
 * windowSize and marks the samples around each QRS detection. It then passes each sample through
 * either a beat filter or a noise filter and emits it via receiveAutoFilterData. Call
 * initBaseFilter and setCallback before feeding samples, startThread to begin the second stage,
 * and reset to stop it.
 */
package com.jalvavan.proxy.util;

import com.jalvavan.dsp.IirFilter;
import com.jalvavan.ndk.EcgInfo;
import com.jalvavan.proxy.cb.EcgCallBackInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ECG实时滤波类
 */
public final class EcgFilter {


    /**
     * Filter for samples not marked as part of a beat once any beat has been seen; null until
     * runProcessing builds it, so setters called before that only store parameters.
     */
    IirFilter noiseFilter;
    /**
     * Filter for samples marked as part of a beat, and for every sample before the first beat is
     * seen; rebuilt from scratch each time runProcessing starts.
     */
    IirFilter beatFilter;
    /**
     * Hands samples from the thread calling addSample to the processing thread; it is only filled
     * while running is set.
     */
    ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
    /**
     * Buffered samples in arrival order; index i here matches index i in beatFlags, and both are
     * trimmed together from the front.
     */
    ArrayList samples = new ArrayList();
    int sampleCount = 0;
    /**
     * Volatile because startThread, reset and the restart path write it while the processing loop
     * reads it on another thread.
     */
    volatile boolean running = false;
    List beatFlags = new ArrayList();
    /**
     * Bounds [windowStart, windowEnd) of the last scanned window, as indices into samples.
     */
    int windowStart = 0;
    int windowEnd = 0;
    int windowSize = 256;
    /**
     * Exclusive end of what may be emitted from the current window: windowEnd, or the index of the
     * last detection found in it.
     */
    int processedUpTo = 0;
    /**
     * Index of the next sample to emit; everything before it has already gone to
     * receiveAutoFilterData.
     */
    int outputIndex = 0;
    int beatStart = 0;
    /**
     * Stays false until the first positive qrsResult after runProcessing starts, and is not
     * cleared again while that thread runs.
     */
    boolean beatDetected = false;
    int sampleRate = 256;
    EcgCallBackInterface callback;
    private IirFilter baseFilter;
    private boolean initialized;

    int beatHighOrder = 2;
    int noiseHighOrder = 2;
    int beatHighCutoff = 15;
    int noiseHighCutoff = 4;
    int beatLowOrder = 4;
    int noiseLowOrder = 4;
    float beatLowCutoff = 3.0F;
    float noiseLowCutoff = 3.0F;
    /**
     * Floor for the beat width used when marking, in samples; narrower reported widths are raised
     * to this.
     */
    int minBeatWidth = 18;
    int maxBeatWidth;

    private int baseHighPassOrder = 4;
    private int baseHighPassCutoff = 15;
    private int baseLowPassOrder = 4;
    private float baseLowPassCutoff = 3.0F;

    /**
     * Offset folded into normalizeSample; reset sets it back to 0.
     */
    private int baseline = 0;
    private int fullScale = 4096;

    /**
     * 获取单例
     */
    public synchronized static EcgFilter getInstance() {
        // The holder class is loaded on the first call, which creates the one shared instance.
        return EcgFilterHolder.INSTANCE;
    }

    private static final class EcgFilterHolder {
        static final EcgFilter INSTANCE = new EcgFilter();
    }

    /**
     * 设置基线
     */
    public final void setBaseline(int base) {
        baseline = base;
    }

    /**
     * 设置基线低通
     */
    public final void setBaseLowPass(int order, float cutoff) {
        baseLowPassOrder = order;
        baseLowPassCutoff = cutoff;
        rebuildBaseFilter();
    }

    /**
     * 设置基线高通
     */
    public final void setBaseHighPass(int order, int cutoff) {
        baseHighPassOrder = order;
        baseHighPassCutoff = cutoff;
        rebuildBaseFilter();
    }

    /**
     * 添加数据
     */
    public final void addSample(EcgInfo sample) {
        try {
            if (sample != null && Integer.valueOf(sample.ecgSample) != null) {
                // Needs initBaseFilter and setCallback to have run first; otherwise the exception
                // is caught and printed below, and the sample is neither delivered nor queued.
                sample.baseFilterData = baseFilter.filter(sample.processedEcgSample);
                callback.receiveEcgInfo(sample);
                // The callback sees every sample, but only those arriving while running is set
                // reach the processing thread.
                if (running) {
                    pendingQueue.add(sample);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 设置回调
     */
    public final void setCallback(EcgCallBackInterface ecgCallBackInterface) {
        callback = ecgCallBackInterface;
    }

    /**
     * 获取采样率
     */
    public final int getSampleRate() {
        return sampleRate;
    }

    /**
     * 设置采样率
     */
    public final void setSampleRate(int rate) {
        // Filters already built are not rebuilt here; only later builds and setter calls use the
        // new rate.
        sampleRate = rate;
    }

    /**
     * 设置心搏低通参数(Order, Freq)
     */
    public final void setBeatLowPass(int order, float cutoff) {
        beatLowOrder = order;
        beatLowCutoff = cutoff;
        // Before runProcessing has built beatFilter the values are only stored, and are picked up
        // when it builds the filter.
        if (beatFilter != null) {
            beatFilter.setLowPass(order, sampleRate, cutoff);
            beatFilter.setHighPass(beatHighOrder, sampleRate, beatHighCutoff);
        }
    }

    /**
     * 设置高通阶(Order1, Order2) [beat, noise]
     */
    public final void setHighPassOrders(int beatOrder, int noiseOrder) {
        beatHighOrder = beatOrder;
        noiseHighOrder = noiseOrder;
        rebuildFilters();
    }

    /**
     * 初始化基线滤波器
     */
    public final void initBaseFilter() {
        // A new IirFilter replaces the old one, so its internal state starts over; sampleRate is
        // read here, so set it first.
        baseFilter = null;
        baseFilter = new IirFilter(sampleRate);
        baseFilter.setLowPass(baseLowPassOrder, sampleRate, baseLowPassCutoff);
        baseFilter.setHighPass(baseHighPassOrder, sampleRate, baseHighPassCutoff);
    }

    /**
     * 设置基线高通阶数
     */
    public final void setBaseHighPassOrder(int order) {
        baseHighPassOrder = order;
        rebuildBaseFilter();
    }

    /**
     * 设置噪声低通参数(Order, Freq)
     */
    public final void setNoiseLowPass(int order, float cutoff) {
        noiseLowOrder = order;
        noiseLowCutoff = cutoff;
        if (noiseFilter != null) {
            noiseFilter.setLowPass(order, sampleRate, cutoff);
            noiseFilter.setHighPass(noiseHighOrder, sampleRate, noiseHighCutoff);
        }
    }

    /**
     * 设置高通截止频率(Freq1, Freq2) [beat, noise]
     */
    public final void setHighPassCutoffs(int beatCutoff, int noiseCutoff) {
        beatHighCutoff = beatCutoff;
        noiseHighCutoff = noiseCutoff;
        rebuildFilters();
    }

    /**
     * 停止滤波并重置基线
     */
    public final void reset() {
        // The processing loop sees this at its next outer check and runProcessing returns, ending
        // the thread; buffered samples stay until the next start clears them.
        running = false;
        baseline = 0;
    }

    /**
     * 设置基线高通滤波器截止频率
     */
    public final void setBaseHighPassCutoff(int cutoff) {
        baseHighPassCutoff = cutoff;
        rebuildBaseFilter();
    }

    /**
     * 设置心搏最小宽度
     */
    public final void setMinBeatWidth(int width) {
        minBeatWidth = width;
    }

    /**
     * 设置心搏高通与低通参数并更新滤波器
     */
    private void applyBeatFilter(int highOrder, int highCutoff, int lowOrder, int lowCutoff) {
        beatHighOrder = highOrder;
        beatHighCutoff = highCutoff;
        beatLowOrder = lowOrder;
        beatLowCutoff = lowCutoff;
        if (beatFilter != null) {
            // Low pass is applied before high pass, the same order used wherever these filters are
            // built.
            beatFilter.setLowPass(beatLowOrder, sampleRate, beatLowCutoff);
            beatFilter.setHighPass(beatHighOrder, sampleRate, beatHighCutoff);
        }
    }

    /**
     * 设置噪声高通与低通参数并更新滤波器
     */
    private void applyNoiseFilter(int highOrder, int highCutoff, int lowOrder, int lowCutoff) {
        noiseHighOrder = highOrder;
        noiseHighCutoff = highCutoff;
        noiseLowOrder = lowOrder;
        noiseLowCutoff = lowCutoff;
        if (noiseFilter != null) {
            noiseFilter.setLowPass(noiseLowOrder, sampleRate, noiseLowCutoff);
            noiseFilter.setHighPass(noiseHighOrder, sampleRate, noiseHighCutoff);
        }
    }

    /**
     * 设置噪声高通参数并更新滤波器
     */
    private void applyNoiseHighPass(int order, int cutoff) {
        noiseHighOrder = order;
        noiseHighCutoff = cutoff;
        if (noiseFilter != null) {
            noiseFilter.setLowPass(noiseLowOrder, sampleRate, noiseLowCutoff);
            noiseFilter.setHighPass(noiseHighOrder, sampleRate, noiseHighCutoff);
        }
    }

    /**
     * 设置心搏高通参数并更新滤波器
     */
    private void applyBeatHighPass(int order, int cutoff) {
        beatHighOrder = order;
        beatHighCutoff = cutoff;
        if (beatFilter != null) {
            beatFilter.setLowPass(beatLowOrder, sampleRate, beatLowCutoff);
            beatFilter.setHighPass(beatHighOrder, sampleRate, beatHighCutoff);
        }
    }

    /**
     * 启动线程
     */
    public final void startThread() {
        // The guard keeps a second thread from starting while one runs; running is set before
        // start so the new thread's loop does not exit at once.
        if (!running) {
            running = true;
            FilterThread thread = new FilterThread(this);
            thread.start();
        }
    }

    /**
     * 重构滤波器
     */
    private void rebuildFilters() {
        if (beatFilter != null) {
            beatFilter.setLowPass(beatLowOrder, sampleRate, beatLowCutoff);
            beatFilter.setHighPass(beatHighOrder, sampleRate, beatHighCutoff);
        }
        if (noiseFilter != null) {
            noiseFilter.setLowPass(noiseLowOrder, sampleRate, noiseLowCutoff);
            noiseFilter.setHighPass(noiseHighOrder, sampleRate, noiseHighCutoff);
        }
    }

    /**
     * 重构基线滤波器
     */
    private void rebuildBaseFilter() {
        if (baseFilter != null) {
            baseFilter.setLowPass(baseLowPassOrder, sampleRate, baseLowPassCutoff);
            baseFilter.setHighPass(baseHighPassOrder, sampleRate, baseHighPassCutoff);
        }
    }

    /**
     * 标准数据格式
     */
    public final double normalizeSample(double sample) {
        // baseline / 2 is integer division, so a baseline of 101 adds 50. With baseline 0 and
        // fullScale 4096, a sample of 1000 gives 0 + 2048 − 1000 = 1048, flipping the value around
        // mid-scale.
        double halfBaseline = baseline / 2;
        return halfBaseline + ((double) (fullScale / 2) - sample);
    }

    /**
     * 执行消息线程
     */
    void runProcessing() {
        // notProcessed is never changed, so every sample enters beatFlags unmarked.
        boolean notProcessed = false;
        try {
            // 清空缓冲区
            pendingQueue.clear();
            samples.clear();
            sampleCount = 0;
            beatFlags.clear();
            beatDetected = false;
            outputIndex = 0;
            processedUpTo = 0;
            beatStart = 0;

            // 重建心搏滤波器
            beatFilter = null;
            // Fresh filters on every start, including a restart after an exception, so no filter
            // state carries over from a previous run.
            beatFilter = new IirFilter(sampleRate);
            beatFilter.setLowPass(beatLowOrder, sampleRate, beatLowCutoff);
            beatFilter.setHighPass(beatHighOrder, sampleRate, beatHighCutoff);

            // 重建噪声滤波器
            noiseFilter = null;
            noiseFilter = new IirFilter(sampleRate);
            noiseFilter.setLowPass(noiseLowOrder, sampleRate, noiseLowCutoff);
            noiseFilter.setHighPass(noiseHighOrder, sampleRate, noiseHighCutoff);

            while (running) {
                // While the queue is empty the thread checks it again every 5 ms.
                if (pendingQueue.isEmpty()) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 处理队列数据
                    int n = 0;
                    while (true) {
                        // n grows while each poll shrinks the queue, so one pass takes about half
                        // of what was queued (10 items: 5 polled); the outer loop then starts
                        // another pass.
                        if (n < pendingQueue.size()) {
                            EcgInfo sample = (EcgInfo) pendingQueue.poll();
                            if (sample != null && Integer.valueOf(sample.processedEcgSample) != null) {
                                samples.add(sample);
                                sampleCount++;
                                beatFlags.add(Boolean.valueOf(notProcessed));
                            }
                            // Window work runs only when the buffered count reaches a multiple of
                            // windowSize, e.g. at 256, 512 and so on with the default.
                            if (sampleCount % windowSize == 0) {
                                int windowStart = this.windowStart;
                                windowEnd = sampleCount;
                                // With windowSize 256: at sampleCount 256 the window is [0, 256);
                                // at 512 it is [256, 512). Until the count exceeds windowSize,
                                // windowStart keeps its previous value.
                                if (windowEnd > windowSize) {
                                    windowStart = windowEnd - windowSize;
                                }
                                this.windowStart = windowStart;
                                // Emitting may reach windowEnd unless a detection below moves this
                                // back.
                                processedUpTo = windowEnd;

                                //查找并标记心搏
                                for (int i = windowStart; i < windowEnd; i++) {
                                    EcgInfo ecgInfo = (EcgInfo) samples.get(i);
                                    int qrs = ecgInfo.qrsResult;

                                    // A positive qrsResult marks a detection; its value is taken
                                    // as how many samples back from i the beat lies.
                                    if (Integer.valueOf(qrs) != null && qrs > 0) {
                                        if (!beatDetected) {
                                            beatDetected = true;
                                        }
                                        if (((ecgInfo.beatWidth) < minBeatWidth)) {
                                            maxBeatWidth = minBeatWidth;
                                        } else {
                                            maxBeatWidth = ecgInfo.beatWidth;
                                        }
                                        // For a detection at i = 300 with qrsResult 20, beatStart
                                        // is 280.
                                        beatStart = i - ecgInfo.qrsResult;
                                        int halfWidth = maxBeatWidth / 2;
                                        int beatEnd = beatStart + halfWidth;

                                        // This marks indices from beatStart − (halfWidth − 1) to
                                        // beatStart + halfWidth, inclusive. With width 18,
                                        // halfWidth is 9, so 280 − 8 through 280 + 9 are marked:
                                        // 18 samples. Indices at or below 0, or past the last
                                        // sample, are skipped.
                                        for (int idx = beatStart - (halfWidth - 1); idx <= beatEnd; idx++) {
                                            if (idx > 0 && idx < beatFlags.size()) {
                                                beatFlags.set(idx, Boolean.valueOf(true));

                                            }
                                        }
                                        // Emitting stops at the last detection in the window, so
                                        // samples after it wait for the next window, where later
                                        // detections may still mark them.
                                        processedUpTo = i;
                                    }
                                }

                                // 滤波处理
                                for (int i = outputIndex; i < processedUpTo; i++) {
                                    double filtered;
                                    // Before any beat has been seen, every sample goes through the
                                    // beat filter.
                                    if (!beatDetected) {
                                        filtered = beatFilter.filter(((EcgInfo) samples.get(i)).processedEcgSample);
                                    } else if (((Boolean) beatFlags.get(i)).booleanValue()) {
                                        filtered = beatFilter.filter(((EcgInfo) samples.get(i)).processedEcgSample);
                                    } else {
                                        filtered = noiseFilter.filter(((EcgInfo) samples.get(i)).processedEcgSample);
                                    }
                                    callback.receiveAutoFilterData(filtered);

                                    try {
                                        // Sleeps 3 ms per emitted sample, so a full window of 256
                                        // takes at least 768 ms to emit.
                                        Thread.sleep(3L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                this.outputIndex = processedUpTo;
                                // Samples already delivered and lying before the scan window are
                                // dropped in whole windows, and the indices are shifted to match.
                                int drop = (Math.min(outputIndex, this.windowStart) - 1) / windowSize * windowSize;
                                if (drop > 0) {
                                    samples.subList(0, drop).clear();
                                    beatFlags.subList(0, drop).clear();
                                    sampleCount -= drop;
                                    this.windowStart -= drop;
                                    windowEnd -= drop;
                                    processedUpTo -= drop;
                                    outputIndex -= drop;
                                }
                            }
                            n++;
                            continue;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {

            // A new thread is started while running is still set. After a stop, the exception
            // simply ends this thread.
            if (running) {
                running = true;
                // The new thread's runProcessing clears every buffer and rebuilds both filters, so
                // samples held when the exception occurred are discarded.
                FilterThread thread = new FilterThread(this);
                thread.start();
            }

            e.printStackTrace();
        }
    }

}
