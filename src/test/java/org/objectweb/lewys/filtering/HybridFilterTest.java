package org.objectweb.lewys.filtering;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

/**
 * Tests HybridFilter and the swing and slide filters that it runs.
 */
public class HybridFilterTest{

	/**
	 * Returns the largest distance of the points up to the last key point from the line that
	 * joins the key points; both lists are in time order.
	 */
	static double maxError(ArrayList keyPoints, ArrayList points){
		double max = 0;
		// k indexes the key point that ends the segment holding p.
		int k = 1;
		// a single key point covers only itself
		for (int i=0; i<points.size() && keyPoints.size() > 1; i++){
			SignalPoint p = (SignalPoint) points.get(i);
			while (k < keyPoints.size()-1 && ((SignalPoint) keyPoints.get(k)).getTime() < p.getTime()) k++;
			SignalPoint a = (SignalPoint) keyPoints.get(k-1);
			SignalPoint b = (SignalPoint) keyPoints.get(k);
			// Points are in time order, so none after this lies within the key points.
			if (p.getTime() > b.getTime()) break;
			double line = a.getValue() + (b.getValue()-a.getValue()) * (p.getTime()-a.getTime()) / (b.getTime()-a.getTime());
			max = Math.max(max, Math.abs(line - p.getValue()));
		}
		return max;
	}

	// a straight stretch, a jump, then noise
	private static ArrayList series(){
		ArrayList points = new ArrayList();
		Random random = new Random(7);
		for (int t=0; t<300; t++){
			// Values 0 to 57 in steps of 3, then 200, then noise of deviation 5 from t=40.
			double value = t < 20 ? 3*t : t < 40 ? 200 : 200 + 5*random.nextGaussian();
			points.add(new SignalPoint(1000*t, value));
		}
		return points;
	}

	// feeds the series to the filter and returns the key points that it returns
	private static ArrayList filter(Filter filter, ArrayList points){
		ArrayList keyPoints = new ArrayList();
		for (int i=0; i<points.size(); i++){
			SignalPoint[] result = filter.getKeyPoint((SignalPoint) points.get(i));
			for (int k=0; result != null && k<result.length; k++) keyPoints.add(result[k]);
		}
		return keyPoints;
	}

	@Test
	public void testHybridFilterKeepsSeriesWithinWidth(){
		ArrayList points = series();
		HybridFilter hybrid = new HybridFilter(10);
		SignalPoint first = (SignalPoint) points.get(0);
		assertSame(first, hybrid.getKeyPoint(first)[0]);
		// The straight stretch must give no key point.
		for (int i=1; i<20; i++){
			assertNull(hybrid.getKeyPoint((SignalPoint) points.get(i)));
		}
		ArrayList keyPoints = filter(hybrid, new ArrayList(points.subList(20, points.size())));
		keyPoints.add(0, first);
		assertTrue(keyPoints.size() < points.size() / 2);
		assertEquals(0, maxError(keyPoints, points), 10 + 1e-9);
	}

	@Test
	public void testSwingWithinWidthAndSlideWithinTwiceWidth(){
		ArrayList points = series();
		assertEquals(0, maxError(filter(new SwingFilter(10), points), points), 10 + 1e-9);
		assertEquals(0, maxError(filter(new SlideFilter(10), points), points), 20 + 1e-9);
	}

	@Test
	public void testPointOnlyOneFilterRespondsToReturnsNull(){
		double[] values = {0, 3, 3, 3};
		HybridFilter hybrid = new HybridFilter(2);
		SwingFilter swing = new SwingFilter(2);
		SlideFilter slide = new SlideFilter(1);
		for (int t=0; t<4; t++){
			SignalPoint p = new SignalPoint(t, values[t]);
			assertEquals(t == 0, hybrid.getKeyPoint(p) != null);
			swing.getKeyPoint(p);
			slide.getKeyPoint(p);
		}
		SignalPoint p = new SignalPoint(4, 3);
		// Slide closes at t=4: its flattest line, slope 1 through (1,2), is at 5 there, above the
		// point's top 4; swing still fits.
		assertNull(swing.getKeyPoint(p));
		assertNotNull(slide.getKeyPoint(p));
		assertNull(hybrid.getKeyPoint(p));
	}
}
