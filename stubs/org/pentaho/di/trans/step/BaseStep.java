/*
 * Stand-in for Kettle 4's BaseStep: one thread per step. TableInput runs its SQL and passes each row on,
 * TableOutput inserts each incoming row into its table, any other type passes rows on unchanged.
 */
package org.pentaho.di.trans.step;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.trans.Trans;

/**
 * Each step is a Thread of its own here, whereas Kettle runs a BaseStep through a separate thread
 * object.
 */
public class BaseStep extends Thread {
	private static final Logger log = Logger.getLogger(BaseStep.class);
	private static final Map<String, Object> DONE = new HashMap<String, Object>();
	private final Trans trans;
	private final Element step;
	/**
	 * Holds at most 1000 rows, while Kettle's default row set size is 10000.
	 */
	private final BlockingQueue<Map<String, Object>> input = new ArrayBlockingQueue<Map<String, Object>>(1000);
	private final List<BaseStep> nextSteps = new ArrayList<BaseStep>();
	private int previousSteps;
	private volatile Connection connection;
	private PreparedStatement insert;
	volatile long linesRead, linesWritten, linesInput, linesOutput, linesUpdated, linesRejected, errors;
	volatile long startTime, endTime;
	volatile String status = "初始化完成";

	public BaseStep(Trans trans, Element step) {
		super(step.elementText("name"));
		this.trans = trans;
		this.step = step;
	}

	public String getStepID() {
		return step.elementText("type");
	}

	public long getErrors() {
		return errors;
	}

	public void addNextStep(BaseStep next) {
		nextSteps.add(next);
		next.previousSteps++;
	}

	/** Opens the step's connection, as the transformation is prepared. */
	public void init() throws SQLException {
		if (step.elementText("connection") != null) {
			connection = trans.getTransMeta().findDatabase(step.elementText("connection")).connect();
		}
	}

	public void run() {
		startTime = System.currentTimeMillis();
		status = "在运行";
		try {
			if ("TableInput".equals(getStepID())) {
				ResultSet rs = connection.createStatement().executeQuery(substitute("sql"));
				ResultSetMetaData md = rs.getMetaData();
				while (!trans.isStopped() && rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						row.put(md.getColumnLabel(c), rs.getObject(c));
					}
					linesInput++;
					putRow(row);
				}
			} else {
				// Rows arrive until every previous step has sent DONE.
				for (int done = 0; done < previousSteps && !trans.isStopped();) {
					Map<String, Object> row = input.poll(100, TimeUnit.MILLISECONDS);
					if (row == DONE) {
						done++;
					} else if (row != null) {
						linesRead++;
						if ("TableOutput".equals(getStepID())) {
							insert(row);
							linesOutput++;
						}
						putRow(row);
					}
				}
			}
			putRow(DONE);
		} catch (Exception e) {
			errors = 1;
			if (trans.getLogLevel() != LogLevel.NOTHING) {
				log.error(getName() + " - " + e, e);
			}
			trans.stopAll();
		} finally {
			dispose();
			endTime = System.currentTimeMillis();
			status = trans.isStopped() ? "已停止" : "已完成";
			if (trans.getLogLevel().compareTo(LogLevel.BASIC) >= 0) {
				// Kettle words this summary as Finished processing (I=…, O=…, R=…, W=…, U=…, E=…).
				log.info(getName() + " - finished (I=" + linesInput + ", O=" + linesOutput + ", R=" + linesRead
						+ ", W=" + linesWritten + ", U=" + linesUpdated + ", E=" + errors + ")");
			}
		}
	}

	private String substitute(String tag) {
		return trans.getTransMeta().environmentSubstitute(step.elementText(tag));
	}

	/** Hands the row to every next step, waiting while one is full unless the transformation stops. */
	private void putRow(Map<String, Object> row) throws InterruptedException {
		if (row != DONE) {
			linesWritten++;
			if (trans.getLogLevel() == LogLevel.ROWLEVEL) {
				log.info(getName() + " - row " + row);
			}
		}
		for (BaseStep next : nextSteps) {
			while (!next.input.offer(row, 100, TimeUnit.MILLISECONDS) && !trans.isStopped()) {
			}
		}
	}

	private void insert(Map<String, Object> row) throws SQLException {
		if (insert == null) {
			String schema = substitute("schema");
			String table = (schema == null || schema.length() == 0 ? "" : schema + ".") + substitute("table");
			insert = connection.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", row.keySet())
					+ ") VALUES (" + String.join(", ", Collections.nCopies(row.size(), "?")) + ")");
		}
		int c = 1;
		for (Object value : row.values()) {
			insert.setObject(c++, value);
		}
		// Each row is inserted on its own, committed under the connection's default auto-commit,
		// whereas Kettle's table output commits in batches of its commit size.
		insert.executeUpdate();
	}

	/** Closes the step's connection, if still open. */
	public void dispose() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			log.error(getName() + " - " + e);
		}
	}
}
