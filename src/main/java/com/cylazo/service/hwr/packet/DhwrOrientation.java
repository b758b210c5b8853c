/*
 * Pairs a direction for the x axis with one for the y axis, each increasing or decreasing, and
 * compares by those two values.
 */
package com.cylazo.service.hwr.packet;

import java.io.Serializable;

public class DhwrOrientation implements Serializable {
	
	private static final long serialVersionUID = 3380184287023301246L;
    
	public enum Orientation { INCREASING, DECREASING }
	
	public Orientation x;
	public Orientation y;
	
	public DhwrOrientation( Orientation x, Orientation y ) {
		super();
		
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Any object that is not a DhwrOrientation, including null, is unequal. Null axes compare
	 * without error because == is used, and hashCode hashes the same two fields, which keeps the
	 * two methods consistent.
	 */
	@Override
    public boolean equals( Object object ) {
        if ( !( object instanceof DhwrOrientation ) )
            return false;
        DhwrOrientation orientation = (DhwrOrientation) object;
        return ( x == orientation.x && y == orientation.y );
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash( x, y );
    }

}
