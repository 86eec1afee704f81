/*
 * Wraps one GPUImage filter so a 0 to 100 slider value can set its strength.
 */
package com.torrolin.invitationcardmaker.utility;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;

/**
 * Sets a blur filter's strength from a percent.
 */
public class FilterAdjuster {

    private final GPUImageFilter filter;

    public FilterAdjuster(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** 0..100 maps to blur size 0..1 (1 is the filter's default). */
    public void setIntensity(int percent) {
        // Only a Gaussian blur reacts: 50 gives blur size 0.5. Any other filter type is left
        // unchanged.
        if (filter instanceof GPUImageGaussianBlurFilter) {
            ((GPUImageGaussianBlurFilter) filter).setBlurSize(percent / 100f);
        }
    }
}
