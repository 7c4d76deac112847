package org.objectweb.lewys.filtering;

/**
 * Hybrid Filter combines SwingFilter[] and SlideFilter[] algorithms by choosing the one which returns the smallest set of key data points.
 * <p><ul>
 * <li> if SwingFilter[] responds on the current data point and SlideFilter[] does not respond, then the hybrid filter switches to the SlideFilter[] and returns no point;</li>
 * <li> if SlideFilter[] responds on the current data point and SwingFilter[] does not respond, then the hybrid filter switches to the SwingFilter[] and returns no point;</li>
 * <li> if both filters respond on the current data point (or the single filter in use responds), then the hybrid filter returns the slide filter's key point and goes back to using both filters;</li>
 * <li> if both filters return no data point, then the hybrid filter also returns no point.</li>
 * </ul>
 * <br>When a key data point is returned, the two filters are reset from that key point and the current data point.
 *
 */
public class HybridFilter extends Filter{


	// swing filter object
	private SwingFilter swingFilter;

	// slide filter object
	private SlideFilter slideFilter;

	// logical value indicating the id of the in-use filter
	private int usedFilter;

	private static final int BOTH = 0;

	private static final int SWING = 1;

	private static final int SLIDE = 2;


	/**
	 * Hybrid Filter constructor .
	 */
	public HybridFilter(){
		this(0.0);
	}

	/**
	 * Hybrid Filter constructor.
	 * @param precisionWidth width of admissible filtering approximation error
	 */
	public HybridFilter(double precisionWidth){

		super();

		// assign the given precisionWidth
		this.precisionWidth = precisionWidth;

		// initialize usedFilter
		usedFilter = BOTH;

		// create swing and slide filter
		swingFilter = new SwingFilter(precisionWidth);
		// The slide filter gets half the width: 10.0 gives swing 10.0 and slide 5.0.
		slideFilter = new SlideFilter(precisionWidth/2);
	}

	/**
	 * Implemented abstract method from class Filter.
	 */
	@Override
	public SignalPoint[] getKeyPoint(SignalPoint point){


		// obtain points from sliding window(s): depends if we are applying one or two filters
		SignalPoint[] swingPoint = null;
		SignalPoint[] slidePoint = null;

		// updates the number of points observed by the filter 
		observedPointsCount ++;

		// condition for using the two filters in parallel
		if (usedFilter == BOTH){
			swingPoint = swingFilter.getKeyPoint(point);
			slidePoint = slideFilter.getKeyPoint(point);
		}
		// condition for using only the swing filter [Filter1]
		else if (usedFilter == SWING){
			// With one filter in use, both results alias the same array. Its answer therefore
			// falls into the both-respond branch below and is returned as slidePoint, even in
			// SWING mode.
			swingPoint = swingFilter.getKeyPoint(point);
			slidePoint = swingPoint;
		}
		// condition for using only the slide filter [Filter2]
		else if (usedFilter == SLIDE){
			slidePoint = slideFilter.getKeyPoint(point);
			swingPoint = slidePoint;
		}
		// condition in which no filter returns a key point
		if ((swingPoint == null) && (slidePoint == null)) return null;

		// condition in which only the slide filter returns a key point: keep using the swing filter
		else if ((swingPoint == null) && (slidePoint != null)){
			// The slide filter's key point is dropped, and that filter is not fed again until the
			// reset below.
			usedFilter = SWING;
			return null;
		}

		// condition in which only the swing filter returns a key point: keep using the slide filter
		else if ((swingPoint != null) && (slidePoint == null) ){
			usedFilter = SLIDE;
			return null;
		}
		// condition in which both results hold a key point: return the slide filter's one
		else if ((swingPoint != null) && (slidePoint != null) ){

			// the next time the two filters will be used
			usedFilter = BOTH;

			// reset the two filters with the new connecting line
			swingFilter.reset(slidePoint[0],point);
			// Resetting both filters, including the one left idle in single-filter mode, brings
			// them back in step from the returned key point and the current point.
			slideFilter.reset(slidePoint[0],point);

			// updates the first time of the filtering process
			if (observedPointsCount==1) firstTime = (long) slidePoint[0].getTime();
			// updates the last time of the filtering process
			lastTime = (long) slidePoint[0].getTime();

			return slidePoint;

		}

		// The four branches above cover every null combination; this return only satisfies the
		// compiler.
		return null;
	}
}
