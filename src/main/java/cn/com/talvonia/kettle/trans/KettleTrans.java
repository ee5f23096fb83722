/*
 * Runs one Kettle transformation per instance. initTrans resolves the database parameters,
 * decrypts and loads the .ktr template, sets its variables and prepares a Trans. runTrans then
 * starts it and, if asked, waits and records success and a message on the same KettleVo. The
 * trans, transMeta and kettleVo fields carry this state between calls, so the status, stop and
 * query methods need a Trans from initTrans or setTrans first. getStatus builds a report for each
 * step plus totals over the output steps.
 */
package cn.com.talvonia.kettle.trans;

import cn.com.talvonia.kettle.utils.KettleLog;
import cn.com.talvonia.kettle.utils.KettleUtils;
import cn.com.talvonia.kettle.vo.KettleStatusVo;
import cn.com.talvonia.kettle.vo.KettleVo;

import java.util.ArrayList;
import java.util.Iterator;

import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepStatus;

public class KettleTrans {
	private Trans trans=null;//kettle模板迁移实例
	private TransMeta transMeta=null;//kettle模板实例
	private KettleVo kettleVo=null;//kettle模板参数实例
	
	 static {
	    // Runs when the class first loads, so the Kettle runtime and the variable names are ready
	    // before any instance exists.
	    KettleEnv.init();
	}

	/**
	 * 提交迁移任务  等待迁移任务结束并获取模板运行状态
	 * @param kettleVo
	 * @return
	 * @throws Exception
	 */
	public KettleVo runTrans(KettleVo kettleVo) throws Exception{
		// When a Trans already exists, initTrans is skipped and the argument goes unused:
		// runTrans() reports on the kettleVo stored earlier.
		if(this.trans!=null || initTrans(kettleVo)){
			return runTrans();
		}else{
			// Here initTrans was called, so this kettleVo is also the stored one.
			kettleVo.setSucc(false);
			kettleVo.setReturnMsg("模板初始化过程中存在错误，请联系运维人员或查看logs/dqy_kettle_log日志");
			return kettleVo;
		}
	}
	
	/** 
	 * 提交迁移任务  等待迁移任务结束并获取模板运行状态
	 * @return
	 * @throws Exception
	 */
	public KettleVo runTrans() throws Exception{
		// A trans that initTrans prepared is only started; execute would prepare it again.
		if(trans.isReadyToStart()){
			trans.startThreads();
		}else{
			trans.execute(null);
		}
		// Without waiting, succ is set to false even though the run may still succeed; the caller
		// must poll isFinished and getStatus.
		if(kettleVo.isWaitUntilFinished()){
			trans.waitUntilFinished();
			// Any error count above zero means failure; 0 errors gives succ true and the success
			// message.
			kettleVo.setSucc(trans.getErrors()>0?false:true);
			if(trans.getErrors()>0){
				kettleVo.setReturnMsg("模板运行过程中存在错误，请联系运维人员或查看logs/dqy_kettle_log日志");
			}else{
				kettleVo.setReturnMsg("运行成功！");
			}
		}else{
			kettleVo.setSucc(false);
			kettleVo.setReturnMsg("没有使用模板阻塞等待，请通过isFinished方法判断是否结束，并通过getStatus方法获取状态");
		}
		return kettleVo;
	}
	
	/**
	 * 初始化迁移kettle模板
	 * @param kettleVo
	 * @return
	 */
	public boolean initTrans(KettleVo kettleVo){
		// Stored before validation, so it stays set even when initialization fails.
		this.kettleVo=kettleVo;
		try {
			// Fields are taken from dbConnectString only when ip, port, dbName or userName is
			// empty and no access file is given. With an access file, the fields are left as they
			// are.
			if(KettleUtils.isNullString(kettleVo.getIp()) || KettleUtils.isNullString(kettleVo.getPort()) || KettleUtils.isNullString(kettleVo.getDbName()) ||
					KettleUtils.isNullString(kettleVo.getUserName())){
				if(KettleUtils.isNullString(kettleVo.getAccessFile())){
					if(KettleUtils.isNullString(kettleVo.getDbConnectString())){
						KettleLog.logError("数据库连接参数为空！");
						return false;
					}else{
						String[] dbConn=KettleUtils.splitString(kettleVo.getDbConnectString(), ":");
						// For example, "h:1433:db:inst:u:p" gives six parts, copied in order into
						// ip, port, dbName, dbInstance, userName and password. Parts after the
						// sixth are not read.
						if(dbConn.length<6){
							KettleLog.logError("数据库连接参数有错误(正确格式 ip:port:dbName:dbInstance:userName:password)===>"+kettleVo.getDbConnectString());
							return false;
						}else{
							kettleVo.setIp(dbConn[0]);
							kettleVo.setPort(dbConn[1]);
							kettleVo.setDbName(dbConn[2]);
							kettleVo.setDbInstance(dbConn[3]);
							kettleVo.setUserName(dbConn[4]);
							kettleVo.setPassword(dbConn[5]);
						}
					}
				}
			}
			// Returns null, after logging, on any load problem, which ends initialization here.
			transMeta= loadTransMeta(kettleVo.getKtrPath(),kettleVo.getKtrDecryptKey());
			if(transMeta==null){
				return false;
			}
			transMeta.setName("ktr:"+kettleVo.getDescription());
			transMeta.setExtendedDescription(kettleVo.getDescription());
			// ROWLEVEL applies to the metadata; the running Trans gets its own level from
			// KettleUtils.getLogLevel below.
			transMeta.setLogLevel(LogLevel.ROWLEVEL);
			// The variable names come from the KettleEnv fields, so the template gets these values
			// under whatever names fastDBParam loaded.
			transMeta.setVariable(KettleEnv.dbParamIp, kettleVo.getIp());
			transMeta.setVariable(KettleEnv.dbParamPort, kettleVo.getPort());
			transMeta.setVariable(KettleEnv.dbParamDBName, kettleVo.getDbName());
			transMeta.setVariable(KettleEnv.dbParamDBInstance, kettleVo.getDbInstance());
			transMeta.setVariable(KettleEnv.dbParamUser, kettleVo.getUserName());
			transMeta.setVariable(KettleEnv.dbParamPsw, kettleVo.getPassword());
			transMeta.setVariable(KettleEnv.dbParamAccess, kettleVo.getAccessFile());
			//只处理配置中指定的连接
			for (int i=0; i<transMeta.getDatabaseNames().length; i++) {//遍历数据库连接信息
				if(KettleEnv.dbParamDBConn.equalsIgnoreCase(transMeta.getDatabaseNames()[i])){
					transMeta.getDatabase(i).setSQLServerInstance(kettleVo.getDbInstance());
				}
			}
			
			// Caller parameters are set after the connection variables, so a key equal to one of
			// those names replaces its value.
			Iterator<String> it=kettleVo.getParamMap().keySet().iterator();
			while(it.hasNext()){
				String key=it.next();
				transMeta.setVariable(key, kettleVo.getParamMap().get(key));
			}
			
			trans = new Trans(transMeta);
			trans.setLogLevel(KettleUtils.getLogLevel());
			trans.prepareExecution(null);
			return true;
		} catch (Exception e) {
			KettleLog.logException("创建模板有错误", e);
			e.printStackTrace();
			return false;
		}
	};
	
	private TransMeta loadTransMeta(String filePath,String key){
		TransMeta transMeta=null;
		String ktrPath="";
		try {
			if(KettleUtils.isNullString(filePath)){
				KettleLog.logError("ktr模板路径为空");
				return null;
			}else{
				if(!KettleUtils.isFileExist(filePath)){
					KettleLog.logError("ktr模板路径错误，找不到模板（ktr filePath:"+filePath+" is wrong path）。");
					return null;
				}
			}
			// The decrypted copy is written next to the template: /a/job.ktr at millis 1000
			// becomes /a/job1000.tmpktr. A path without ".ktr" makes substring throw, and the
			// catch turns that into null.
			ktrPath=filePath.substring(0, filePath.lastIndexOf(".ktr"))+System.currentTimeMillis()+".tmpktr";
			// Writes the plain template using the given key, so TransMeta can parse it from disk.
			KettleUtils.decrypt(filePath, ktrPath, key);
			transMeta = new TransMeta(ktrPath);
			transMeta.setFeedbackShown(false);
		} catch (Exception e) {
			KettleLog.logException("创建模板出错", e);
			e.printStackTrace();
			return null;
		}finally{
			// Runs on every exit, including the early returns, where ktrPath is still empty. The
			// returned TransMeta was built from the copy before it is deleted.
			if(!KettleUtils.deleteFile(ktrPath)){
				KettleLog.logWarn("删除临时模板出错");
			}
		}
		return transMeta;
	};
	
	/**
	 * 判断是否线程已经结束
	 * @return
	 */
	public boolean isFinished(){
		// Like the other delegating methods below, this needs trans set by initTrans or setTrans.
		return trans.isFinished();
	}
	
	/**
	 * 判断是否停止
	 * @return
	 */
	public boolean isStopped(){
		return trans.isStopped();
	}
	
	/**
	 * 判断是否正在运行
	 * @return
	 */
	public boolean isRunning(){
		return trans.isRunning();
	}
	
	/**
	 * 获取模板运行状态
	 * @return
	 */
	public KettleStatusVo getStatus(){
		// Totals are written to this object only after the loop, so if any step throws, the caller
		// gets an object with no totals set.
		KettleStatusVo kettleStatusVo=new KettleStatusVo();
		try {
			ArrayList<KettleStatusVo> detailsList=new ArrayList<KettleStatusVo>();
			boolean isRunning=trans.isRunning();
			boolean isStopped=trans.isStopped();
			boolean isFinished=trans.isFinished();
			boolean error=false;
			String stepName="";
			// Totals are kept as strings and parsed again on each step, so each must stay integer
			// text.
			String copyCount="0";
			String writeCount="0";
			String readCount="0";
			String inputCount="0";
			String outputCount="0";
			String updateCount="0";
			String refuseCount="0";
			String errorCount="0";
			String status="";
			String time="";
			String speed="0";
	        String id;
	        BaseStep baseStep;
	        StepStatus stepStatus;
	        String [] fields;
	        KettleStatusVo ksVo;
	        // Each run thread is one step copy. It is cast to BaseStep to read its errors and to
	        // build a StepStatus.
	        int nrSteps = trans.nrSteps();
	        for (int i=0;i<nrSteps;i++) {
	            id=trans.getRunThread(i).getStepID( );
	            baseStep = (BaseStep) trans.getRunThread(i);
	            stepStatus =new StepStatus(baseStep);
	            // Indices 1 to 12 hold, in order: name, copies, read, written, input, output,
	            // updated, rejected, errors, status, time and speed.
	            fields = stepStatus.getTransLogFields();
	            ksVo=new KettleStatusVo();
	            ksVo.setStepName(fields[1]);
	            ksVo.setCopyCount(fields[2]);
	            ksVo.setReadCount(fields[3]);
	            ksVo.setWriteCount(fields[4]);
	            ksVo.setInputCount(fields[5]);
	            ksVo.setOutputCount(fields[6]);
	            ksVo.setUpdateCount(fields[7]);
	            ksVo.setRefuseCount(fields[8]);
	            ksVo.setErrorCount(fields[9]);
	            ksVo.setStatus(fields[10]);
	            ksVo.setTime(fields[11]);
	            ksVo.setSpeed(fields[12]);
	            ksVo.setError(baseStep.getErrors()>0);
	            // These flags are true only for the exact description strings compared here; any
	            // other text leaves all three false.
	            ksVo.setRunning("在运行".equals(stepStatus.getStatusDescription()));
	            ksVo.setFinished("已完成".equals(stepStatus.getStatusDescription()));
	            ksVo.setStopped("已停止".equals(stepStatus.getStatusDescription()));
	            // indexOf must be above zero, so the word cannot start the id: "TableOutput"
	            // counts as an output step, while an id that is just "Output" does not.
	            ksVo.setInputStep(id.indexOf("Input")>0);
	            ksVo.setOutputStep(id.indexOf("Output")>0);
	            detailsList.add(ksVo);
	            // Only output steps add to the totals; two output steps writing 100 and 50 rows
	            // give writeCount "150".
	            if(id.indexOf("Output")>0) {
	            	if(KettleUtils.isNullString(stepName)&&id.indexOf("Output")>0){
	            		stepName=fields[1];
	            	}
		            copyCount=String.valueOf(Integer.parseInt(copyCount)+Integer.parseInt(fields[2]));
		            writeCount=String.valueOf(Integer.parseInt(writeCount)+Integer.parseInt(fields[4]));//写入数
		            readCount=String.valueOf(Integer.parseInt(readCount)+Integer.parseInt(fields[3]));//读入数
		            inputCount=String.valueOf(Integer.parseInt(inputCount)+Integer.parseInt(fields[5]));//输入数
		            outputCount=String.valueOf(Integer.parseInt(outputCount)+Integer.parseInt(fields[6]));//输出数
		            updateCount=String.valueOf(Integer.parseInt(updateCount)+Integer.parseInt(fields[7]));//更新数
		            refuseCount=String.valueOf(Integer.parseInt(refuseCount)+Integer.parseInt(fields[8]));//拒绝数
		            errorCount=String.valueOf(Integer.parseInt(errorCount)+Integer.parseInt(fields[9]));//错误数
		            // status and time are overwritten on each output step, so they end with the
		            // last one's values, while stepName keeps the first.
		            status=stepStatus.getStatusDescription();
		            time=fields[11];
		            // Commas are stripped and "-" becomes "0", e.g. 0 + "1,200" gives 1200.0.
		            speed=String.valueOf(Double.parseDouble(speed.replaceAll(",", "").replaceAll("-", "0"))+Double.parseDouble(fields[12].replaceAll(",", "").replaceAll("-", "0")));
	            }
	            // The overall error flag covers every step, not only output steps.
	            if(baseStep.getErrors()>0)
	            	error=true;
	        }
			kettleStatusVo.setStepName(stepName);
			kettleStatusVo.setCopyCount(copyCount);
			kettleStatusVo.setReadCount(readCount);
			kettleStatusVo.setWriteCount(writeCount);
			kettleStatusVo.setInputCount(inputCount);
			kettleStatusVo.setOutputCount(outputCount);
			kettleStatusVo.setUpdateCount(updateCount);
			kettleStatusVo.setRefuseCount(refuseCount);
			kettleStatusVo.setDetailsList(detailsList);
			kettleStatusVo.setError(error);
			kettleStatusVo.setErrorCount(errorCount);
			kettleStatusVo.setStatus(status);
			kettleStatusVo.setTime(time);
			kettleStatusVo.setSpeed(speed);
			kettleStatusVo.setRunning(isRunning);
			kettleStatusVo.setFinished(isFinished);
			kettleStatusVo.setStopped(isStopped);
		} catch (Exception e) {
			KettleLog.logException("查看模板运行状态出错异常：", e);
			e.printStackTrace();
		}
		return kettleStatusVo;
	}
	public void stopAll(){
		trans.stopAll();
	}
	public void killAll(){
		trans.killAll();
	}
	public void cleanup(){
		trans.cleanup();
	}
	public boolean isReadyToStart(){
		return trans.isReadyToStart();
	}
	public Trans getTrans(){
		return trans;
	}
	/**
	 * A Trans supplied here makes runTrans(kettleVo) skip initTrans.
	 */
	public void setTrans(Trans trans){
		this.trans=trans;
	}
	public TransMeta getTransMeta() {
		return transMeta;
	}
	public void setTransMeta(TransMeta transMeta) {
		this.transMeta = transMeta;
	}
	public KettleVo getKettleVo() {
		return kettleVo;
	}
	public void setKettleVo(KettleVo kettleVo) {
		this.kettleVo = kettleVo;
	}
	
	
	
}
