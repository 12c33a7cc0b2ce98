/*
 * Accepts inputs but produces nothing; processInput returns null for every value.
 */
package org.galvirio.ccs.subsystem.common;

public class PlottingModule extends UnaryOpModule {

    private static final long serialVersionUID = -7232372511270847999L;

    @Override
    public Object processInput(String input, String output, Object val, long timeStamp) {
        return null;
    }

}
