/*
 * Subclass of FilterClampModule that adds no members and inherits all its behaviour.
 */
package org.galvirio.ccs.subsystems.fcs;

public class FilterClampXplusModule extends FilterClampModule
{
   
    
   
}
