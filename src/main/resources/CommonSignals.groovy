// The signal modules of subsystem.common in one subsystem of the older module generation: a
// signal generator whose values a low-pass filter smooths; the filtered signal goes to a
// threshold monitor (alarms past +-1.5, cleared inside +-1.0), a PID feedback loop and, with the
// signal's time derivative, an adder. The sequencer runs its "startup" steps when the subsystem
// starts. Settings: signals/type (SINE, SQUARE or TRIANGLE), signals/frequency (Hz).
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.common.Adder
import org.galvirio.ccs.subsystem.common.Filter
import org.galvirio.ccs.subsystem.common.PIDFeedbackLoop
import org.galvirio.ccs.subsystem.common.PlottingModule
import org.galvirio.ccs.subsystem.common.Sequencer
import org.galvirio.ccs.subsystem.common.SignalGenerator
import org.galvirio.ccs.subsystem.common.ThresholdMonitor
import org.galvirio.ccs.subsystem.common.TimeDerivative

main (Subsystem, "signals", AgentInfo.AgentType.WORKER) {
    signal (SignalGenerator, signalType: buildProperties.getProperty("signals/type", "SINE"),
            frequency: buildProperties.getProperty("signals/frequency", "0.05"), amplitude: 2.0, output: "signal")
    filter (Filter, filterType: "lowpassfir", rate: 1.0, cutFreq1: 0.2, attenuation: 40.0, input: "signal", output: "filtered")
    threshold (ThresholdMonitor, input: "filtered", highLimit: 1.5, highLimitClear: 1.0, lowLimit: -1.5, lowLimitClear: -1.0)
    pid (PIDFeedbackLoop, input: "filtered", output: "correction", target: 0.0, gain: 0.5, minCorr: -5.0, maxCorr: 5.0)
    slope (TimeDerivative, input: "signal", output: "slope")
    sum (Adder, input1: "filtered", input2: "slope", output: "sum")
    plot (PlottingModule, input: "sum")
    sequencer (Sequencer, sequence: ["label startup", "callMethod pid resetIntegral", "sleepMillis 100", "stop"])
}
