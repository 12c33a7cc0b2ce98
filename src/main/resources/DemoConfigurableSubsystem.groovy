import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.subsystem.demo.main.DemoConfigurable

// The demo subsystem with one configurable component.
main (Subsystem, "demo-subsystem", AgentInfo.AgentType.WORKER) {
    configurable (DemoConfigurable, info: "demo configurable", doubleValue: 2.5, min: 1, max: 8,
            currentParms: [a: 1, b: 2])
}
