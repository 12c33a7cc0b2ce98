/*
 * Computes a derived channel value as the weighted average of sibling channels chosen by name
 * through configuration. validateBulkChange checks a bulk change against the sibling map, then
 * setParameterBulk applies it, resolving names to Channel objects and caching the weight total.
 * evaluateDerivedValue reads these index-aligned lists under the same lock that setParameterBulk
 * holds, so it never sees them half rebuilt.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.DerivedChannel;

public class ConfiguredAverageChannel extends DerivedChannel 
{
    /**
     * Sibling channels keyed by name; both validation and name resolution look names up here.
     */
    @LookupField(strategy=LookupField.Strategy.SIBLINGS)
    Map<String, Channel> channelMap = new HashMap<>();

    @LookupName
    private String name;

    private static final Logger LOG = Logger.getLogger(ConfiguredAverageChannel.class.getName() );

    private List<Channel> channels = new ArrayList<>();
    /**
     * Cached total of chanWeights, recomputed whenever chanWeights changes and used as the divisor
     * of the average.
     */
    private double sumWeights;
    
    @ConfigurationParameter(name = "chanNames", category = "General", description = "Names of Channels to be averaged", maxLength = -1, units = "unitless")
    protected volatile List<String> chanNames = new ArrayList<String>();

    @ConfigurationParameter(name = "chanWeights", category = "General", description = "Weights of Channels to be averaged", maxLength = -1, units = "unitless")
    protected volatile List<Double> chanWeights = new ArrayList<Double>();

    
    @Override
    public void validateBulkChange(Map<String, Object> params) 
    {
        super.validateBulkChange(params);        
        List<String> channelList = (List<String>)(params.get("chanNames"));
        List<Double> weightList = (List<Double>)(params.get("chanWeights"));  
        int len=channelList.size();

        if (weightList.size() != len)
            throw new RuntimeException(name + ": chanWeights and chanNames do not have same size");
        
        for (int i=0;i<len;i++) {
            if (channelMap.get(channelList.get(i)) == null)
                throw new RuntimeException(name+"/chanNames element "+channelList.get(i)+" not among available Channels");
            // The negated test rejects negative weights and NaN but accepts zero.
            if (! (weightList.get(i)>=0) )
                throw new RuntimeException(name+"/chanWeights element "+i+" is not positive-definite");
        }   
    }
    
    @Override
    public synchronized void setParameterBulk(Map<String, Object> params) 
    {
        super.setParameterBulk(params);
        Set<String> keys = params.keySet();
        
        // Channels are stored in chanNames order, so channel i pairs with weight i.
        if (keys.contains("chanNames")) {
           chanNames.clear();
           chanNames.addAll((List<String>)params.get("chanNames")); 
           channels.clear();
           for (int i=0;i<chanNames.size();i++)
              channels.add(channelMap.get(chanNames.get(i)));
        }
        
        if (keys.contains("chanWeights")) {
           chanWeights.clear();
           chanWeights.addAll((List<Double>)params.get("chanWeights")); 
           // The total is rebuilt from scratch: weights [1, 3] give 4.
           sumWeights = 0;
           for (int i=0;i<chanWeights.size();i++)
              sumWeights += chanWeights.get(i);
        }        
    }

    // Weighted average of the configured channel values
    @Override
    public synchronized double evaluateDerivedValue()
    {
        double sum=0;
        for (int i=0;i<channels.size();i++)
            sum += chanWeights.get(i)*channels.get(i).getValue();
        // Values 10 and 20 with weights 1 and 3 give (10 + 60) / 4 = 17.5. If every weight is
        // zero, this is 0/0, which is NaN.
        return sum/sumWeights;
    }

}
