import org.galvirio.ccs.Subsystem
import org.galvirio.ccs.messaging.StatusAggregator
import org.galvirio.ccs.subsystem.rafts.FitsService
import org.galvirio.ccs.subsystem.rafts.REBDevice
import org.galvirio.ccs.subsystem.ts8.TS8Subsystem
import org.galvirio.ccs.utilities.ccd.CCDType

// The TS8 raft test stand, agent "ts8": raft R00 of ITL CCDs read by three REBs, and the FITS
// headers of its images, whose test-stand values the status aggregator keeps from the agent "ts"
// (primary.spec, extended.spec).
ts8 (Subsystem, "ts8") {
    main (TS8Subsystem, "R00", CCDType.ITL)
    fitsService (FitsService)
    statusAggregator (StatusAggregator)
    (0..2).each { "Reb$it" (REBDevice, id: it) }
}
