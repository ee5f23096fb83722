/*
 * Carries one run's input into KettleTrans.runTrans or initTrans: the template path, an optional
 * decryption key, the source database and template variables. The KettleVo that runTrans returns
 * carries the outcome in succ and returnMsg.
 */
package cn.com.talvonia.kettle.vo;

import java.util.HashMap;

/**
 * kettle模板运行参数及结果
 */
public class KettleVo {
	private String ktrPath;
	/**
	 * When set, the template is read as AES-encrypted in 1024-byte chunks under a key derived from
	 * this text; left null, the template is used as it is.
	 */
	private String ktrDecryptKey;
	private String description;
	private String ip;
	private String port;
	private String dbName;
	private String dbInstance;
	private String userName;
	private String password;
	private String accessFile;
	/**
	 * Colon-separated host:port:database:instance:user:password, as Example builds it. When null,
	 * ip, port, dbName, userName and password, or accessFile, name the source instead. A
	 * five-field string, or no source at all, fails initialisation.
	 */
	private String dbConnectString;
	/**
	 * Starts empty, so callers can put entries without the setter. Each entry sets a template
	 * variable such as SOURCE or TARGET, and an entry named DBNameSource overrides the database
	 * taken from dbConnectString.
	 */
	private HashMap<String, String> paramMap=new HashMap<String, String>();
	/**
	 * When false, runTrans returns succ false with a message beginning 没有使用模板阻塞等待 while the steps
	 * keep running, and the caller polls KettleTrans.
	 */
	private boolean waitUntilFinished;
	private boolean succ;
	/**
	 * 运行成功！ on success. Failures begin with 模板初始化过程中存在错误 when the run cannot start, or with
	 * 模板运行过程中存在错误 when a step fails.
	 */
	private String returnMsg;
	
	public String getKtrPath() {
		return ktrPath;
	}
	public void setKtrPath(String ktrPath) {
		this.ktrPath = ktrPath;
	}
	public String getKtrDecryptKey() {
		return ktrDecryptKey;
	}
	public void setKtrDecryptKey(String ktrDecryptKey) {
		this.ktrDecryptKey = ktrDecryptKey;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getDbInstance() {
		return dbInstance;
	}
	public void setDbInstance(String dbInstance) {
		this.dbInstance = dbInstance;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAccessFile() {
		return accessFile;
	}
	public void setAccessFile(String accessFile) {
		this.accessFile = accessFile;
	}
	public String getDbConnectString() {
		return dbConnectString;
	}
	public void setDbConnectString(String dbConnectString) {
		this.dbConnectString = dbConnectString;
	}
	public HashMap<String, String> getParamMap() {
		return paramMap;
	}
	public void setParamMap(HashMap<String, String> paramMap) {
		this.paramMap = paramMap;
	}
	public boolean isWaitUntilFinished() {
		return waitUntilFinished;
	}
	public void setWaitUntilFinished(boolean waitUntilFinished) {
		this.waitUntilFinished = waitUntilFinished;
	}
	public boolean isSucc() {
		return succ;
	}
	public void setSucc(boolean succ) {
		this.succ = succ;
	}
	public String getReturnMsg() {
		return returnMsg;
	}
	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}
}
