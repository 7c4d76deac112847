package org.objectweb.lewys.filtering;

import java.util.ArrayList;

/**
 * Slide Filter approximates the series by lines that pass within precisionWidth of every point
 * of their segment, its key point counted as one of them. It keeps the steepest and the
 * flattest such lines; a point that no line between the two reaches closes the segment halfway
 * between them. Joined key points keep every point within twice precisionWidth.
 */
public class SlideFilter extends Filter{

	// points of the current segment, its key point first
	private ArrayList points = new ArrayList();

	// steepest line as {time, value at that time, slope}
	private double[] upperLine;

	// flattest line as {time, value at that time, slope}
	private double[] lowerLine;

	/**
	 * Slide Filter constructor.
	 * @param precisionWidth width of admissible filtering approximation error
	 */
	public SlideFilter(double precisionWidth){
		this.precisionWidth = precisionWidth;
	}

	/**
	 * Implemented abstract method from class Filter.
	 */
	@Override
	public SignalPoint[] getKeyPoint(SignalPoint point){
		observedPointsCount ++;
		// the first point is a key point, returned alone
		if (points.isEmpty()){
			reset(point, point);
			return new SignalPoint[]{point};
		}
		double time = point.getTime();
		// out of reach: no line between the two passes within precisionWidth of the point
		if (points.size() > 1 && (valueAt(lowerLine, time) > point.getValue() + precisionWidth || valueAt(upperLine, time) < point.getValue() - precisionWidth)){
			double lastTime = ((SignalPoint) points.get(points.size()-1)).getTime();
			// The key point lies at the last joined point's time, midway between the two lines:
			// upper 12 and lower 8 there give 10.
			SignalPoint key = new SignalPoint(lastTime, (valueAt(upperLine, lastTime) + valueAt(lowerLine, lastTime))/2);
			// The rejected point opens the next segment.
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
		points.clear();
		points.add(keyPoint);
		// A point at the key point's time is left out, as pivot would divide by zero on it.
		if (point.getTime() != keyPoint.getTime()) add(point);
	}

	// adds a point that some line between the two reaches, and narrows the two lines to it
	private void add(SignalPoint point){
		double time = point.getTime();
		double top = point.getValue() + precisionWidth;
		double bottom = point.getValue() - precisionWidth;
		// Both lines are unset while only the key point is held.
		boolean first = points.size() == 1;
		// a steepest line above the point's top turns down about that top
		if (first || valueAt(upperLine, time) > top) upperLine = pivot(time, top, -precisionWidth, 1);
		// a flattest line below the point's bottom turns up about that bottom
		if (first || valueAt(lowerLine, time) < bottom) lowerLine = pivot(time, bottom, precisionWidth, -1);
		points.add(point);
	}

	// the steepest line (sign 1) through (time, value) that stays above the bottom of every point
	// of the segment, or the flattest (sign -1) that stays below their tops; offset moves a point
	// to that bound
	private double[] pivot(double time, double value, double offset, double sign){
		double slope = Double.POSITIVE_INFINITY;
		for (int i=0; i<points.size(); i++){
			SignalPoint p = (SignalPoint) points.get(i);
			// Example: key point (0,0), width 1, point (1,0) gives an upper line through (1,1)
			// with slope 2 and a lower line through (1,-1) with slope -2.
			slope = Math.min(slope, sign * (value - p.getValue() - offset) / (time - p.getTime()));
		}
		return new double[]{time, value, sign * slope};
	}

	private static double valueAt(double[] line, double time){
		return line[1] + line[2] * (time - line[0]);
	}
}
