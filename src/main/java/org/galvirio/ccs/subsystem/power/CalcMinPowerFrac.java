/*
 * Derives one fraction from four bulk power supply current channels. Each evaluateDerivedValue
 * call first rereads the channels through TrendUpdRebBulkPsCurrents, subtracting each group's
 * pedestal. It then updates an exponentially smoothed average per group, divides that average by
 * the group's nominal current, clamps the ratio to [0, 1] and returns the smallest ratio over the
 * groups. build requires all four channels to be set before the parent build runs, and init seeds
 * the latest readings. The latest, previous and average fields are shared by the update methods,
 * the evaluation and the getters.
 */
package org.galvirio.ccs.subsystem.power;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.DerivedChannel;

public class CalcMinPowerFrac extends DerivedChannel implements HasLifecycle
{

    private static final Logger LOG = Logger.getLogger(CalcMinPowerFrac.class.getName());

    /**
     * Together with delta_T this sets the smoothing weights: delta_T / T is the weight of the
     * newest reading, so with delta_T equal to T the average simply follows the latest reading.
     */
    @ConfigurationParameter(category = "Quadbox", name = "SMOOTHING_TIME", isFinal = false, units = "unitless", description = "Min Power Frac smoothing time")
    protected volatile Double T;
    @ConfigurationParameter(category = "Quadbox", name = "SAMPLING_TIME", isFinal = false, units = "unitless", description = "Min Power Frac sampling time")
    protected volatile Double delta_T;
    /**
     * Divisor that turns a group's smoothed current into a fraction; a smoothed current above this
     * value still yields 1.0 after clamping.
     */
    @ConfigurationParameter(category = "Quadbox", name = "EXPECTED_NOMINAL_I_0_2", isFinal = false, units = "unitless", description = "bulk PS nominal current")
    protected volatile Double I0_c_0_2;
    @ConfigurationParameter(category = "Quadbox", name = "EXPECTED_NOMINAL_I_3_5", isFinal = false, units = "unitless", description = "bulk PS nominal current")
    protected volatile Double I0_c_3_5;
    @ConfigurationParameter(category = "Quadbox", name = "EXPECTED_NOMINAL_I_6_8", isFinal = false, units = "unitless", description = "bulk PS nominal current")
    protected volatile Double I0_c_6_8;
    @ConfigurationParameter(category = "Quadbox", name = "EXPECTED_NOMINAL_I_9_12", isFinal = false, units = "unitless", description = "bulk PS nominal current")
    protected volatile Double I0_c_9_12;

    /**
     * The pedestal is subtracted from every reading of its group, so the default of 0.0 leaves
     * readings unchanged.
     */
    @ConfigurationParameter(category = "Quadbox", name = "PEDESTAL_I_0_2", isFinal = false, units = "unitless", description = "bulk PS current pedestal")
    protected volatile Double I0_pedestal_0_2 = 0.0;
    @ConfigurationParameter(category = "Quadbox", name = "PEDESTAL_I_3_5", isFinal = false, units = "unitless", description = "bulk PS current pedestal")
    protected volatile Double I0_pedestal_3_5 = 0.0;
    @ConfigurationParameter(category = "Quadbox", name = "PEDESTAL_I_6_8", isFinal = false, units = "unitless", description = "bulk PS current pedestal")
    protected volatile Double I0_pedestal_6_8 = 0.0;
    @ConfigurationParameter(category = "Quadbox", name = "PEDESTAL_I_9_12", isFinal = false, units = "unitless", description = "bulk PS current pedestal")
    protected volatile Double I0_pedestal_9_12 = 0.0;

    protected Object ValveLimitSwitchesObj;
    /**
     * Cast to String in UpdateRebBulkPsCurrents, so it must hold a String when that method runs.
     */
    protected Object RunMode;
    protected String type;

    /**
     * Reading from before the most recent update, copied from the latest_ field each time an
     * update method runs.
     */
    Double previous_I_0_2 = null;
    Double previous_I_3_5 = null;
    Double previous_I_6_8 = null;
    Double previous_I_9_12 = null;

    Double latest_I_0_2 = null;
    Double latest_I_3_5 = null;
    Double latest_I_6_8 = null;
    Double latest_I_9_12 = null;

    /**
     * Smoothed currents stay null until the first evaluation in which that group's reading is not
     * NaN and the smoothing succeeds, so the getters return null until then.
     */
    Double I_0_2_avg = null;
    Double I_3_5_avg = null;
    Double I_6_8_avg = null;
    Double I_9_12_avg = null;

    /**
     * Average from the prior evaluation, used as the weighted history term of the next average.
     */
    Double previous_I_0_2_avg = null;
    Double previous_I_3_5_avg = null;
    Double previous_I_6_8_avg = null;
    Double previous_I_9_12_avg = null;

    @LookupPath
    private String path;

    // REB-level bulk power supply current channels.
    private Channel RebBulkPs_0_2_I_Channel;
    private Channel RebBulkPs_3_5_I_Channel;
    private Channel RebBulkPs_6_8_I_Channel;
    private Channel RebBulkPs_9_12_I_Channel;

    @Override
    public void build()
    {

        // Note: must explicitly define each REB current.
        if (RebBulkPs_0_2_I_Channel == null || RebBulkPs_3_5_I_Channel == null || RebBulkPs_6_8_I_Channel == null || RebBulkPs_9_12_I_Channel == null)
        {
            // The message lists all four channels, so the log shows which of them is null.
            throw new RuntimeException("All REB Bulk PS current channels must be defined and not null. " + RebBulkPs_0_2_I_Channel + " "
                                               + RebBulkPs_3_5_I_Channel + " " + RebBulkPs_6_8_I_Channel + " " + RebBulkPs_9_12_I_Channel + " ");
        }

        // Reached only when all four channels are set, so later getValue calls on them cannot fail
        // for a missing channel.
        super.build();
    }

    @Override
    public void init()
    {
        latest_I_0_2 = RebBulkPs_0_2_I_Channel.getValue() - I0_pedestal_0_2;
        latest_I_3_5 = RebBulkPs_3_5_I_Channel.getValue() - I0_pedestal_3_5;
        latest_I_6_8 = RebBulkPs_6_8_I_Channel.getValue() - I0_pedestal_6_8;
        latest_I_9_12 = RebBulkPs_9_12_I_Channel.getValue() - I0_pedestal_9_12;
    }

    /**
     * Applies currents supplied by the caller rather than read from the channels; a null argument
     * throws when unboxed for the pedestal subtraction. These values are overwritten by channel
     * readings at the start of the next evaluateDerivedValue.
     */
    public void UpdateRebBulkPsCurrents(Double I_0_2, Double I_3_5, Double I_6_8, Double I_9_12)
    {
        previous_I_0_2 = latest_I_0_2;
        previous_I_3_5 = latest_I_3_5;
        previous_I_6_8 = latest_I_6_8;
        previous_I_9_12 = latest_I_9_12;

        latest_I_0_2 = I_0_2 - I0_pedestal_0_2;
        latest_I_3_5 = I_3_5 - I0_pedestal_3_5;
        latest_I_6_8 = I_6_8 - I0_pedestal_6_8;
        latest_I_9_12 = I_9_12 - I0_pedestal_9_12;

        String val = null;

        // A RunMode that is not a String throws ClassCastException here.
        if (((String) RunMode).contains("sim"))
        {
        }
    }

    /**
     * Shifts latest into previous and then rereads all four channels, so each evaluation works
     * from fresh channel values.
     */
    public void TrendUpdRebBulkPsCurrents()
    {
        // REB-level bulk power supply currents
        previous_I_0_2 = latest_I_0_2;
        previous_I_3_5 = latest_I_3_5;
        previous_I_6_8 = latest_I_6_8;
        previous_I_9_12 = latest_I_9_12;

        latest_I_0_2 = RebBulkPs_0_2_I_Channel.getValue() - I0_pedestal_0_2;
        latest_I_3_5 = RebBulkPs_3_5_I_Channel.getValue() - I0_pedestal_3_5;
        latest_I_6_8 = RebBulkPs_6_8_I_Channel.getValue() - I0_pedestal_6_8;
        latest_I_9_12 = RebBulkPs_9_12_I_Channel.getValue() - I0_pedestal_9_12;

        LOG.log(Level.FINE, String.format("latest_I_0_2, latest_I_3_5, latest_I_6_8,latest_I_9_12 = %8.2g %8.2g %8.2g %8.2g", latest_I_0_2, latest_I_3_5, latest_I_6_8, latest_I_9_12));
    }

    public double evaluateDerivedValue()
    {
        // Stays null if every group is NaN or fails, which makes the method return 0.0.
        Double val = null;
        TrendUpdRebBulkPsCurrents();

        // On the first evaluation the average is null, and the formatter prints "null" for it.
        LOG.log(Level.FINE, String.format("before setting previous - I_0_2_avg = %8.2g", I_0_2_avg));

        /*
         * Compute the running (averaged exponentially smoothed) values of the
         * power supply current for each of the four CCD groups:
         * new_avg = (latest * delta_T + previous_avg * (T - delta_T)) / T
         */
        if (!Double.isNaN(latest_I_0_2))
        {
            // On the first pass there is no average yet, so the latest reading seeds it, and the
            // formula below then returns that reading unchanged.
            previous_I_0_2_avg = (I_0_2_avg != null) ? I_0_2_avg : latest_I_0_2;
            try
            {
                // Example: T = 10, delta_T = 1, previous average 4.0 and latest 6.0 give (6.0 +
                // 36.0) / 10 = 4.2. A null T or delta_T throws on unboxing and is caught below,
                // leaving the average unchanged.
                I_0_2_avg = (latest_I_0_2 * delta_T + previous_I_0_2_avg * (T - delta_T)) / T;

                // The first group sets val directly; with a nominal current of 5.0 the example
                // average of 4.2 gives 0.84.
                val = iClamp(I_0_2_avg / I0_c_0_2); // Compare the current for each group to the expected c_x to produce val.

                LOG.log(Level.FINE, String.format("latest_I_0_2 = %8.2g", latest_I_0_2));
                LOG.log(Level.FINE, String.format("previous_I_0_2 = %8.2g", previous_I_0_2));
                LOG.log(Level.FINE, String.format("previous_I_0_2_avg = %8.2g", previous_I_0_2_avg));
                LOG.log(Level.FINE, String.format("I_0_2_avg = %8.2g", I_0_2_avg));
                LOG.log(Level.FINE, String.format("delta_T = %8.2g", delta_T));
                LOG.log(Level.FINE, String.format("T = %8.2g", T));
                LOG.log(Level.FINE, String.format("latest_I_0_2 * delta_T  = %8.2g", latest_I_0_2 * delta_T));
                LOG.log(Level.FINE, String.format("previous_I_0_2_avg * (T - delta_T) = %8.2g", previous_I_0_2_avg * (T - delta_T)));
            } catch (RuntimeException e)
            {
                // A failure only skips this group's contribution; the remaining groups are still
                // evaluated.
                LOG.log(Level.INFO, String.format("Exception calculating new smoothed average previous_I_0_2_avg = %8.2g", previous_I_0_2_avg));

            }
        }
        if (!Double.isNaN(latest_I_3_5))
        {
            previous_I_3_5_avg = (I_3_5_avg != null) ? I_3_5_avg : latest_I_3_5;
            try
            {
                I_3_5_avg = (latest_I_3_5 * delta_T + previous_I_3_5_avg * (T - delta_T)) / T;
                // A null val is replaced by 1.0, which never lowers the result because clamped
                // ratios never exceed 1.0. Example: 0.84 from the first group and a ratio of 1.3
                // here, clamped to 1.0, keep 0.84.
                val = Math.min(iClamp(I_3_5_avg / I0_c_3_5), val == null ? 1.0 : val); // keep the minimum over the groups
            } catch (RuntimeException e)
            {
                LOG.log(Level.INFO, String.format("Exception calculating new smoothed average previous_I_3_5_avg = %8.2g", previous_I_3_5_avg));

            }
        }

        if (!Double.isNaN(latest_I_6_8))
        {
            previous_I_6_8_avg = (I_6_8_avg != null) ? I_6_8_avg : latest_I_6_8;
            try
            {
                I_6_8_avg = (latest_I_6_8 * delta_T + previous_I_6_8_avg * (T - delta_T)) / T;
                val = Math.min(iClamp(I_6_8_avg / I0_c_6_8), val == null ? 1.0 : val);
            } catch (RuntimeException e)
            {
                LOG.log(Level.INFO, String.format("Exception calculating new smoothed average previous_I_6_8_avg = %8.2g", previous_I_6_8_avg));

            }
        }
        if (!Double.isNaN(latest_I_9_12))
        {
            previous_I_9_12_avg = (I_9_12_avg != null) ? I_9_12_avg : latest_I_9_12;
            try
            {
                I_9_12_avg = (latest_I_9_12 * delta_T + previous_I_9_12_avg * (T - delta_T)) / T;
                val = Math.min(iClamp(I_9_12_avg / I0_c_9_12), val == null ? 1.0 : val);
            } catch (RuntimeException e)
            {
                LOG.log(Level.INFO, String.format("Exception calculating new smoothed average previous_I_9_12_avg = %8.2g", previous_I_9_12_avg));

            }
        }
        LOG.log(Level.INFO, String.format("val = %8.2g", val));

        // Returns 0.0 when no group produced a ratio.
        return (val != null) ? val : 0.0;
    }

    /**
     * Example: 1.3 becomes 1.0 and -0.2 becomes 0.0. NaN fails both comparisons and is returned as
     * NaN, and a null argument throws on unboxing.
     */
    private Double iClamp(Double val)
    {
        Double high_clamp_val = val > 1.0 ? 1.0 : val;
        return high_clamp_val < 0.0 ? 0.0 : high_clamp_val;
    }

    public Double get_I_0_2_avg()
    {
        return I_0_2_avg;
    }

    public Double get_I_3_5_avg()
    {
        return I_3_5_avg;
    }

    public Double get_I_6_8_avg()
    {
        return I_6_8_avg;
    }

    public Double get_I_9_12_avg()
    {
        return I_9_12_avg;
    }
}
