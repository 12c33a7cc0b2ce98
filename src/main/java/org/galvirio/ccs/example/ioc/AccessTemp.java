package org.galvirio.ccs.example.ioc;

/** AccessTemp
 * Le principe du IoC
 * Ne pas creer une dependance avec une classe ou module 
 * mais creer une dependance avec une interface de cette classe ou module 
 * Methode readTemp est implementee dans AccessTempMod.java
 */
public interface AccessTemp {

    /**
     * Callers depend only on this method, not on a concrete driver class.
     */
    double readTemp();
}
