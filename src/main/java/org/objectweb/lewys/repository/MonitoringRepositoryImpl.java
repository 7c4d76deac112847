package org.objectweb.lewys.repository;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.objectweb.lewys.common.exceptions.RepositoryException;

/**
 * MonitoringRepositoryImpl holds the connection to the monitoring database that
 * repository.properties names, and stores the key points that filters return.
 */
public class MonitoringRepositoryImpl{

	private Connection conn;

	// filtered values waiting for flushRequests, each in the order of the insert's parameters
	private ArrayList requests = new ArrayList();

	/**
	 * Connects to the database of repository.properties; a system property of the same name
	 * overrides each of its keys.
	 */
	public MonitoringRepositoryImpl() throws RemoteException{
		try{
			Properties settings = new Properties();
			// A missing file gives a null stream, which load rejects; the catch below reports it
			// as RemoteException.
			InputStream in = MonitoringRepositoryImpl.class.getResourceAsStream("/repository.properties");
			settings.load(in);
			in.close();
			// Loaded after the file, so system properties win.
			settings.putAll(System.getProperties());
			conn = DriverManager.getConnection(settings.getProperty("repository.url"), settings.getProperty("repository.user"), settings.getProperty("repository.password"));
		}catch(Exception e){
			throw new RemoteException("Cannot connect to the repository", e);
		}
	}

	/**
	 * Returns the connection to the monitoring database.
	 */
	public Connection getConnection(){
		return conn;
	}

	/**
	 * Queues one filtered value until the next flushRequests. The value belongs to the resource
	 * resourceId of the probe probeName of the node nodeName.
	 */
	public void storeFilteredValue(String nodeName, String probeName, int resourceId, double value, long time, long samplingFrequency, int filterType, double precisionWidth){
		// Order matches the insert's placeholders: five column values, then node name, probe name
		// and resource id for the WHERE.
		requests.add(new Object[]{new Double(value), new Long(time), new Long(samplingFrequency), new Integer(filterType), new Double(precisionWidth), nodeName, probeName, new Integer(resourceId)});
	}

	/**
	 * Writes the queued values into measurements1.
	 */
	public void flushRequests() throws RepositoryException{
		try{
			// A name triple matching no row inserts nothing and raises no error.
			PreparedStatement insertStmt = conn.prepareStatement("INSERT INTO measurements1 (probe_resource, value, timestmp, sampling_freq, filter_type, precision_width) SELECT pr.id, ?, ?, ?, ?, ? FROM nodes n, pumps pu, probes pb, probe_resources pr WHERE pu.node=n.id AND pb.pump=pu.id AND pr.probe=pb.id AND n.name=? AND pb.name=? AND pr.resource_id=?");
			for (int i=0; i<requests.size(); i++){
				Object[] request = (Object[]) requests.get(i);
				for (int k=0; k<request.length; k++){
					insertStmt.setObject(k+1, request[k]);
				}
				insertStmt.addBatch();
			}
			insertStmt.executeBatch();
			insertStmt.close();
			// Cleared only after the batch succeeds; on failure the queue is kept and the next
			// flush sends it again.
			requests.clear();
		}catch(SQLException e){
			throw new RepositoryException("Error while storing filtered values: "+e);
		}
	}

	/**
	 * Writes the queued values and closes the connection.
	 */
	public void shutDown() throws RepositoryException{
		// Flushed first so queued values reach the database before the connection closes.
		flushRequests();
		try{
			conn.close();
		}catch(SQLException e){
			throw new RepositoryException("Error while closing the repository: "+e);
		}
	}
}
