/*
 * Replays measurements stored in the monitoring database through a fresh FilterManager, one probe
 * resource and one precision level at a time. The constructor opens the repository and borrows its
 * JDBC connection. generateLoad reads the node names and resource ids, then makes six passes per
 * resource, levels 0 to 5. Each pass gets a map from createPrecisionWidthMap and streams that
 * resource's rows in timestamp order, pushing each row as a one-value message. The repository is
 * flushed after every pass and shut down once all passes finish, so the client is meant to run
 * generateLoad a single time.
 */
package org.objectweb.lewys.filtering;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.dream.PushException;
import org.objectweb.dream.message.BasicMessageType;
import org.objectweb.dream.message.Message;
import org.objectweb.dream.message.MessageType;
import org.objectweb.dream.message.manager.BasicMessageManagerImpl;
import org.objectweb.lewys.common.exceptions.RepositoryException;
import org.objectweb.lewys.message.MonitoringValueChunk;
import org.objectweb.lewys.repository.MonitoringRepositoryImpl;

/**
 * FilterManagerDBClient is a database client which applies push-filtering
 * algorithms to past data.
 *
 */
public class FilterManagerDBClient{

	/**
	 * Bound into every FilterManager the client creates; flushRequests is called after each pass
	 * and shutDown at the very end.
	 */
	private MonitoringRepositoryImpl repository;

	/**
	 * Taken from the repository once and shared by every query in generateLoad; this class never
	 * closes it.
	 */
	private Connection conn;

	/**
	 * Creates one message per database row and deletes it again right after that message is
	 * pushed.
	 */
	private BasicMessageManagerImpl messageManager;

	/**
	 * Replaced by a new instance at the start of every pass, so filter state from one resource or
	 * precision level never carries into the next.
	 */
	private FilterManager filterManager;

	/**
	 * Message type with a single chunk registered under the name "monitoring-value-chunk";
	 * generateLoad fetches the chunk by that same name and casts it to MonitoringValueChunk.
	 */
	private static final MessageType TYPE = new BasicMessageType("monitoring-value-chunk", MonitoringValueChunk.TYPE);

	public FilterManagerDBClient()
	throws RemoteException{

		// connect to repository
		repository = new MonitoringRepositoryImpl();
		// The connection must be in place before generateLoad runs, since every SELECT there is
		// prepared on it.
		conn = repository.getConnection();

		// create local message manager
		messageManager = new BasicMessageManagerImpl();

	}


	/**
	 * Drives the whole replay: two listing queries, then a per-resource, per-level loop that
	 * rebuilds the filter, streams rows into it and flushes the repository. SQL errors are wrapped
	 * in RepositoryException. Push and repository errors propagate as they are.
	 */
	public void generateLoad() throws RepositoryException, PushException{

		// execution variables
		ArrayList nodes = new ArrayList();
		// Holds boxed Integer ids because this raw ArrayList stores objects; they are unboxed
		// again when bound as the query parameter.
		ArrayList probe_resources = new ArrayList();

		// Declared outside the try so that the SQLException handler can still reach the statement
		// that was open when the failure happened.
		ResultSet rs = null;
		PreparedStatement selectStmt = null;

		try{

			// create node names lists
			selectStmt = conn.prepareStatement("SELECT distinct n.name FROM nodes n, pumps pu, probes pb, probe_resources pr, measurements1 m WHERE pu.node=n.id AND pb.pump=pu.id AND pr.probe=pb.id AND m.probe_resource=pr.id AND (m.filter_type=0 OR m.filter_type IS NULL)");
			// Node names come only from rows whose filter_type is 0 or NULL, the same condition
			// the per-resource query applies later.
			rs = selectStmt.executeQuery();
			while(rs.next()){
				nodes.add( rs.getString("name") );
			}
			rs.close();
			selectStmt.close();

			// create resource ids list
			selectStmt = conn.prepareStatement("SELECT distinct probe_resource FROM measurements1 ");
			// This listing has no filter_type condition. A resource whose rows all carry another
			// filter_type still gets its six passes, but those passes push no messages.
			rs = selectStmt.executeQuery();
			while(rs.next()){
				probe_resources.add( new Integer(rs.getInt("probe_resource")) );
			}
			rs.close();
			selectStmt.close();
			

			// Total passes are six times the number of resources. With 3 resource ids there are 18
			// passes, and each pass re-reads that resource's rows from the database.
			for (int j=0; j<probe_resources.size(); j++){

				// for different PW values
				for (int i=0; i<6; i++){

					// create precisionWidthMap
					HashMap precisionWidthMap = this.createPrecisionWidthMap(nodes, i);

					// create filterManager
					filterManager = new FilterManager();

					// binding required interfaces
					try{
						// A failed bind is only printed. The loop still goes on to set the map and
						// push messages to this FilterManager.
						filterManager.bindFc("monitoring-repository", repository);
					}catch(Exception e){
						e.printStackTrace();
					}

					// set PrecisionWidthMap
					filterManager.setPrecisionWidthMap(precisionWidthMap);


					// generating and pushing messages for a single resource
					selectStmt = conn.prepareStatement("SELECT n.name as nodeName,pb.name as probeName,pr.resource_id,m.value,m.timestmp,m.sampling_freq FROM nodes n, pumps pu, probes pb, probe_resources pr, measurements1 m WHERE pu.node=n.id AND pb.pump=pu.id AND pr.probe=pb.id AND m.probe_resource=pr.id AND m.probe_resource=? AND (m.filter_type=0 OR m.filter_type IS NULL) ORDER BY m.timestmp", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					// Binds the current resource id to the single placeholder, m.probe_resource=?.
					selectStmt.setInt(1, ((Integer)(probe_resources.get(j))).intValue());
					// Together with TYPE_FORWARD_ONLY and CONCUR_READ_ONLY, a fetch size of
					// Integer.MIN_VALUE is the combination the MySQL JDBC driver treats as a
					// request to stream rows one at a time instead of loading the whole result.
					selectStmt.setFetchSize(Integer.MIN_VALUE);
					rs = selectStmt.executeQuery();
					// Rows come back ordered by m.timestmp, so the filter receives this resource's
					// points in time order.
					while(rs.next()){

						// read next record
						String nodeName = rs.getString("nodeName");
						String probeName = rs.getString("probeName");
						int resource_id = rs.getInt("resource_id");
						// The value and the time stamp are both read as long, and they go into the
						// chunk without conversion.
						long value = rs.getLong("value");
						long timestamp = rs.getLong("timestmp");
						long sampling_freq = rs.getLong("sampling_freq");

						// create a message
						Message m = messageManager.createMessage(this.TYPE);
						// The cast holds because the message was created from TYPE, whose only
						// chunk is a MonitoringValueChunk under this name.
						MonitoringValueChunk chunk = (MonitoringValueChunk) m.getChunk("monitoring-value-chunk");
						chunk.setSenderName(nodeName);
						chunk.setProbeName(probeName);
						// Each message carries exactly one resource id and one value, at index 0
						// of their arrays, so the two arrays stay the same length.
						chunk.setResourceIds(new int[]{resource_id});
						chunk.setValues(new long[]{value});
						chunk.setTimestamp(timestamp);

						// set new sampling freq for filterManager
						filterManager.setSamplingFrequency(sampling_freq);

						// push the message
						filterManager.push(m, null);

						// delete the message
						messageManager.deleteMessage(m);
					}

					// cleaning
					rs.close();
					// The result set is closed before the statement that produced it.
					selectStmt.close();
					// Clearing the reference keeps the SQLException handler from closing this
					// statement a second time if a later prepare fails.
					selectStmt=null;

					// Runs once per pass, after every row of the current resource and level has
					// been pushed.
					repository.flushRequests();
				}
			}

			// shutdown repository
			repository.shutDown();

		}catch(SQLException e){
			try{
				// Only the statement is closed here. Errors while closing are ignored so that the
				// RepositoryException below still gets thrown.
				if (selectStmt != null) selectStmt.close();
			}catch(Exception ignore){}
			// The text of the SQLException is kept only through string concatenation; the original
			// exception is not attached as a cause.
			throw new RepositoryException("Error while accessing database: "+e);
		}

	}

	/**
	 * Builds one entry per key in the form nodeName;category;index for every node in the list.
	 * Each node gets 20 cpu, 132 disk, 13 memory, 80 network, 3 kernel and 18 cjdbc keys, 266 in
	 * all. An empty node list yields an empty map. A repeated node name overwrites the same keys
	 * with the same values.
	 */
	public HashMap createPrecisionWidthMap(ArrayList nodes, int i){

		// create precisionWidthMap
		HashMap precisiionWidthMap = new HashMap();

		// nodes iteration
		for (int j=0; j<nodes.size(); j++){

			// probes have to be grouped by probe category ..

			// cpu probes
			for (int k=0; k<5; k++){
				// Over k = 0..4, the four keys per k cover indices 0 to 19 with no gaps. For
				// example, k = 1 gives node;cpu probe;4 through node;cpu probe;7.
				String key = (String)(nodes.get(j)) + ";" + "cpu probe" + ";" + (4*k+0);
				// The cpu width grows in steps of 25: level i = 0 gives 25.0 and i = 5 gives
				// 150.0. The product is computed as an int before it is boxed as a Double.
				Double precisionWidth = new Double( (i+1)*25 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "cpu probe" + ";" + (4*k+1);
				precisionWidth = new Double( (i+1)*25 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "cpu probe" + ";" + (4*k+2);
				precisionWidth = new Double( (i+1)*25 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "cpu probe" + ";" + (4*k+3);
				precisionWidth = new Double( (i+1)*25 );
				precisiionWidthMap.put(key,precisionWidth);
			}

			// disk probes
			for (int k=0; k<12; k++){
				// Eleven keys per k with a stride of 11 cover disk indices 0 to 131 over k =
				// 0..11. For example, k = 2 gives indices 22 to 32.
				String key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+0);
				// Every category other than cpu uses a width of i + 1, so the levels run from 1.0
				// to 6.0.
				Double precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+1);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+2);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+3);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+4);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+5);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+6);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+7);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+8);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+9);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "disk probe" + ";" + (11*k+10);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
			}

			// memory probe
			for (int k=0; k<1; k++){
				// The loop runs only for k = 0, so the stride of 13 never applies. Memory indices
				// are simply 0 to 12.
				String key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+0);
				Double precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+1);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+2);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+3);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+4);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+5);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+6);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+7);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+8);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+9);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+10);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+11);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "memory probe" + ";" + (13*k+12);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
			}

			// network probes
			for (int k=0; k<5; k++){
				// Sixteen keys per k with a stride of 16 cover network indices 0 to 79 over k =
				// 0..4. For example, k = 4 gives 64 to 79.
				String key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+0);
				Double precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+1);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+2);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+3);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+4);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+5);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+6);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+7);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+8);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+9);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+10);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+11);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+12);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+13);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+14);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "network probe" + ";" + (16*k+15);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
			}

			// kernel probe
			for (int k=0; k<1; k++){
				// The loop runs only for k = 0, which gives kernel indices 0, 1 and 2.
				String key = (String)(nodes.get(j)) + ";" + "kernel probe" + ";" + (3*k+0);
				Double precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "kernel probe" + ";" + (3*k+1);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
				key = (String)(nodes.get(j)) + ";" + "kernel probe" + ";" + (3*k+2);
				precisionWidth = new Double( (i+1)*1 );
				precisiionWidthMap.put(key,precisionWidth);
			}

			// cjdbc probe
			String key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "0";
			// The cjdbc keys are written out without a loop. They use literal index strings "0" to
			// "17" and the same i + 1 width.
			Double precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "1";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "2";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "3";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "4";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "5";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "6";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "7";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "8";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "9";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "10";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "11";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "12";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "13";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "14";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "15";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "16";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);
			key = (String)(nodes.get(j)) + ";" + "cjdbc probe" + ";" + "17";
			precisionWidth = new Double( (i+1)*1 );
			precisiionWidthMap.put(key,precisionWidth);

		}

		// A new map is built on every call and nothing is cached. generateLoad calls this once per
		// pass, even though the result depends only on the node list and i.
		return precisiionWidthMap;
	}


	/**
	 * Runs a single replay. Construction and generateLoad failures are caught here and printed
	 * rather than rethrown.
	 */
	public static void main(String[] args){

		try{

			// Constructing the client already opens the repository and obtains its connection.
			FilterManagerDBClient generator = new FilterManagerDBClient();

			// When this returns normally, the repository has been shut down, so the same instance
			// is not meant to be reused.
			generator.generateLoad();

		}catch(Exception e){
			// Any exception from either step ends main here, after its stack trace is printed.
			e.printStackTrace();
		}

	}

}
