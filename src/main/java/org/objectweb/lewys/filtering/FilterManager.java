package org.objectweb.lewys.filtering;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.dream.PushException;
import org.objectweb.dream.message.Message;
import org.objectweb.lewys.message.MonitoringValueChunk;
import org.objectweb.lewys.repository.MonitoringRepositoryImpl;

/**
 * FilterManager runs a HybridFilter for each monitored resource on the values pushed to it, and
 * stores the key points that the filters return in the monitoring repository.
 */
public class FilterManager{

	// filter_type of the stored key points; 0 or NULL marks measured values
	private static final int FILTER_TYPE = 1;

	private MonitoringRepositoryImpl repository;

	// precision width by node;probe name;resource id
	private HashMap precisionWidthMap = new HashMap();

	// filter by node;probe name;resource id
	private HashMap filters = new HashMap();

	private long samplingFrequency;

	/**
	 * Binds the repository under the interface name "monitoring-repository".
	 */
	public void bindFc(String clientItfName, Object serverItf){
		// Any other name is refused and leaves the repository unset.
		if (!"monitoring-repository".equals(clientItfName)) throw new IllegalArgumentException("No such interface: " + clientItfName);
		repository = (MonitoringRepositoryImpl) serverItf;
	}

	/**
	 * Sets the precision width of each resource, by node;probe name;resource id. A resource
	 * without a width is not filtered.
	 */
	public void setPrecisionWidthMap(HashMap precisionWidthMap){
		// Kept, not copied: a resource given a width later starts its filter then.
		this.precisionWidthMap = precisionWidthMap;
	}

	/**
	 * Sets the sampling frequency stored with the next key points.
	 */
	public void setSamplingFrequency(long samplingFrequency){
		this.samplingFrequency = samplingFrequency;
	}

	/**
	 * Filters the values of the message's monitoring-value-chunk and queues their key points in
	 * the repository.
	 */
	public void push(Message message, Map context) throws PushException{
		MonitoringValueChunk chunk = (MonitoringValueChunk) message.getChunk("monitoring-value-chunk");
		int[] resourceIds = chunk.getResourceIds();
		for (int i=0; i<resourceIds.length; i++){
			// Same form as the width map's keys, for example "n1;cpu probe;7"; any other spelling
			// finds no width.
			String key = chunk.getSenderName() + ";" + chunk.getProbeName() + ";" + resourceIds[i];
			Double precisionWidth = (Double) precisionWidthMap.get(key);
			if (precisionWidth == null) continue;
			HybridFilter filter = (HybridFilter) filters.get(key);
			if (filter == null){
				// A filter is made once per key and keeps this width; later maps change only the
				// width stored with its key points.
				filter = new HybridFilter(precisionWidth.doubleValue());
				filters.put(key, filter);
			}
			SignalPoint[] keyPoints = filter.getKeyPoint(new SignalPoint(chunk.getTimestamp(), chunk.getValues()[i]));
			// Null means the point joined the current segment and nothing is stored.
			for (int k=0; keyPoints != null && k<keyPoints.length; k++){
				// Only queued; the rows reach the database at the repository's next flushRequests.
				repository.storeFilteredValue(chunk.getSenderName(), chunk.getProbeName(), resourceIds[i], keyPoints[k].getValue(), (long) keyPoints[k].getTime(), samplingFrequency, FILTER_TYPE, precisionWidth.doubleValue());
			}
		}
	}
}
