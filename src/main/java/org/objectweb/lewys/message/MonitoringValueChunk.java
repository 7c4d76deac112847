package org.objectweb.lewys.message;

/**
 * MonitoringValueChunk carries the values that one probe of one node measured at one time.
 */
public class MonitoringValueChunk{

	/**
	 * The chunk type that message types name.
	 */
	public static final Class TYPE = MonitoringValueChunk.class;

	/**
	 * No constructor is declared, so the implicit public no-argument one lets
	 * BasicMessageManagerImpl create the chunk by reflection.
	 */
	private String senderName;

	private String probeName;

	/**
	 * FilterManager reads values by the same index, so values needs at least as many entries as
	 * this array.
	 */
	private int[] resourceIds;

	// values[i] is the value of resource resourceIds[i]
	private long[] values;

	/**
	 * One time for all values; FilterManager stamps every resource's point with it.
	 */
	private long timestamp;

	/**
	 * Returns the name of the node that measured the values.
	 */
	public String getSenderName(){
		return senderName;
	}

	/**
	 * Sets the name of the node that measured the values.
	 */
	public void setSenderName(String senderName){
		this.senderName = senderName;
	}

	/**
	 * Returns the name of the probe that measured the values.
	 */
	public String getProbeName(){
		return probeName;
	}

	/**
	 * Sets the name of the probe that measured the values.
	 */
	public void setProbeName(String probeName){
		this.probeName = probeName;
	}

	/**
	 * Returns the ids of the measured resources.
	 */
	public int[] getResourceIds(){
		return resourceIds;
	}

	/**
	 * Sets the ids of the measured resources.
	 */
	public void setResourceIds(int[] resourceIds){
		this.resourceIds = resourceIds;
	}

	/**
	 * Returns the values, one for each resource id.
	 */
	public long[] getValues(){
		return values;
	}

	/**
	 * Sets the values, one for each resource id.
	 */
	public void setValues(long[] values){
		this.values = values;
	}

	/**
	 * Returns the time of the measurement.
	 */
	public long getTimestamp(){
		return timestamp;
	}

	/**
	 * Sets the time of the measurement.
	 */
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
}
