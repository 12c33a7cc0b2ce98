package org.galvirio.ccs.framework; public interface Configurable {}
