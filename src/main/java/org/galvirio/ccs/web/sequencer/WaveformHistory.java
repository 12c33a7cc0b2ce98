/*
 * Collects the output-word transitions of one simulation and reduces them to per-channel averages.
 * add() appends entries up to a size cap. possiblySparsify() returns the raw list for short
 * histories and bins longer ones by a factor chosen from the entry count; zoom() rebins a
 * sub-range by a factor the caller chooses. Both reductions go through sparsifyData, which counts
 * each bit's set samples per bin and turns the counts into offset averages.
 */
package org.galvirio.ccs.web.sequencer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WaveformHistory {

    private static final int MAX_HISTORY_SIZE = 10000000;
    private final List<WaveformHistoryEntry> history;

    WaveformHistory() {
        history = new ArrayList<>();
    }

    void add(WaveformHistoryEntry entry) {
        // Once the list holds more than the cap, each further add throws, which aborts the
        // simulation feeding it.
        if (history.size() > MAX_HISTORY_SIZE) {
            throw new RuntimeException("Max History size exceeded");
        }
        history.add(entry);
    }

    private int computeBinningFactor(int totalBins) {

        // Thresholds run 10,000,000, 1,000,000, 100,000, 10,000 and 2,000; for example, 50,000
        // entries give a factor of 10 and 1,500 entries give 1.
        return totalBins > MAX_HISTORY_SIZE ? 10000
                : totalBins > MAX_HISTORY_SIZE / 10 ? 1000
                        : totalBins > MAX_HISTORY_SIZE / 100 ? 100
                                : totalBins > MAX_HISTORY_SIZE / 1000 ? 10 : totalBins > MAX_HISTORY_SIZE / 5000 ? 2 : 1;
    }

    Map<String, Object> possiblySparsify(Map<String, Integer> labels) {
        Map<String, Object> result = new HashMap<>();
        int binning = computeBinningFactor(history.size());

        if (binning > 1) {
            List<TransmogrifiedHistoryEntry> sparsifiedData = sparsifyData(history, labels, binning);
            result.put("binning", binning);
            result.put("sparsified", sparsifiedData);
        } else {
            result.put("data", history);
        }
        return result;
    }

    List<TransmogrifiedHistoryEntry> zoom(Map<String, Integer> labels, int min, int max, int binFactor) {
        // The upper bound is clamped to the list size, but a min greater than that bound still
        // makes subList throw.
        List<WaveformHistoryEntry> subList = history.subList(min, Math.min(max, history.size()));
        return sparsifyData(subList, labels, binFactor);
    }

    /**
     * Empty data gives an empty list, and a final partial bin is averaged over its own sample
     * count. Each label value must be a bit index from 0 to 31.
     */
    private List<TransmogrifiedHistoryEntry> sparsifyData(List<WaveformHistoryEntry> data, Map<String, Integer> labels, int binFactor) {
        List<TransmogrifiedHistoryEntry> sparsifiedData = new ArrayList<>();
        int[] bitOrder = new int[labels.size()];
        {
            int index = 0;
            // Output columns follow the map's iteration order.
            for (int bit : labels.values()) {
                bitOrder[index++] = bit;
            }
        }
        BigDecimal binStart = BigDecimal.ZERO;
        int bins = 0;
        int[] sum = new int[32];
        for (int i = 0; i < data.size(); ++i) {
            // Loop over all data points
            WaveformHistoryEntry entry = data.get(i);
            if (bins == 0) {
                binStart = entry.getTime();
            }
            int out = entry.getOut();
            // Loop over up to the highest bit in the word
            for (int bit = 0; bit < 32 && out != 0; ++bit, out >>= 1) {
                sum[bit] = sum[bit] + (out & 0x01);
            }
            ++bins;
            if (bins == binFactor || i == data.size() - 1) {
                //we have reached the max number of bins to sum over or at the end of the data
                // create an entry and save
                float[] averages = new float[bitOrder.length];
                for (int k = 0 ; k < bitOrder.length; ++k) {
                    int order = bitOrder[k];
                    // The trace at position k is raised by 2k: with k = 1, a count of 3 over 4
                    // samples gives 2 + 0.75 = 2.75.
                    averages[k] = k*2+(float)sum[order] / bins;
                }
                sparsifiedData.add(new TransmogrifiedHistoryEntry(binStart, averages));
                Arrays.fill(sum, 0);
                bins = 0;
            }
        }
        return sparsifiedData;
    }

    static class WaveformHistoryEntry {

        private final int currentFunction;
        private final long timeSlice;
        private final BigDecimal clockPeriod;
        private final int out;

        public WaveformHistoryEntry(int currentFunction, long timeSlices, BigDecimal clockPeriod, int out) {
            this.currentFunction = currentFunction;
            this.timeSlice = timeSlices;
            this.clockPeriod = clockPeriod;
            this.out = out;
        }

        public int getCurrentFunction() {
            return currentFunction;
        }

        public BigDecimal getTime() {
            // Example: a clock period of 25 with 4 accumulated slices gives a time of 100.
            return clockPeriod.multiply(new BigDecimal(timeSlice));
        }

        public int getOut() {
            return out;
        }
    }

    static class TransmogrifiedHistoryEntry {

        private final BigDecimal binStart;
        private final float[] averages;

        private TransmogrifiedHistoryEntry(BigDecimal binStart, float[] averages) {
            this.binStart = binStart;
            this.averages = averages;
        }

        public BigDecimal getBinStart() {
            return binStart;
        }

        public float[] getAverages() {
            return averages;
        }
    }
}
