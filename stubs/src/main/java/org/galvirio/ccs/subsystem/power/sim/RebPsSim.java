// Stand-in for the REB power supply agent (no supply here): the supplies of the REBs below it
// in the description are kept in memory, with the main power and the DAC settings.
package org.galvirio.ccs.subsystem.power.sim;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentCategory;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.subsystem.common.focalplane.data.HasFocalPlaneData;
import org.galvirio.ccs.subsystem.power.data.RebPsState;

/**
 * The REB power supply agent: REB n is the n-th {@link Reb} below it, with eight supplies
 * (digital, analog, OD, clock high, clock low, heater, DPHI, HV bias), which are on only while
 * the main power is. Its state ({@link RebPsState}) is published as {@code RebPsState} at each
 * period and after each command; each REB publishes its states ({@link RebPowerState} when its
 * first six supplies are on, {@link RebHvBiasState}, {@link RebDPhiState}) and its HV bias
 * voltage and current before the switch ({@code hvbias/VbefSwch}, {@code hvbias/IbefSwch}).
 */
public class RebPsSim extends Subsystem implements HasLifecycle {

    public enum RebPowerState { OFF, ON }

    public enum RebHvBiasState { OFF, ON }

    public enum RebDPhiState { OFF, ON }

    private static final int N_PS = 8, PS_DPHI = 6, PS_HV = 7;
    private static final String PUBLISH_TASK = "rebps-publish";
    /** The load of the HV bias supply, in ohms. */
    private static final double HV_LOAD = 1e7;

    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private final List<Reb> rebs = new ArrayList<>();

    private volatile boolean mainOn = true;

    /** A raft: the REBs below it. */
    public static class Raft {
    }

    /** A REB's supplies. */
    public static class Reb {

        @LookupField(strategy = LookupField.Strategy.TOP)
        private RebPsSim ps;
        @LookupPath
        private String path;

        /**
         * Published as the HV bias voltage before the switch while the main power is on. The HV
         * bias DAC set by setBiasDac never changes it; the DAC only appears in the published
         * state.
         */
        @ConfigurationParameter(category = "Power", units = "V", description = "HV bias voltage")
        private volatile double hvBias;
        @ConfigurationParameter(category = "Power", units = "V", description = "DPHI voltage")
        private volatile double dphi;

        private final boolean[] on = new boolean[N_PS];
        private volatile double hvBiasDac, dphiDac;

        private boolean isPowered() {
            for (int p = 0; p < PS_DPHI; p++) {
                if (!on[p]) {
                    return false;
                }
            }
            return true;
        }

        private synchronized int word() {
            int w = isPowered() ? 1 : 0;
            for (int p = 0; p < N_PS; p++) {
                w |= on[p] ? 1 << (p + 1) : 0;
            }
            return w;
        }

        private synchronized void set(int p, boolean value) {
            on[p] = value && ps.mainOn;
        }

        private void sequence(boolean value) {
            if (value) {
                for (int p = 0; p <= PS_DPHI; p++) {
                    set(p, true);
                }
            } else {
                for (int p = N_PS - 1; p >= 0; p--) {
                    set(p, false);
                }
            }
            ps.publish();
        }

        @Command(type = Command.CommandType.ACTION, description = "Power the REB on, its supplies in sequence")
        public void powerRebOn() {
            sequence(true);
        }

        @Command(type = Command.CommandType.ACTION, description = "Power the REB off")
        public void powerRebOff() {
            sequence(false);
        }

        @Command(type = Command.CommandType.ACTION, description = "Turn the HV bias on")
        public void hvBiasOn() {
            set(PS_HV, true);
            ps.publish();
        }

        @Command(type = Command.CommandType.ACTION, description = "Turn the HV bias off")
        public void hvBiasOff() {
            set(PS_HV, false);
            ps.publish();
        }

        @Command(type = Command.CommandType.ACTION, description = "Turn the DPHI on")
        public void dphiOn() {
            set(PS_DPHI, true);
            ps.publish();
        }

        @Command(type = Command.CommandType.ACTION, description = "Turn the DPHI off")
        public void dphiOff() {
            set(PS_DPHI, false);
            ps.publish();
        }

        private void publish(KeyValueDataList data) {
            boolean hvOn, dphiOn, powered;
            synchronized (this) {
                hvOn = on[PS_HV];
                dphiOn = on[PS_DPHI];
                powered = isPowered();
            }
            ps.getAgentService(AgentStateService.class).updateAgentComponentState(this,
                    powered ? RebPowerState.ON : RebPowerState.OFF,
                    hvOn ? RebHvBiasState.ON : RebHvBiasState.OFF,
                    dphiOn ? RebDPhiState.ON : RebDPhiState.OFF);
            double volts = ps.mainOn ? hvBias : 0;
            data.addData(path + "/hvbias/VbefSwch", volts);
            // The current is the voltage over the fixed HV_LOAD, with no measurement: an hvBias of
            // 50 V gives 5e-6 A while the HV bias is on, and 0 A while it is off.
            data.addData(path + "/hvbias/IbefSwch", hvOn ? volts / HV_LOAD : 0.0);
        }
    }

    public RebPsSim(String name) {
        super(name, AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
        getAgentPeriodicTaskService().scheduleAgentPeriodicTask(
                new AgentPeriodicTask(PUBLISH_TASK, this::publish).withPeriod(Duration.ofMillis(10000)));
    }

    @Override
    public void postInit() {
        setAgentProperty("rebPowerAgent", getClass().getCanonicalName());
        setAgentProperty("agentCategory", AgentCategory.POWER.name());
        setAgentProperty(HasFocalPlaneData.AGENT_PROPERTY, getClass().getCanonicalName());
        for (Reb reb : rebs) {
            for (String[] item : new String[][]{{"VbefSwch", "V", "voltage"}, {"IbefSwch", "A", "current"}}) {
                DataProviderInfo info = new DataProviderInfo(reb.path + "/hvbias/" + item[0], DataProviderInfo.Type.MONITORING, item[0]);
                info.addAttribute(DataProviderInfo.Attribute.UNITS, item[1]);
                info.addAttribute(DataProviderInfo.Attribute.DESCRIPTION, "HV bias " + item[2] + " before the switch");
                getAgentService(DataProviderDictionaryService.class).registerDataProviderInfo(info);
            }
        }
    }

    @Override
    public void postStart() {
        publish();
    }

    /** Publishes the supply's state and the REBs' states and values. */
    private void publish() {
        KeyValueDataList data = new KeyValueDataList();
        for (Reb reb : rebs) {
            reb.publish(data);
        }
        publishSubsystemDataOnStatusBus(data);
        publishSubsystemDataOnStatusBus(new KeyValueData("RebPsState", getFullState()));
    }

    private Reb reb(int n) {
        if (n < 0 || n >= rebs.size()) {
            throw new IllegalArgumentException("No REB " + n);
        }
        return rebs.get(n);
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the full state")
    public RebPsState getFullState() {
        int[] power = new int[rebs.size()];
        double[] hvBiasDacs = new double[rebs.size()];
        double[] dphiDacs = new double[rebs.size()];
        for (int n = 0; n < rebs.size(); n++) {
            power[n] = rebs.get(n).word();
            hvBiasDacs[n] = rebs.get(n).hvBiasDac;
            dphiDacs[n] = rebs.get(n).dphiDac;
        }
        int tick = (int) getAgentPeriodicTaskService().getPeriodicTaskPeriod(PUBLISH_TASK).toMillis();
        return new RebPsState(tick, 0, getName(), mainOn ? 1 : 0, power, hvBiasDacs, dphiDacs);
    }

    @Command(type = Command.CommandType.ACTION, description = "Toggle the main power")
    public void toggleMainPower() {
        mainOn = !mainOn;
        if (!mainOn) {
            for (Reb reb : rebs) {
                for (int p = 0; p < N_PS; p++) {
                    reb.set(p, false);
                }
            }
        }
        publish();
    }

    @Command(type = Command.CommandType.ACTION, description = "Toggle a supply of a REB")
    public void togglePower(int reb, int psNum) {
        Reb r = reb(reb);
        if (psNum < 0 || psNum >= N_PS) {
            throw new IllegalArgumentException("No supply " + psNum);
        }
        synchronized (r) {
            r.set(psNum, !r.on[psNum]);
        }
        publish();
    }

    @Command(type = Command.CommandType.ACTION, description = "Power a REB on or off, its supplies in sequence")
    public void sequencePower(int reb, boolean on) {
        reb(reb).sequence(on);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the HV bias DAC of a REB")
    public void setBiasDac(int reb, int value) {
        reb(reb).hvBiasDac = value;
        publish();
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the DPHI DAC of a REB")
    public void setDphiDac(int reb, int value) {
        reb(reb).dphiDac = value;
        publish();
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the state publication period")
    public void setUpdatePeriod(int period) {
        getAgentPeriodicTaskService().setPeriodicTaskPeriod(PUBLISH_TASK, Duration.ofMillis(period));
        publish();
    }
}
