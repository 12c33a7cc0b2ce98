import org.galvirio.ccs.subsystem.ats.SimAts

// The ATS stand-in, agent "ats".
main (SimAts, "ats")
