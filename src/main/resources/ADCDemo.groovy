// The ADC demo module in a subsystem: each tick reads the temperature from analog input 0 of
// the DMM I/O board at its base address (the driver falls back to a dummy board when the port
// I/O library is missing).
import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystems.demo.ADCDemoModule

main (Subsystem, "adc-demo", AgentInfo.AgentType.WORKER) {
    adc (ADCDemoModule, tickMillis: 2000)
}
