/*
 * Runs each Double input through a configurable digital filter and publishes the result under the
 * output name. initModule has to run after the properties are set: it builds the filter from
 * filterType and works out the filter's delay in milliseconds. processInput publishes only every
 * downSample-th filtered value. That value is stamped earlier by the delay, so it lines up with
 * the input it represents.
 */
package org.galvirio.ccs.subsystem.common;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.utilities.dsp.BoxCarFilter;
import org.galvirio.ccs.utilities.dsp.DigitalFilter;
import org.galvirio.ccs.utilities.dsp.FilterFactory;
import org.galvirio.ccs.utilities.dsp.MedianFilter;

/**
 * An example of a configurable digital filter - input in assumed to be sampled at the 'rate' specified
 * this will define the scale for all frequency cutoff values
 * 
 */
public class Filter extends UnaryOpModule {

    private static final long serialVersionUID = -793625422091887445L;

    DigitalFilter filterImpl;

    String filterType;
    /**
     * The names initModule accepts; any other filterType makes it throw.
     */
    String allowedFilterType[] = {"median", "boxcar", "highpassfir", "lowpassfir", "bandpassfir"};
    double rate;
    int size;
    double cutFreq1;
    double cutFreq2;
    /**
     * Used only by the FIR factory methods; the median and boxcar filters take size instead.
     */
    double attenuation = 20;
    /**
     * One output is published per this many inputs; 1 publishes every filtered value.
     */
    int downSample = 1;
    long delayMs;

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getCutFreq1() {
        return cutFreq1;
    }

    public void setCutFreq1(double cutFreq1) {
        this.cutFreq1 = cutFreq1;
    }

    public double getCutFreq2() {
        return cutFreq2;
    }

    public void setCutFreq2(double cutFreq2) {
        this.cutFreq2 = cutFreq2;
    }

    public double getAttenuation() {
        return attenuation;
    }

    public void setAttenuation(double attenuation) {
        this.attenuation = attenuation;
    }

    public String[] getAllowedFilterType() {
        return allowedFilterType;
    }

    public void setDownSample(int downSample) {
        this.downSample = downSample;
    }

    public int getDownSample() {
        return downSample;
    }

    @Override
    public void initModule() {
        // filterType must be set before this runs; a null value throws NullPointerException here.
        if (filterType.equals("median")) {
            filterImpl = new MedianFilter(size);
        } else if (filterType.equals("boxcar")) {
            filterImpl = new BoxCarFilter(size);
        } else if (filterType.equals("highpassfir")) {
            filterImpl = FilterFactory.getHighPassFIR(rate, attenuation, cutFreq1);
        } else if (filterType.equals("lowpassfir")) {
            filterImpl = FilterFactory.getLowPassFIR(rate, attenuation, cutFreq1);
        } else if (filterType.equals("bandpassfir")) {
            filterImpl = FilterFactory.getBandPassFIR(rate, attenuation, cutFreq1, cutFreq2);
        } else {
            throw new IllegalArgumentException("unknown filter type " + filterType);
        }
        // getDelay is treated as a sample count and rate as samples per second; e.g. rate 10 and a
        // delay of 5 samples gives 1000/10*5 = 500 ms.
        delayMs = (long) (1000.0/rate * filterImpl.getDelay());
        System.out.println("delay "+delayMs+" ("+filterImpl.getDelay()+")");
    }

    /**
     * Counts inputs since the last published output.
     */
    int nSamples = 0;
    
    @Override
    public Object processInput(String input, String output, Object val, long timeStamp) {
        // Non-Double inputs are dropped and not counted toward downsampling.
        if (!(val instanceof Double)) return null;
        // Every accepted input goes through the filter, including ones whose output is later
        // discarded, so the filter state sees the full sample stream.
        double outval = filterImpl.apply((double) val);
        nSamples++;
        // E.g. with downSample 3, the first two inputs return here and the third publishes and
        // resets the count.
        if (nSamples < downSample) {
            return null;
        }
        nSamples = 0;
        setChanged();
        notifyObservers(new ValueUpdate(this, output, outval, timeStamp - delayMs));
        // Results leave only through observers; the return value is always null.
        return null;
    }

}
