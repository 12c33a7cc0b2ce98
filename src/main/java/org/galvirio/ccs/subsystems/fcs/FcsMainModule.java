/*
 * Coordinates the filter-changer hardware modules: it looks up the carousel and autochanger
 * modules, places the named filters on carousel sockets and publishes both modules' status when
 * initialised. It then serves operator commands. Each filter command first passes
 * controlFilterName and is then routed to the carousel or the autochanger, depending on where the
 * filter currently sits. Moving a filter online is a fixed handover sequence between the two
 * modules, which first returns any filter already on the autochanger trucks to the carousel.
 * Updates observed from other modules are republished under their own names.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.FilterLocation;

/**
 * FCS Main module class.
 */
public class FcsMainModule extends Module 
{

    private static final long serialVersionUID = 7669526660659959402L;
    private CarouselModule carousel;
    private AutoChangerModule autochanger;
    private Double standbyPosition;
    /**
     * Filters keyed by name; locateFilters needs entries for filterU, filterG, filterR, filterI,
     * filterZ and filterY before initModule runs, and a missing filterY makes initialisation fail
     * with a NullPointerException.
     */
    private Map<String, Filter> filters = new HashMap<String, Filter>();
    /**
     * Prefix for the strings returned by the public move commands and by printFilters.
     */
    private static final String ack = "[FCSMainModule]";
 
    public FcsMainModule()
        {}
    
    @Override
    public void initModule()
    {
        log.info("[FcsMainModule] Initializing the FCS Main module ");
        try
        { 
            // The casts throw ClassCastException if the named module has another type; like any
            // RuntimeException here, it is logged as fatal and rethrown below.
            carousel = ((CarouselModule) getModule("carousel"));
            autochanger = ((AutoChangerModule) getModule("autochanger"));
            // Filters are placed on the carousel before the autochanger trucks are located, and
            // both are done before the first status is published.
            locateFilters();
            autochanger.locateTrucks();

            log.info("SUBSYSTEM NAME= " + getSubsystem().getName());

            publishData(CarouselModule.publishedByCarouselOutputName, carousel.getStatusData());
            publishData(AutoChangerModule.publishedByAutoChangerOutputName, autochanger.getStatusData());
        }        
        catch (RuntimeException e) 
        {
            // The exception is rethrown after logging, so the framework still sees initialisation
            // fail.
            log.fatal("[FcsMainModule] ERROR: " + this.name + " Initialization failed for FCS main module : " + e.getMessage());
            throw e;
        }        
    }

    @Override
    public void processUpdate(Observable source, ValueUpdate v)
    {
        // Forwards each observed value under its own name, so the subsystem publishes what the
        // clamps and other modules report.
        publishData(v.getName(), v.getValue());
    }
  
    /**
     * Iterates a HashMap, so filter order in the text is unspecified; only filters on the carousel
     * get position, socket and standby details.
     */
    public String printFilters()
    {
        String message = ack + " printFilters \n ";
        for (String key : filters.keySet())
        {
            message += filters.get(key).getName() +  " " + filters.get(key).getFilterLocation();
            if (filters.get(key).isOnCarousel()) 
            {
                message += " position: " +  carousel.getFilterPosition(filters.get(key));
                message += " socket number: " + carousel.getSocketNumber(filters.get(key));
                message += " standby position: " + carousel.getStandbyPositionForFilter(filters.get(key));
            }
            message += " \n ";
        }
        log.info(message);
        return message;
    }

    public String displayData()
    {
        StringBuilder sb = new StringBuilder("Data published by ");
        sb.append(getContext().getSubsystem().getName()).append("\n  ");
        sb.append(CarouselModule.publishedByCarouselOutputName);
        sb.append(carousel.getStatusData().toString()).append("\n  ");
        sb.append(AutoChangerModule.publishedByAutoChangerOutputName);
        sb.append(autochanger.getStatusData().toString());
            return sb.toString();
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(getName());
        sb.append(carousel.toString());
        sb.append(autochanger.toString());
        return sb.toString();
    }
    
    public void shutdown()
    {
        getContext().getSubsystem().shutdown();
    }
    
    /**
     * Matching is exact and case-sensitive, so "Carousel" is rejected; the fliprail is stopped
     * through the autochanger that owns it.
     */
    public String stop(String moduleName)
        throws IllegalArgumentException
    {
    	if (moduleName == null) 
            throw new IllegalArgumentException("Please enter the FCS subsystem you want to stop : carousel, autochanger or fliprail");
    	else if (moduleName.equals("carousel"))
            return carousel.stopMotion();
        else if (moduleName.equals("autochanger"))
            return autochanger.stopMotion();
        else if (moduleName.equals("fliprail"))
            return autochanger.getFliprail().stopMotion();
        else 
            throw new IllegalArgumentException("Bad module name : must be carousel or autochanger or fliprail ");
    }
    
    public String moveFilterToOnline(Object filterName)
        throws InterruptedException, IllegalArgumentException, BadCommandException, ErrorInCommandExecutionException, 
		HardwareErrorDetectedException
    {    
    	// Validation runs first, so the String casts below cannot fail and the filter is known and
    	// inside the camera.
    	controlFilterName(filterName);
        log.info("Filter to move : " + filterName);
        log.info("Filter location :" + getFilterByName((String)filterName).getFilterLocation());
        // Delegates to the private overload and prefixes its result with ack, including its panic
        // text.
        return (ack + moveFilterToOnline(getFilterByName((String)filterName)));
    }
    
    public String moveFilterToStandby(Object filterName)
        throws InterruptedException, IllegalArgumentException, BadCommandException, ErrorInCommandExecutionException
    {
    	controlFilterName(filterName);
        log.info("Filter to move : " + filterName);
        log.info("Filter location : " + getFilterByName((String)filterName).getFilterLocation());
        return (ack + moveFilterToStandby(getFilterByName((String)filterName)));
    }

    /**
    * Positions filters on the carousel sockets, engages the clamps contact and marks filterY as out of the camera.
    */
    private void locateFilters()
    {
        // Socket indices 0 to 4 are a fixed assignment of five filters; filterY gets no socket and
        // is marked OUT, so controlFilterName later rejects commands for it.
        carousel.getSockets()[0].putFilterOnSocket(filters.get("filterU"));
        carousel.getSockets()[1].putFilterOnSocket(filters.get("filterG"));
        carousel.getSockets()[2].putFilterOnSocket(filters.get("filterR"));
        carousel.getSockets()[3].putFilterOnSocket(filters.get("filterI"));
        carousel.getSockets()[4].putFilterOnSocket(filters.get("filterZ"));
        // Clamp contacts are engaged only after all five sockets hold their filters.
        carousel.engageClampsContact();
        filters.get("filterY").setFilterLocation(FilterLocation.OUT);
    }
    
    private String moveFilterToOnline(Filter filter)
        throws InterruptedException, BadCommandException, ErrorInCommandExecutionException, HardwareErrorDetectedException
    {
        // Any command is refused while either mechanism is still in motion; the caller must wait
        // or send stop.
        if (carousel.isRotating() || autochanger.isMoving()) 
            throw new BadCommandException(this.getName() + " Please wait the end of the last command or send a stop command.");
        else if (filter == autochanger.getFilterOnTrucks()) 
        {
            // A filter already on the trucks needs no carousel exchange, only the autochanger
            // move.
            return autochanger.moveFilterToOnline(filter);
        }
        else if (filter.isOnCarousel()) 
        {
            // Trucks holding a different filter must hand it back at standby first, so the
            // carousel's readiness is checked before anything moves.
            if (!autochanger.isEmpty()) 
            {
                // give the filter currently on the trucks back to the carousel first
                Filter filterOnTrucks = autochanger.getFilterOnTrucks();
                if (!carousel.isReadyToGrabbeAFilterAtStandby()){
                    throw new ErrorInCommandExecutionException(this.getName() + "/Carousel is not ready to grabbe a filter at standby position");
                }
                // Handover order: the trucks bring their filter to standby, the carousel grabs it,
                // and only then does the autochanger let go, so the filter is held throughout.
                autochanger.moveFilterToStandby(filterOnTrucks);
                carousel.grabbeFilterAtStandby(filterOnTrucks);
                autochanger.unGrabbeFilterAtStandby();
            }
            // Same handover in the other direction. The carousel brings the target to standby, the
            // autochanger grabs it before the carousel ungrabs, and the autochanger carries it
            // online. Then the carousel clamps are released and the online clamp is closed.
            carousel.moveFilterToStandby(filter);
            autochanger.grabbeFilterAtStandby(filter);
            carousel.ungrabbeFilterAtStandby(filter);
            autochanger.moveFilterToOnline(filter);
            carousel.releaseClamps();
            autochanger.closeOnlineClamp();
            return this.getName() + ": command moveFilterToOnline completed / filter on line: " + filter.getName();
        }
        else 
        {
            // The inconsistent location is logged and returned as text rather than thrown, so the
            // caller receives it as a normal reply.
            String message =  "Panic : filter is neither on carousel, neither on autochanger";
            log.error(message);
            return (message);
        }
    }

    /**
     * Returns null when the filter is on neither mechanism, which the public overload then appends
     * to ack as the text null.
     */
    private String moveFilterToStandby(Filter filter)
        throws BadCommandException, InterruptedException, ErrorInCommandExecutionException
    {
        String message = null;
        if (filter.isOnCarousel())
        {
            message = carousel.moveFilterToStandby(filter);
        }
        else if (filter.isOnAutoChanger())
        {
            message = autochanger.moveFilterToStandby(filter);
        }
        return message;
    }
    
    public Filter getFilterAtStandby()
    {
        return carousel.getFilterAtStandby();
    }
    
    /**
     * Checks run in order: type, known name, then location. For example, "filterY" passes the
     * first two checks but fails the OUT check once locateFilters has run.
     */
    protected void controlFilterName(Object o)
        throws IllegalArgumentException
    {
    	if (!(o instanceof String))
            throw new IllegalArgumentException("Incorrect filter name : " + o);
    	String filterName = (String) o;
    	if (!filters.containsKey(filterName))
            throw new IllegalArgumentException("Unknown filter name : " + o);
    	if (getFilterByName(filterName).isUnknown())
            throw new IllegalArgumentException("Filter: " + o + " is at unknown location.");
    	if (getFilterByName(filterName).isOut())
            throw new IllegalArgumentException("Filter: " + o + " is out of the camera.");
    }

    public Filter getFilterByName(String filterName)
    {
        return filters.get(filterName);
    }
    
    public boolean isEmptyStandBy()
    {
        return false;
    }

    public boolean isEmptyOnline()
    {
        return true;
    }
    
    protected Filter getFilterOnline() 
    {
        return autochanger.getFilterOnline();
    }

    /**
     * Returns the live map, so changes made by callers affect lookups here.
     */
    public Map<String, Filter> getFilters()
    {
        return filters;
    }
    
    /**
     * Replaces the whole map; it must hold the names that locateFilters expects before initModule.
     */
    public void setFilters(Map<String, Filter> filters)
    {
        this.filters = filters;
    }

    public Double getStandbyPosition()
    {
        return this.standbyPosition;
    }
    
    public void setStandbyPosition(Double standbyPosition)
    {
        this.standbyPosition = standbyPosition;
    }
}
