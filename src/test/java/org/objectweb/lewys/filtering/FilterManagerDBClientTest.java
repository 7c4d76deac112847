/*
 * Tests the database client end to end against a local server. createDatabase recreates a named
 * database and sets the repository.url system property to it. MonitoringRepositoryImpl lets system
 * properties override repository.properties, so a repository made after that call uses the new
 * database. The replay test fills the tables, runs generateLoad, then reads back measured rows and
 * filtered rows per precision width and bounds their gap with HybridFilterTest.maxError.
 */
package org.objectweb.lewys.filtering;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.junit.Test;
import org.objectweb.lewys.common.exceptions.RepositoryException;

/**
 * Tests FilterManagerDBClient against MariaDB at localhost:3306, in databases that the tests
 * make themselves.
 */
public class FilterManagerDBClientTest{

	private static final String SERVER = "jdbc:mysql://localhost:3306/";

	// makes the database anew, with the tables of schema.sql when withSchema, and points the
	// repository at it
	private static Connection createDatabase(String name, boolean withSchema) throws Exception{
		// The URL names no database, so this connection can drop and create one.
		Connection conn = DriverManager.getConnection(SERVER, "root", "");
		conn.createStatement().execute("DROP DATABASE IF EXISTS " + name);
		conn.createStatement().execute("CREATE DATABASE " + name);
		// Switches this connection to the new database, so the schema and every later insert and
		// query go there.
		conn.setCatalog(name);
		if (withSchema){
			// Splitting at each semicolon assumes none occurs inside a statement; the empty piece
			// after the last semicolon is skipped below.
			String[] statements = new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql"))).split(";");
			for (int i=0; i<statements.length; i++){
				if (statements[i].trim().length() > 0) conn.createStatement().execute(statements[i]);
			}
		}
		System.setProperty("repository.url", SERVER + name);
		return conn;
	}

	// runs the statement with the values as its parameters
	private static PreparedStatement run(Connection conn, String sql, Object[] values) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i=0; i<values.length; i++) stmt.setObject(i+1, values[i]);
		stmt.execute();
		return stmt;
	}

	// the measurements that the query returns, as points in time order
	private static ArrayList points(Connection conn, String condition, Object[] values) throws SQLException{
		// The condition is pasted into the SQL while its values are bound as parameters; ordering
		// by timestmp gives the time order maxError requires.
		ResultSet rs = run(conn, "SELECT timestmp, value FROM measurements1 WHERE " + condition + " ORDER BY timestmp", values).getResultSet();
		ArrayList points = new ArrayList();
		while (rs.next()) points.add(new SignalPoint(rs.getLong("timestmp"), rs.getDouble("value")));
		return points;
	}

	@Test
	public void testReplayStoresKeyPointsAtSixWidths() throws Exception{
		Connection conn = createDatabase("filtering_test", true);
		String[] probes = {"cpu probe", "disk probe", "other probe"};
		Random random = new Random(3);
		// Node 1 gets probe ids 3, 4, 5 and node 2 gets 6, 7 (id = 3*node + k), with resource ids
		// 0, 7, 14 for k = 0, 1, 2.
		for (int node=1; node<=2; node++){
			run(conn, "INSERT INTO nodes VALUES (?, ?)", new Object[]{node, "n" + node});
			run(conn, "INSERT INTO pumps VALUES (?, ?)", new Object[]{node, node});
			// the other probe has no width, and only n1 has it
			for (int k=0; k<4-node; k++){
				int id = 3*node + k;
				run(conn, "INSERT INTO probes VALUES (?, ?, ?)", new Object[]{id, node, probes[k]});
				run(conn, "INSERT INTO probe_resources VALUES (?, ?, ?)", new Object[]{id, id, 7*k});
				for (int t=0; t<40; t++){
					// Forty points one second apart; the cpu probe spans 0 to 199 and the others 0
					// to 19, and filter_type alternates NULL and 0, both of which mark measured
					// values.
					run(conn, "INSERT INTO measurements1 (probe_resource, value, timestmp, sampling_freq, filter_type) VALUES (?, ?, ?, 1000, ?)", new Object[]{id, random.nextInt(k == 0 ? 200 : 20), 1000*t, t % 2 == 0 ? null : 0});
				}
			}
		}
		// an already filtered value, which must not be replayed
		run(conn, "INSERT INTO measurements1 VALUES (3, 100000, 20500, 1000, 1, NULL)", new Object[0]);

		FilterManagerDBClient client = new FilterManagerDBClient();
		client.generateLoad();

		for (int node=1; node<=2; node++){
			for (int k=0; k<2; k++){
				Integer id = 3*node + k;
				ArrayList measured = points(conn, "probe_resource=? AND (filter_type=0 OR filter_type IS NULL)", new Object[]{id});
				for (int i=0; i<6; i++){
					// Width steps are 25 for the cpu probe and 1 for the disk probe, so i = 2
					// gives 75 and 3.
					double width = (i+1) * (k == 0 ? 25 : 1);
					ArrayList keyPoints = points(conn, "probe_resource=? AND filter_type<>0 AND precision_width=?", new Object[]{id, width});
					assertFalse(keyPoints.isEmpty());
					// The 1e-9 slack absorbs floating-point rounding in the interpolated line.
					assertEquals(0, HybridFilterTest.maxError(keyPoints, measured), width + 1e-9);
				}
			}
		}
		// The pre-filtered row has a NULL width and does not match itself, so any match means its
		// value was replayed.
		assertTrue(points(conn, "value > 1000 AND precision_width IS NOT NULL", new Object[0]).isEmpty());
		// Id 5 is node 1's other probe, which has no width.
		assertTrue(points(conn, "probe_resource=5 AND filter_type<>0", new Object[0]).isEmpty());
		// The connection field is private, so reflection is the only way to check it was closed.
		Field field = FilterManagerDBClient.class.getDeclaredField("conn");
		field.setAccessible(true);
		assertTrue(((Connection) field.get(client)).isClosed());
	}

	@Test
	public void testMissingTablesThrowRepositoryException() throws Exception{
		createDatabase("filtering_empty", false);
		try{
			new FilterManagerDBClient().generateLoad();
			fail();
		}catch(RepositoryException e){
			assertTrue(e.getMessage().startsWith("Error while accessing database"));
		}
	}

	@Test
	public void testPrecisionWidthMap() throws Exception{
		// Only the server is named; no database or tables exist for this test.
		System.setProperty("repository.url", SERVER);
		FilterManagerDBClient client = new FilterManagerDBClient();
		ArrayList nodes = new ArrayList();
		assertTrue(client.createPrecisionWidthMap(nodes, 2).isEmpty());
		nodes.add("n1");
		nodes.add("n2");
		HashMap map = client.createPrecisionWidthMap(nodes, 2);
		assertEquals(2*266, map.size());
		// These equal the third widths of the replay test, 3 * 25 and 3 * 1.
		assertEquals(new Double(75.0), map.get("n1;cpu probe;7"));
		assertEquals(new Double(3.0), map.get("n1;disk probe;7"));
	}
}
