import org.galvirio.ccs.configuration.SimpleConfigurableModule

// Three int parameters, 0 in the description, for the load and save sequences.
main (SimpleConfigurableModule, "main", 1000, 0, 0, 0)
