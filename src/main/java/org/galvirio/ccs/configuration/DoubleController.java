/*
 * Parses text into a Double and rejects values below 2: "1.5" throws IllegalArgumentException,
 * while "2" returns 2.0.
 */
package org.galvirio.ccs.configuration;

import org.galvirio.ccs.config.Constraints;

public class DoubleController  implements Constraints.Controler{

    @Override
    public Object control(String value) {
        Double res = new Double(value);
        if(res<2){
            throw new IllegalArgumentException(" value should be more than 2 : "+res);
        }
        return res;
    }
    
}
