package org.objectweb.lewys.filtering;

/**
 * Swing Filter approximates the series by segments that start at their key point. It keeps the
 * highest and the lowest slope of the lines from the key point that pass within precisionWidth
 * of every point since; a point that no slope between the two reaches closes the segment on
 * the middle slope. Joined key points keep every point within precisionWidth.
 */
public class SwingFilter extends Filter{

	// key point the current segment starts from
	private SignalPoint keyPoint;

	// last point of the current segment
	private SignalPoint lastPoint;

	/**
	 * Highest admissible slope from the key point.
	 */
	private double upperSlope;

	private double lowerSlope;

	/**
	 * Swing Filter constructor.
	 * @param precisionWidth width of admissible filtering approximation error
	 */
	public SwingFilter(double precisionWidth){
		this.precisionWidth = precisionWidth;
	}

	/**
	 * Implemented abstract method from class Filter.
	 */
	@Override
	public SignalPoint[] getKeyPoint(SignalPoint point){
		observedPointsCount ++;
		// the first point is a key point, returned alone
		if (keyPoint == null){
			reset(point, point);
			return new SignalPoint[]{point};
		}
		double dt = point.getTime() - keyPoint.getTime();
		// out of reach: no slope between the two passes within precisionWidth of the point
		if (lastPoint != keyPoint && (keyPoint.getValue() + lowerSlope*dt > point.getValue() + precisionWidth || keyPoint.getValue() + upperSlope*dt < point.getValue() - precisionWidth)){
			// Closes at the last joined point on the middle slope: key (0,10), slopes 3 and 1,
			// last point at time 2 give 14.
			SignalPoint key = new SignalPoint(lastPoint.getTime(), keyPoint.getValue() + (upperSlope + lowerSlope)/2 * (lastPoint.getTime() - keyPoint.getTime()));
			reset(key, point);
			return new SignalPoint[]{key};
		}
		add(point);
		return null;
	}

	/**
	 * Starts the next segment from the key point through the point; with the key point as both
	 * arguments, the segment holds the key point alone.
	 */
	public void reset(SignalPoint keyPoint, SignalPoint point){
		this.keyPoint = keyPoint;
		lastPoint = keyPoint;
		// A point at the key point's time is left out, as add would divide by zero.
		if (point.getTime() != keyPoint.getTime()) add(point);
	}

	// narrows the slopes to the lines that pass within precisionWidth of the point
	private void add(SignalPoint point){
		double dt = point.getTime() - keyPoint.getTime();
		// Example: key (0,0), width 2, point (4,4) gives slopes 1.5 and 0.5.
		double upper = (point.getValue() + precisionWidth - keyPoint.getValue()) / dt;
		double lower = (point.getValue() - precisionWidth - keyPoint.getValue()) / dt;
		// the first point after the key point sets both slopes
		boolean first = lastPoint == keyPoint;
		upperSlope = first ? upper : Math.min(upperSlope, upper);
		lowerSlope = first ? lower : Math.max(lowerSlope, lower);
		lastPoint = point;
	}
}
