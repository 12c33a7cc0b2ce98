/*
 * Declares a channels filter that adds no behavior of its own, only a category name constant.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.filter;

import org.galvirio.ccs.gconsole.base.filter.AbstractChannelsFilter;

public class FocalPlaneFilter extends AbstractChannelsFilter {

    /**
     * Public category label for this filter type.
     */
    public final static String CATEGORY = "FocalPlaneFilter";

}
