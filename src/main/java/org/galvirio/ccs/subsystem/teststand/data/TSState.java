/*
 * Holds one snapshot of a test stand for publishing. Three values are fixed at construction: the
 * stand's state, its configuration state and its publishing period. Readings and settings are
 * filled in afterwards by setters. Nothing is validated; a number never set stays 0 and a text
 * never set stays null.
 */
package org.galvirio.ccs.subsystem.teststand.data;

import java.io.Serializable;

/**
 * The state of a test stand, published by its agent under the key {@link #KEY}: its state and
 * configuration state, the period at which it publishes (ms), the bias supply and picoammeter
 * readings, the lamp, monochromator, shutter and photodiode settings, the filter, and a warning.
 * It travels encoded field by field, {@code TSState/<field>}.
 */
public class TSState implements Serializable {

    /**
     * Also the prefix of each encoded field's key; TSGUI strips it and the following separator to
     * get the field's name.
     */
    public static final String KEY = "TSState";
    /**
     * Part of Java serialization: changing it makes objects serialized with the old value
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These three are final and have no setters, so a new object is needed when any of them
     * changes.
     */
    private final int tsstate;
    private final int cfgstate;
    private final long tickMillis;
    /**
     * The fields below are mutable, default to 0 or null, and are set one at a time; a reader sees
     * whatever was set before the object was published.
     */
    private double volts;
    private double BIAS_curr;
    private int BIASon;
    private double curr;
    private double temp;
    private double vac;
    private double lmpPwr;
    private double wl;
    private double sw1;
    private double sw2;
    private int xedpos;
    private int shutpos;
    /**
     * The text fields start null, so a consumer must handle a field that was never set.
     */
    private String srctype;
    private String monotype;
    private int PDcnt;
    private double PDnplc;
    private String PDtype;
    private String BIAStype;
    private String filter;
    /**
     * Null until a warning is set.
     */
    private String warning;

    /**
     * Only the three fixed values are taken here; every other field keeps its default until its
     * setter is called.
     */
    public TSState(int tsstate, int cfgstate, long tickMillis) {
        this.tsstate = tsstate;
        this.cfgstate = cfgstate;
        this.tickMillis = tickMillis;
    }

    public int getTsstate() {
        return tsstate;
    }

    public int getCfgstate() {
        return cfgstate;
    }

    public long getTickMillis() {
        return tickMillis;
    }

    public double getVolts() {
        return volts;
    }

    public void setVolts(double volts) {
        this.volts = volts;
    }

    /**
     * Getter and setter names keep the fields' own spelling, such as BIAS_curr and PDnplc, so
     * renaming a field means renaming its accessors to match.
     */
    public double getBIAS_curr() {
        return BIAS_curr;
    }

    public void setBIAS_curr(double BIAS_curr) {
        this.BIAS_curr = BIAS_curr;
    }

    public int getBIASon() {
        return BIASon;
    }

    public void setBIASon(int BIASon) {
        this.BIASon = BIASon;
    }

    public double getCurr() {
        return curr;
    }

    public void setCurr(double curr) {
        this.curr = curr;
    }

    public double getTemp() {
        return temp;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }

    public double getVac() {
        return vac;
    }

    public void setVac(double vac) {
        this.vac = vac;
    }

    public double getLmpPwr() {
        return lmpPwr;
    }

    public void setLmpPwr(double lmpPwr) {
        this.lmpPwr = lmpPwr;
    }

    public double getWl() {
        return wl;
    }

    public void setWl(double wl) {
        this.wl = wl;
    }

    public double getSw1() {
        return sw1;
    }

    public void setSw1(double sw1) {
        this.sw1 = sw1;
    }

    public double getSw2() {
        return sw2;
    }

    public void setSw2(double sw2) {
        this.sw2 = sw2;
    }

    public int getXedpos() {
        return xedpos;
    }

    public void setXedpos(int xedpos) {
        this.xedpos = xedpos;
    }

    public int getShutpos() {
        return shutpos;
    }

    public void setShutpos(int shutpos) {
        this.shutpos = shutpos;
    }

    public String getSrctype() {
        return srctype;
    }

    public void setSrctype(String srctype) {
        this.srctype = srctype;
    }

    public String getMonotype() {
        return monotype;
    }

    public void setMonotype(String monotype) {
        this.monotype = monotype;
    }

    public int getPDcnt() {
        return PDcnt;
    }

    public void setPDcnt(int PDcnt) {
        this.PDcnt = PDcnt;
    }

    public double getPDnplc() {
        return PDnplc;
    }

    public void setPDnplc(double PDnplc) {
        this.PDnplc = PDnplc;
    }

    public String getPDtype() {
        return PDtype;
    }

    public void setPDtype(String PDtype) {
        this.PDtype = PDtype;
    }

    public String getBIAStype() {
        return BIAStype;
    }

    public void setBIAStype(String BIAStype) {
        this.BIAStype = BIAStype;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
