/*
 * Stand-in for Kettle 4's Trans: runs the steps of a TransMeta in the background, one thread each, passing
 * rows along the enabled hops.
 */
package org.pentaho.di.trans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.trans.step.BaseStep;

public class Trans {
	private final TransMeta transMeta;
	private LogLevel logLevel;
	private List<BaseStep> steps = new ArrayList<BaseStep>();
	private boolean prepared;
	private boolean started;
	private volatile boolean stopped;

	public Trans(TransMeta transMeta) {
		this.transMeta = transMeta;
		this.logLevel = transMeta.getLogLevel();
	}

	/** Builds the steps anew and opens their connections. */
	public void prepareExecution(String[] arguments) throws KettleException {
		// The arguments are ignored in this stub; Kettle passes them to the transformation as
		// command-line arguments.
		steps = new ArrayList<BaseStep>();
		Map<String, BaseStep> byName = new HashMap<String, BaseStep>();
		// Each step gets exactly one thread here, whatever number of copies the template sets;
		// Kettle starts that many copies.
		for (Element step : transMeta.getSteps()) {
			BaseStep baseStep = new BaseStep(this, step);
			steps.add(baseStep);
			byName.put(baseStep.getName(), baseStep);
			try {
				baseStep.init();
			} catch (SQLException e) {
				cleanup();
				throw new KettleException(baseStep.getName() + " - " + e);
			}
		}
		for (String[] hop : transMeta.getHops()) {
			byName.get(hop[0]).addNextStep(byName.get(hop[1]));
		}
		prepared = true;
		started = false;
		stopped = false;
	}

	public void execute(String[] arguments) throws KettleException {
		prepareExecution(arguments);
		startThreads();
	}

	public void startThreads() {
		started = true;
		for (BaseStep step : steps) {
			step.start();
		}
	}

	public void waitUntilFinished() {
		try {
			for (BaseStep step : steps) {
				step.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getErrors() {
		int errors = 0;
		for (BaseStep step : steps) {
			errors += step.getErrors();
		}
		return errors;
	}

	public boolean isFinished() {
		for (BaseStep step : steps) {
			if (step.isAlive()) {
				return false;
			}
		}
		return started;
	}

	public boolean isRunning() {
		return started && !isFinished();
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isReadyToStart() {
		return prepared && !started;
	}

	public int nrSteps() {
		return steps.size();
	}

	public BaseStep getRunThread(int i) {
		return steps.get(i);
	}

	/** Each step ends after its current row. */
	public void stopAll() {
		stopped = true;
	}

	public void killAll() {
		stopAll();
		for (BaseStep step : steps) {
			step.interrupt();
		}
	}

	public void cleanup() {
		for (BaseStep step : steps) {
			step.dispose();
		}
	}

	public TransMeta getTransMeta() {
		return transMeta;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
