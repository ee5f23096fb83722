/*
 * Stand-in for Kettle 4's StepStatus: a step's counts, status and speed as the strings of its log line.
 */
package org.pentaho.di.trans.step;

import java.util.Locale;

public class StepStatus {
	private final BaseStep step;

	public StepStatus(BaseStep step) {
		this.step = step;
	}

	public String getStatusDescription() {
		return step.status;
	}

	/** "", name, copy, read, written, input, output, updated, rejected, errors, status, time, speed. */
	public String[] getTransLogFields() {
		long end = step.endTime > 0 ? step.endTime : System.currentTimeMillis();
		long millis = step.startTime > 0 ? end - step.startTime : 0;
		long rows = Math.max(Math.max(step.linesRead, step.linesWritten),
				Math.max(Math.max(step.linesInput, step.linesOutput), step.linesUpdated));
		return new String[] { "", step.getName(), "0", String.valueOf(step.linesRead), String.valueOf(step.linesWritten),
				String.valueOf(step.linesInput), String.valueOf(step.linesOutput), String.valueOf(step.linesUpdated),
				String.valueOf(step.linesRejected), String.valueOf(step.errors), step.status,
				String.format(Locale.ROOT, "%.3fs", millis / 1000.0),
				millis == 0 ? "-" : String.format(Locale.ROOT, "%,d", rows * 1000 / millis) };
	}
}
