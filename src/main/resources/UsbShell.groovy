import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.bus.data.AgentInfo
import org.galvirio.ccs.drivers.usb.TestUsbLib

// The USB library's test shell, as a component whose commands the console reaches.
main (Subsystem, "usb-shell", AgentInfo.AgentType.WORKER) {
    usb (TestUsbLib)
}
