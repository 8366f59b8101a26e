/*
 * Keeps a geometric-mean style exponentially weighted average of positive samples. While no more
 * than window samples have been seen, it uses a count-based weight; after that, it uses the fixed
 * weight.
 */
package com.teltatra.tup.policy.strategy;

public class SmoothedAverage {

    private final double weight;
    private final int window;

    /**
     * -1 marks that no sample has been taken yet.
     */
    private double estimate = -1;    // 当前估计值
    private long sampleCount = 0L;   // 多少个样本

    public SmoothedAverage(double weight) {
        this.weight = weight;
        // For example, weight 0.2 gives a window of 5. A weight of 0 never leaves warm-up, which
        // then yields the plain geometric mean of all samples.
        this.window = weight == 0 ? Integer.MAX_VALUE : (int) Math.ceil(1.0 / weight);
    }

    protected double getEstimate() {
        return estimate;
    }

    // 在对数域做指数加权平均，样本不足窗口时按样本数调整权重
    protected void addSample(double x) {
        // Zero and negative samples are dropped because their log is undefined.
        if (x > 0) {
            double newEstimate;
            if (sampleCount > window) {
                // Steady state: the new estimate is estimate^(1-weight) * x^weight.
                newEstimate = Math.exp((1.0 - weight) * Math.log(estimate) + weight * Math.log(x));
            } else if (sampleCount > 0) {
                // For example, with weight 0.2 and one prior sample, w = 0.8/2 = 0.4, so the new
                // sample gets weight 0.6.
                double w = (sampleCount * (1.0 - weight)) / (sampleCount + 1.0);
                newEstimate = Math.exp(w * Math.log(estimate) + (1.0 - w) * Math.log(x));
            } else {
                newEstimate = x;
            }
            estimate = newEstimate;
            sampleCount++;
        }
    }

    protected void reset() {
        estimate = -1;
        sampleCount = 0L;
    }

}
