/*
 * Computes a weighted mean of other channels in the agent's tree, and rebuilds its selection
 * whenever the configured lists change. select compiles each expression, checks its weight and
 * collects every matching channel except this one. It then swaps in the channel list, the
 * per-channel weights and their sum together under selectionLock. evaluateDerivedValue copies
 * those three under the same lock, so it never pairs an old list with new weights.
 * validateBulkChange runs select only to test new values, then puts the old selection back.
 */
package org.galvirio.ccs.subsystem.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.DerivedChannel;

/**
 * A weighted average of channels of the agent. {@code chanNames} are regular expressions
 * matched against the channels' paths, {@code chanWeights} the weight of each expression's
 * channels. Each expression must match at least one channel, a channel may be selected by one
 * expression only, and the weights must be positive.
 */
public class ConfiguredAverageChannel extends DerivedChannel {

    /**
     * These are the channels select matches against; the list may include this channel itself,
     * which select skips.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<Channel> allChannels = new ArrayList<>();

    @ConfigurationParameter(name = "chanNames", category = "General", description = "Regular expressions of the paths of the channels to average", maxLength = -1, units = "unitless")
    protected volatile List<String> chanNames = new ArrayList<>();

    @ConfigurationParameter(name = "chanWeights", category = "General", description = "Weight of the channels of each expression", maxLength = -1, units = "unitless")
    protected volatile List<Double> chanWeights = new ArrayList<>();

    /**
     * Together with the next two fields, this holds the current selection: channel i has weight i,
     * and sumOfWeights is the total of the weights. The three are replaced only together, inside
     * selectionLock.
     */
    private volatile List<Channel> channels = new ArrayList<>();
    private volatile List<Double> weights = new ArrayList<>();
    private volatile double sumOfWeights;
    private final Object selectionLock = new Object();

    @Override
    public void init() {
        // Throws IllegalArgumentException if the configured lists are invalid.
        select(chanNames, chanWeights);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void validateBulkChange(Map<String, Object> params) {
        super.validateBulkChange(params);
        // The lock is held across both the trial select and the restore, so evaluateDerivedValue
        // cannot read the trial selection. The lock is reentrant, so the synchronized block inside
        // select does not deadlock.
        synchronized (selectionLock) {
            List<Channel> oldChannels = channels;
            List<Double> oldWeights = weights;
            double oldSum = sumOfWeights;
            try {
                select((List<String>) params.get("chanNames"), (List<Double>) params.get("chanWeights"));
            } finally {
                channels = oldChannels;
                weights = oldWeights;
                sumOfWeights = oldSum;
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setParameterBulk(Map<String, Object> params) {
        super.setParameterBulk(params);
        // A list missing from the change keeps its current value. A list that is given is copied,
        // so later changes to the caller's list do not reach the configuration.
        List<String> names = params.containsKey("chanNames") ? new ArrayList<>((List<String>) params.get("chanNames")) : chanNames;
        List<Double> ws = params.containsKey("chanWeights") ? new ArrayList<>((List<Double>) params.get("chanWeights")) : chanWeights;
        // select runs first, so if it throws, the two assignments below are skipped and the
        // selection stays as it was.
        select(names, ws);
        chanNames = names;
        chanWeights = ws;
    }

    /** Checks the expressions and weights and, when they are valid, selects their channels. */
    private void select(List<String> names, List<? extends Number> ws) {
        String me = getPath();
        if (names.size() != ws.size()) {
            throw new IllegalArgumentException(me + ": chanWeights and chanNames do not have same size");
        }
        Map<Channel, String> selected = new LinkedHashMap<>();
        List<Double> w = new ArrayList<>();
        double sum = 0;
        for (int i = 0; i < names.size(); i++) {
            String regex = names.get(i);
            Pattern p;
            try {
                p = Pattern.compile(regex);
            } catch (PatternSyntaxException x) {
                throw new IllegalArgumentException(me + "/chanNames element " + regex + " is not a valid regular expression");
            }
            // Weights may arrive as any Number, so they are read through doubleValue. Writing
            // !(weight > 0) also rejects NaN, which weight <= 0 would let through.
            double weight = ((Number) ws.get(i)).doubleValue();
            if (!(weight > 0)) {
                throw new IllegalArgumentException(me + "/chanWeights element " + i + " is not positive-definite");
            }
            boolean any = false;
            for (Channel ch : allChannels) {
                // matches() needs the whole path to match, not just part of it. Skipping this
                // channel keeps an expression that matches its own path from feeding the average
                // back into itself.
                if (ch == this || !p.matcher(ch.getPath()).matches()) {
                    continue;
                }
                any = true;
                // Because selected is keyed by channel, a channel matched by two expressions is
                // refused rather than counted twice. For example, with the expressions A.* and A1
                // and a channel A1, the second expression throws.
                if (selected.containsKey(ch)) {
                    throw new IllegalArgumentException(me + ": channel " + ch.getPath()
                            + " has already been selected by another entry in \"channelNames\" " + regex);
                }
                selected.put(ch, regex);
                // w grows in the same order as the keys of selected, and LinkedHashMap keeps that
                // order, so weight i belongs to channel i. For example, T.* with weight 1 matching
                // T1 and T2, plus P with weight 2, gives weights 1, 1, 2 and a sum of 4.
                w.add(weight);
                sum += weight;
            }
            if (!any) {
                throw new IllegalArgumentException(me + "/chanNames element " + regex + " didn't match any available channels");
            }
        }
        // The selection is swapped in only after every expression has passed, so a throw anywhere
        // above leaves the old selection untouched.
        synchronized (selectionLock) {
            channels = new ArrayList<>(selected.keySet());
            weights = w;
            sumOfWeights = sum;
        }
    }

    @Override
    public double evaluateDerivedValue() {
        List<Channel> chs;
        List<Double> ws;
        double total;
        synchronized (selectionLock) {
            chs = channels;
            ws = weights;
            total = sumOfWeights;
        }
        double sum = 0;
        for (int i = 0; i < chs.size(); i++) {
            // For example, values 10, 20 and 40 with weights 1, 1 and 2 give (10 + 20 + 80) / 4 =
            // 27.5.
            sum += ws.get(i) * chs.get(i).getValue();
        }
        // If no channels are selected (empty chanNames), both sum and total are 0 and the result
        // is NaN.
        return sum / total;
    }

    public List<Channel> getChannels() {
        // This returns a copy, so callers cannot change the selection through it.
        return new ArrayList<>(channels);
    }

    /** The weight of each selected channel, in the order of {@link #getChannels()}. */
    public List<Double> getWeights() {
        return new ArrayList<>(weights);
    }

    public double getSumOfWeights() {
        return sumOfWeights;
    }
}
