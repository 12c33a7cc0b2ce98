import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20DiscControl
import org.galvirio.ccs.subsystem.vacuum.IonPumpControl
import org.galvirio.ccs.subsystem.vacuum.IonPumpDevice
import org.galvirio.ccs.subsystem.vacuum.Mks9xxDevice
import org.galvirio.ccs.subsystem.vacuum.PumpCart
import org.galvirio.ccs.subsystem.vacuum.VacMaq20Device
import org.galvirio.ccs.subsystem.vacuum.VacSimPlutoDevice
import org.galvirio.ccs.subsystem.vacuum.VacTurboDevice
import org.galvirio.ccs.subsystem.vacuum.VacuumMain
import org.galvirio.ccs.subsystem.vacuum.constants.Switches

// The vacuum agent on the stand-ins: the ion pump controller (cryostat pumps ip1 to ip6, heat
// exchanger pumps hip1 and hip2), gauges on the cryostat, the heat exchanger and the pump cart,
// a MAQ20 system with the valve relays and the foreline valves' limit switches, the two turbo
// pumps, the simulated PLC, and the pump cart on relay lines 7 (pump) and 8 (vent valve).
main (VacuumMain, pressVacuum: 1.0e-5, cryoPressChan: "cryoPressure", hxPressChan: "hxPressure") {
    monitor (Monitor, updatePeriod: 1000, publishPeriod: 2000)
    ionPump (IonPumpDevice, ipAddr: "localhost", cryoPressure: ref("cryoGauge/cryoPressure"),
            hxPressure: ref("hxGauge/hxPressure")) {
        def pumps = [ip1: 3, ip2: 4, ip3: 5, ip4: 6, ip5: 7, ip6: 8, hip1: 0, hip2: 1]
        pumps.each { pump, chan ->
            "$pump" (IonPumpControl, hwChan: chan, voltage: 5500.0, current: 0.01, power: 30.0)
            "${pump}Voltage" (Channel, hwChan: chan, type: "VOLTAGE", units: "V", description: "Ion pump $pump voltage")
        }
    }
    cryoGauge (Mks9xxDevice, devcId: "/dev/ttyMks0", relayTrip: [1.0e-4]) {
        cryoPressure (Channel, hwChan: 0, units: "Torr", description: "Cryostat pressure")
    }
    hxGauge (Mks9xxDevice, devcId: "/dev/ttyMks1") {
        hxPressure (Channel, hwChan: 0, units: "Torr", description: "Heat exchanger pressure")
    }
    cartGauge (Mks9xxDevice, devcId: "/dev/ttyMks2") {
        cartPressure (Channel, hwChan: 0, units: "Torr", description: "Pump cart pressure")
    }
    maq20 (VacMaq20Device, node: "localhost", modules: ["DIOL:S0002", "DIOL:S0003"]) {
        relays (Maq20DiscControl, modIndex: 0)
        limitSwitches (Maq20DiscControl, modIndex: 1)
    }
    CryoTurboPump (VacTurboDevice, Switches.DEVC_CRYO_TURBO, "TWISTORR_304", devcId: "/dev/ttyTurbo0") {
        cryoTurboStatus (Channel, type: "Numeric", subtype: "STATUS", description: "Cryostat turbo pump status")
    }
    HexTurboPump (VacTurboDevice, Switches.DEVC_HX_TURBO, "TWISTORR_84", devcId: "/dev/ttyTurbo1") {
        hxTurboStatus (Channel, type: "Numeric", subtype: "STATUS", description: "Heat exchanger turbo pump status")
    }
    plc (VacSimPlutoDevice)
    PumpCart (PumpCart, relays: ref("maq20/relays"), pumpLine: 7, ventLine: 8,
            pressure: ref("cartGauge/cartPressure"), target: ref("cryoGauge/cryoPressure"))
}
