package org.objectweb.lewys.filtering;

/**
 * SignalPoint is one value of a time series at its time.
 */
public class SignalPoint{

	/**
	 * Times are doubles; FilterManager passes long timestamps in and casts key point times back to
	 * long.
	 */
	private double time;

	private double value;

	/**
	 * Creates the point of the given value at the given time.
	 */
	public SignalPoint(double time, double value){
		this.time = time;
		this.value = value;
	}

	/**
	 * Returns the time of the point.
	 */
	public double getTime(){
		return time;
	}

	/**
	 * Returns the value of the point.
	 */
	public double getValue(){
		return value;
	}
}
