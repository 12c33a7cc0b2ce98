package org.galvirio.ccs.subsystem.power;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.power.data.BulkPowerStateWrapper;

/**
 * Maps a flange power fraction in [0, 1] to a BulkPowerState. It uses either the ranges from a
 * BulkPowerStateWrapper or nstates equal-width bins.
 */
public class MkFlangeState
{

    private static final Logger LOG = Logger.getLogger(MkFlangeState.class.getName());

    // tuning parameters
    private int nstates = 5; // nstates = number of state bins for the flange power fraction
    /**
     * In mapFlangePowerNoMap this is subtracted from the rounding value in state units. Each
     * boundary therefore moves by deadscale/nstates = 0.01 in fraction against the direction of
     * travel.
     */
    private double deadscale = 0.05; // "deadscale" parameterizes the range of values where we
    // allow for sticking and do not transition immediately from
    // state to state.

    MkFlangeState()
    {
    }

    /**
     * Maps the flange power fraction (an input between 0.0 and 1.0) to an output
     * BulkPowerState, using the ranges held by the given wrapper. The last state is
     * used to determine the direction of a transition.
     *
     * @param bulkPowerStateWrapper
     * @param fp_frac
     * @param lastState
     * @return the matching state, or null if none matches
     */
    public BulkPowerState mapFlangePower(BulkPowerStateWrapper bulkPowerStateWrapper, Double fp_frac, BulkPowerState lastState)
    {
        // Wrapper ranges are compared in percent. For example, 0.37 becomes 37.
        double fp = 100 * fp_frac;

        LOG.log(Level.INFO, "bulkPowerStateWrapper = " + bulkPowerStateWrapper.toString());

        // LAST: tally the current state (indexed by Enums)
        int lastStateNum = BulkPowerStateWrapper.getBpfStateNum(lastState);
        int nomStateNum = -1;
        // Bin check: get index from Enum
        for (BulkPowerState st : BulkPowerState.values())
        {
            // Ranges are half-open [min, max). The first matching state wins, and nomStateNum
            // stays -1 if none matches.
            if (fp >= bulkPowerStateWrapper.getRangeMin(st) && fp < bulkPowerStateWrapper.getRangeMax(st))
            {
                nomStateNum = BulkPowerStateWrapper.getBpfStateNum(st);
                break;
            }
        }
        // With no usable last state, the nominal state is taken, so dir stays 0.
        if (lastStateNum == -1)
        {
            lastStateNum = nomStateNum;
        }

        // hysteresis, to avoid immediate back and forth states
        double dir = 0.0;
        double dzBottom = 0.0;
        double dzTop = 0.0;

        if (nomStateNum > lastStateNum)
        { // increase state
            dir = +1.0;
        } else if (nomStateNum < lastStateNum)
        { // decrease state
            dir = -1.0;
        }
        // dz shifts every range boundary by the same amount in the fitting loop below, in the
        // direction of travel, so that a fraction just past a boundary keeps the last state.
        double dz = dir * deadscale;

        // Loop through map ranges and try to fit
        // BP FINAL: BulkPowerState
        BulkPowerState finalState = null;
        for (BulkPowerState st : BulkPowerState.values())
        {
            // BPF_CAMERA_OFF is never chosen by this mapping. If no other range fits, null is
            // returned.
            if (st != BulkPowerState.BPF_CAMERA_OFF)
            {
                LOG.log(Level.FINEST, String.format("bulkPowerStateWrapper rangeMin=%8.3f , rangeMax=%8.3f, dz=%8.3f, dir=%8.3f, fp=%8.3f", bulkPowerStateWrapper.getRangeMin(st), bulkPowerStateWrapper.getRangeMax(st), dz, dir, fp / 100.0));
                if (fp >= bulkPowerStateWrapper.getRangeMin(st) + dz && fp < bulkPowerStateWrapper.getRangeMax(st) + dz)
                {
                    finalState = st;
                    break;
                }
            }
        }
        return finalState;
    }

    public BulkPowerState mapFlangePowerNoMap(Double fp, BulkPowerState lastState)
    {
        // integer between 0 and nstates.

        int lastStateNum = BulkPowerStateWrapper.getBpfStateNum(lastState);
        // Rounds to the nearest of 0..nstates. With nstates=5, fp=0.37 gives (int)(2.35) = 2.
        int nomStateNum = (int) (nstates * fp + 0.5);
        if (lastStateNum == -1)
        {
            lastStateNum = nomStateNum;
        }

        double dir = 0.0;
        if (nomStateNum > lastStateNum)
        { // increase state
            dir = +1.0;
        } else if (nomStateNum < lastStateNum)
        { // decrease state
            dir = -1.0;
        }

        // Rising from 1 at fp=0.30 gives 2.0 - 0.05 = 1.95, so the state stays at 1 until fp
        // reaches 0.31.
        int finalStateNum = (int) (1.0 * nstates * fp + 0.5 - dir * deadscale);

        BulkPowerState finalState = null;
        // Returns null when no state carries finalStateNum.
        for (BulkPowerState st : BulkPowerState.values())
        {
            if (BulkPowerStateWrapper.getBpfStateNum(st) == finalStateNum)
            {
                finalState = st;
                break;
            }
        }
        return finalState;

    }

    public void showBpfStates()
    {
        // Lists nstates+1 bins of width 1/nstates centred on k/nstates and clipped to [0, 1]. For
        // example, state 0 is [0, 0.1], state 2 is [0.3, 0.5] and state 5 is [0.9, 1.0].
        for (int currentStateNum = 0; currentStateNum <= nstates; currentStateNum++)
        {
            LOG.log(Level.INFO, String.format("#-------------------------------------------------------"));
            double stl_l = Math.max(0, (currentStateNum - 0.5) / nstates);
            double stl_r = Math.min(((currentStateNum + 0.5) / nstates), 1.0);
            LOG.log(Level.INFO, String.format("state %d [%8.3f, %8.3f]", currentStateNum, stl_l, stl_r));
        }

    }

    /**
     * Logs state changes while sweeping the fraction up and then down through every state. It uses
     * a freshly built wrapper, not the one used at run time.
     */
    public void makeBpfTable()
    {
        double stl_l = -1.0;
        double stl_r = -1.0;
        int state = -1;

        BulkPowerStateWrapper bulkPowerStateWrapper = new BulkPowerStateWrapper();

        // Bin check: get index from Enum
        for (BulkPowerState st : BulkPowerState.values())
        {

            int currentStateNum = BulkPowerStateWrapper.getBpfStateNum(st);
            // The forward pass stops at the first state numbered nstates or higher, so it relies
            // on enum order.
            if (currentStateNum >= nstates)
            {
                break;
            }

            LOG.log(Level.INFO, String.format("#-------------------------------------------------------"));
            stl_l = Math.max(0, (currentStateNum - 0.5) / nstates);
            stl_r = Math.min(((currentStateNum + 0.5) / nstates), 1.0);
            LOG.log(Level.INFO, String.format("state %d [%g, %g]", currentStateNum, stl_l, stl_r));

            // sweep from the bottom of the current state towards increasing values
            for (int ifp = (int) (stl_l * 71.0); ifp < 72; ifp++)
            {
                // Each sample is jittered by up to ±0.5/71, so the output differs from run to run.
                double fp = (ifp + (Math.random() - 0.5)) / 71.0;

                // Samples are clamped to [stl_l, 1.0] so none falls below the state being swept.
                fp = (fp < stl_l) ? stl_l : fp;
                fp = (fp > 1.0) ? 1.0 : fp;

                // test to see if we should be changing states
                state = BulkPowerStateWrapper.getBpfStateNum(mapFlangePower(bulkPowerStateWrapper, fp, st));
                if (state != currentStateNum)
                {
                    LOG.log(Level.INFO, String.format(""));
                    LOG.log(Level.INFO, String.format("stateChange ->%5.3f %d -- > %d", fp, currentStateNum, state));
                    currentStateNum = state; // ie the new current state
                    stl_l = Math.max(0, (currentStateNum - 0.5) / nstates);
                    stl_r = Math.min(((currentStateNum + 0.5) / nstates), 1.0);
                    LOG.log(Level.INFO, String.format(""));
                    LOG.log(Level.INFO, String.format("state %d:[%8.3f,%8.3f]:", state, stl_l, stl_r));
                    LOG.log(Level.INFO, String.format("%5.3f ->", fp));
                } else
                {
                    LOG.log(Level.INFO, String.format("%5.3f", fp));
                }
            }
            LOG.log(Level.INFO, "");
            LOG.log(Level.INFO, String.format("#-------------------------------------------------------"));
            LOG.log(Level.INFO, String.format("# Reverse the sequence"));
            LOG.log(Level.INFO, String.format("#-------------------------------------------------------"));
            LOG.log(Level.INFO, "");
        }

        // Now go the other direction -- from the top to the bottom...
        List<BulkPowerState> bpsRev = Arrays.asList(BulkPowerState.values().clone());
        // Arrays.asList is backed by the cloned array, so the reverse leaves values() untouched.
        Collections.reverse(bpsRev);

        // Bin check: get index from Enum
        for (BulkPowerState st : bpsRev)
        {
            int currentStateNum = BulkPowerStateWrapper.getBpfStateNum(st);
            LOG.log(Level.INFO, String.format("#-------------------------------------------------------"));
            stl_l = Math.max(0, (currentStateNum - 0.5) / nstates);
            stl_r = Math.min(((currentStateNum + 0.5) / nstates), 1.0);
            LOG.log(Level.INFO, String.format("state %d: [%8.3f,%8.3f]", currentStateNum, stl_l, stl_r));

            // sweep from the top of the current state towards decreasing values
            for (int ifp = (int) (stl_r * 72.0); ifp >= 0; ifp--)
            {
                double fp = (ifp + (Math.random() - 0.5)) / 71.0;

                // Samples are clamped to [0.0, stl_r] for the downward sweep.
                fp = (fp > stl_r) ? stl_r : fp;
                fp = (fp < 0.0) ? 0.0 : fp;

                // test to see if we should be changing states
                int newState = BulkPowerStateWrapper.getBpfStateNum(mapFlangePower(bulkPowerStateWrapper, fp, st));
                if (newState != currentStateNum)
                {
                    LOG.log(Level.INFO, "");
                    LOG.log(Level.INFO, String.format("stateChange ->%5.3f %d -- > %d", fp, currentStateNum, newState));
                    currentStateNum = newState; // ie the new current state
                    stl_l = Math.max(0, (currentStateNum - 0.5) / nstates);
                    stl_r = Math.min(((currentStateNum + 0.5) / nstates), 1.0);
                    LOG.log(Level.INFO, "");
                    LOG.log(Level.INFO, String.format("newState %d: [%8.3f,%8.3f]", newState, stl_l, stl_r));
                    LOG.log(Level.INFO, String.format("fp: %5.3f", fp));
                } else
                {
                    LOG.log(Level.INFO, String.format("fp: %5.3f", fp));
                    LOG.log(Level.INFO, " ");
                }
            }
        }
    }

    /**
     * Maps the flange power fraction to a state after treating NaN as 0.0 and
     * capping the fraction to [0.0, 1.0].
     *
     * @param bulkPowerStateWrapper
     * @param fp
     * @param currentState
     * @return the new state
     */
    public BulkPowerState safeMapFlangePower(BulkPowerStateWrapper bulkPowerStateWrapper, Double fp, BulkPowerState currentState)
    {

        // check for NaN
        double mfp = (!Double.isNaN(fp)) ? fp.doubleValue() : 0.0;

        // The state number is capped to [0, nstates] and used only to build the bin bounds logged
        // below.
        int currentStateNum = BulkPowerStateWrapper.getBpfStateNum(currentState);

        // Cap the currentStateNum
        double currentStateCapped = Math.min(Math.max(0, currentStateNum), nstates);

        double stl_l = (currentStateCapped - 0.5) / nstates;
        stl_l = (stl_l < 0.0) ? 0.0 : stl_l;
        double stl_r = (currentStateCapped + 0.5) / nstates;
        stl_r = (stl_r > 1.0) ? 1.0 : stl_r;

        // cap: should not need to do this, the flangeFrac must be between 0 and 1.0 but just to be safe
        mfp = (mfp < 0.0) ? 0.0 : ((mfp > 1.0) ? 1.0 : mfp);

        // An input of 1.0 becomes 100 in percent. Because ranges exclude their max, it matches
        // only a range whose max exceeds 100.
        BulkPowerState newState = mapFlangePower(bulkPowerStateWrapper, mfp, currentState);
        int newStateNum = BulkPowerStateWrapper.getBpfStateNum(newState);

        LOG.log(Level.INFO, String.format("map(%d:[%5.3f,%5.3f], %5.3f) %d --> %d", currentStateNum, stl_l, stl_r, mfp, currentStateNum, newStateNum));

        return newState;
    }

}
