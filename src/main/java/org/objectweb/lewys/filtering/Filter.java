package org.objectweb.lewys.filtering;

/**
 * A push filter approximates a time series by straight segments joined at key points, and
 * sends on only the key points.
 */
public abstract class Filter{

	// width of admissible filtering approximation error
	protected double precisionWidth;

	// number of points observed by the filter
	protected int observedPointsCount;

	// time of the first key point
	protected long firstTime;

	// time of the last key point
	protected long lastTime;

	/**
	 * Observes the next point of the series. Returns null while the point fits the current
	 * segment, and otherwise the key points that close it. The first point is a key point.
	 */
	public abstract SignalPoint[] getKeyPoint(SignalPoint point);
}
