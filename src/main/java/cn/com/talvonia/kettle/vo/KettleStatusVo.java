/*
 * Holds a snapshot of a transformation's progress as text counts and state flags.
 * KettleTrans.getStatus returns one as the summary, and its detailsList holds one more per step in
 * step order: KettleTransTest reads entry 0 as step read and entry 1 as step write.
 */
package cn.com.talvonia.kettle.vo;

import java.util.List;

/**
 * kettle模板运行状态，detailsList为各步骤状态
 */
public class KettleStatusVo {
	/**
	 * On the summary the tests expect write, the name of the template's second and last step, and
	 * the summary's counts and speed match that step's.
	 */
	private String stepName;
	private String copyCount;
	/**
	 * Counts are kept as decimal text. For example, read and write are "3" after the three rows of
	 * SRC are copied, and the summary's error count is "1" when the write step fails.
	 */
	private String readCount;
	private String writeCount;
	private String inputCount;
	private String outputCount;
	private String updateCount;
	private String refuseCount;
	private String errorCount;
	private String status;
	private String time;
	/**
	 * Rows per second as text. A step's value may hold comma group separators, which
	 * KettleTransTest strips before parsing, while the summary's value parses as is.
	 */
	private String speed;
	/**
	 * Set on the summary and on the failing step when a step fails, while a step that ran without
	 * failing stays false.
	 */
	private boolean error;
	private boolean running;
	private boolean finished;
	private boolean stopped;
	/**
	 * The tests expect inputStep on the reading step only and outputStep on the writing step only.
	 */
	private boolean inputStep;
	private boolean outputStep;
	private List<KettleStatusVo> detailsList;
	
	public String getStepName() {
		return stepName;
	}
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}
	public String getCopyCount() {
		return copyCount;
	}
	public void setCopyCount(String copyCount) {
		this.copyCount = copyCount;
	}
	public String getReadCount() {
		return readCount;
	}
	public void setReadCount(String readCount) {
		this.readCount = readCount;
	}
	public String getWriteCount() {
		return writeCount;
	}
	public void setWriteCount(String writeCount) {
		this.writeCount = writeCount;
	}
	public String getInputCount() {
		return inputCount;
	}
	public void setInputCount(String inputCount) {
		this.inputCount = inputCount;
	}
	public String getOutputCount() {
		return outputCount;
	}
	public void setOutputCount(String outputCount) {
		this.outputCount = outputCount;
	}
	public String getUpdateCount() {
		return updateCount;
	}
	public void setUpdateCount(String updateCount) {
		this.updateCount = updateCount;
	}
	public String getRefuseCount() {
		return refuseCount;
	}
	public void setRefuseCount(String refuseCount) {
		this.refuseCount = refuseCount;
	}
	public String getErrorCount() {
		return errorCount;
	}
	public void setErrorCount(String errorCount) {
		this.errorCount = errorCount;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getSpeed() {
		return speed;
	}
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public boolean isRunning() {
		return running;
	}
	public void setRunning(boolean running) {
		this.running = running;
	}
	public boolean isFinished() {
		return finished;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	public boolean isStopped() {
		return stopped;
	}
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	public boolean isInputStep() {
		return inputStep;
	}
	public void setInputStep(boolean inputStep) {
		this.inputStep = inputStep;
	}
	public boolean isOutputStep() {
		return outputStep;
	}
	public void setOutputStep(boolean outputStep) {
		this.outputStep = outputStep;
	}
	public List<KettleStatusVo> getDetailsList() {
		return detailsList;
	}
	public void setDetailsList(List<KettleStatusVo> detailsList) {
		this.detailsList = detailsList;
	}
}
