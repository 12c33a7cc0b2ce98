import org.galvirio.ccs.configuration.SimpleConfigurableModule
import org.galvirio.ccs.framework.ConfigurableComponent
import org.galvirio.ccs.framework.Module

// Modules below a main module, and configurable components below a top one.
main (SimpleConfigurableModule, "main", 1000, 1, 2, 3) {
    module1 (Module, "module1")
    module2 (Module, "module2")
    cfTop (ConfigurableComponent) {
        cf1 (ConfigurableComponent)
        cf2 (ConfigurableComponent)
    }
}
