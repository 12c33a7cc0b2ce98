/*
 * Supplies fixed, pattern-based map values for every level of the focal plane (raft, REB, CCD,
 * amplifier) without reading any live data. Each getValue overload picks a colour, a split flag or
 * one of the shared NONE and EMPTY markers from one or two of its indices, and may also return
 * null. The raft level asks FocalPlane for the raft type first, so corner rafts differ from the
 * rest. getModel hands back this same instance, so every descriptor shares one model.
 */
package org.galvirio.ccs.subsystem.focalplane.ui.fpmap;

import java.awt.Color;
import java.io.Serializable;
import java.util.Random;

public class FakeModel3 extends AbstractFocalPlaneMapModel {

    private String name;
    private static Random random = new Random();

    public FakeModel3( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Ignores the descriptor, so any value, null included, yields this instance.
     */
    public FocalPlaneMapModel getModel( Serializable descriptor ) {
        return this;
    }

    @Override
    public FocalPlaneMapValue getValue() {
        FocalPlaneMapValue v = new FocalPlaneMapValue();
        v.bgColor = Color.BLACK;
        v.toolTip = "Default";
        return v;
    }

    /**
     * Rafts that FocalPlane calls non-science, such as (0,4), get EMPTY. Science rafts are chosen
     * by column: raft (0,1) is green, column 1 gives NONE, column 2 gives null, and columns 3 and
     * up are magenta with split set.
     */
    @Override
    public FocalPlaneMapValue getValue( int raftX, int raftY ) {
        CCDType type = FocalPlane.getType( raftX, raftY );
        if( type == CCDType.SCIENCE ) {
            switch( raftX ) {
                case 0:
                    FocalPlaneMapValue v = new FocalPlaneMapValue();
                    v.bgColor = Color.GREEN;
                    return v;
                case 1:
                    return FocalPlaneMapValue.NONE;
                case 2:
                    return null;
                default:
                    v = new FocalPlaneMapValue();
                    v.bgColor = Color.MAGENTA;
                    v.setSplit( true );
                    return v;
            }
        }
        else {
            return FocalPlaneMapValue.EMPTY;
        }
    }

    @Override
    public FocalPlaneMapValue getValue( int raftX, int raftY, int reb ) {
        // Only reb and raftX matter: reb 0 is red, reb 1 is blue and split, and a higher reb gives
        // null in column 3 but NONE in every other column.
        switch( reb ) {
            case 0:
                FocalPlaneMapValue v = new FocalPlaneMapValue();
                v.bgColor = Color.RED;
                return v;
            case 1:
                v = new FocalPlaneMapValue();
                v.bgColor = Color.blue;
                v.setSplit( true );
                return v;
            default:
                return raftX == 3 ? null : FocalPlaneMapValue.NONE;
        }
    }

    @Override
    public FocalPlaneMapValue getValue( int raftX, int raftY, int reb, int ccdY ) {
        // Only ccdY decides: 0 is yellow, 1 is pink and split, any other row gives NONE.
        switch( ccdY ) {
            case 0:
                FocalPlaneMapValue v = new FocalPlaneMapValue();
                v.bgColor = Color.YELLOW;
                return v;
            case 1:
                v = new FocalPlaneMapValue();
                v.bgColor = Color.PINK;
                v.setSplit( true );
                return v;
            default:
                return FocalPlaneMapValue.NONE;
        }
    }

    @Override
    public FocalPlaneMapValue getValue( int raftX, int raftY, int reb, int ccdY, int ampX, int ampY ) {
        // Even ampX always gives null. Odd ampX gives orange only with even ampY, so (1,0) is
        // orange and (1,1) is null.
        if( ampX % 2 == 0 ) {
            return null;
        }
        else if( ampY % 2 == 0 ) {
            FocalPlaneMapValue v = new FocalPlaneMapValue();
            v.bgColor = Color.ORANGE;
            return v;
        }
        return null;
    }

}
