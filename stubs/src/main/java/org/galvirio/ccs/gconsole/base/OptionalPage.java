// Stand-in for the graphical console host (not available here): the older name of an optional
// page, kept by plugins written for the older console.
package org.galvirio.ccs.gconsole.base;

/** An optional page (see {@link org.galvirio.ccs.gconsole.services.optpage.OptionalPage}). */
public interface OptionalPage extends org.galvirio.ccs.gconsole.services.optpage.OptionalPage {
}
