/*
 * Keeps varargs given either after a String or as Integers alone, and reports how many were
 * received.
 */
package org.galvirio.ccs.description;

public class ComponentWithVarargsParms {
    Object args[];
    Integer intArgs[];
    String parm0;

    public ComponentWithVarargsParms(String parm0,Object... args){
        this.args=args;
        this.parm0=parm0;
    }

    public ComponentWithVarargsParms(Integer... args){
        this.intArgs=args;
        this.parm0=null;
    }

    public int getParmsSize(){
        // -1 means the other constructor ran. An empty varargs call still creates an array and so
        // gives 0.
        if (args==null) return -1;
        return args.length;
    }

    public int getIntParmsSize(){
        if (intArgs==null) return -1;
        return intArgs.length;
    }


}
