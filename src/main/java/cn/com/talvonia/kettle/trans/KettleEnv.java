/*
 * Prepares the process to run Kettle transformations. init starts the Kettle runtime and UI
 * properties, registers repository and Spoon plugin types, loads the database settings and adds a
 * date-named log file to the Kettle logger. The static string fields are the variable names that
 * KettleTrans sets on each template, so when fastDBParam replaces them, the variables a template
 * receives change. Each step of init runs inside one try block, so an exception prints its trace,
 * skips the remaining steps and never reaches the caller.
 */
package cn.com.talvonia.kettle.trans;

import cn.com.talvonia.kettle.utils.KettleLog;
import cn.com.talvonia.kettle.utils.KettleUtils;

import java.util.HashMap;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.swt.widgets.Display;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.CentralLogStore;
import org.pentaho.di.core.plugins.LifecyclePluginType;
import org.pentaho.di.core.plugins.PluginFolder;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.RepositoryPluginType;
import org.pentaho.di.ui.core.PropsUI;
import org.pentaho.di.ui.repository.dialog.RepositoryDialogInterface;
import org.pentaho.di.ui.repository.dialog.RepositoryRevisionBrowserDialogInterface;
import org.pentaho.di.ui.spoon.SpoonPluginType;

public class KettleEnv {
	/**
	 * These defaults stay in use until fastDBParam overwrites them. Each field holds the name of a
	 * template variable, not its value.
	 */
	protected static String dbParamIp = "IPSource";
	protected static String dbParamPort = "PortSource";
	protected static String dbParamDBName = "DBNameSource";
	protected static String dbParamDBInstance = "DBInstanceSource";
	protected static String dbParamUser = "UserSource";
	protected static String dbParamPsw = "PSWSource";
	protected static String dbParamAccess = "AccessSource";
	/**
	 * Name of the template connection whose SQL Server instance initTrans sets; the match ignores
	 * case.
	 */
	protected static String dbParamDBConn = "conDefault";
	
	/**
	 * 初始化kettle环境 
	 * @throws org.pentaho.di.core.exception.KettleException
	 */
	private static void fastKettle() throws KettleException {
		KettleEnvironment.init();
		PropsUI.init(Display.getDefault(), 0);
		// CentralLogStore takes its line limit and timeout from PropsUI, so PropsUI.init must run
		// first.
		CentralLogStore.init(PropsUI.getInstance().getMaxNrLinesInLog(), PropsUI.getInstance().getMaxLogLineTimeoutMinutes());
	}
	
	/**
	 * 快速初始化数据库配置参数
	 */
	public static void fastDBParam() {
		HashMap<String, String> dbParam = new HashMap<String, String>();
		try {
			// If getDBParam throws, no field is assigned and the defaults stay. A map without one
			// of these keys sets that field to null.
			dbParam = KettleUtils.getDBParam();
			
			dbParamIp = dbParam.get("IP");
			dbParamPort = dbParam.get("PORT");
			dbParamDBName = dbParam.get("DBNAME");
			dbParamDBInstance = dbParam.get("DBINSTANCE");
			dbParamUser = dbParam.get("USER");
			dbParamPsw = dbParam.get("PASSWORD");
			dbParamAccess = dbParam.get("ACCESS");
			dbParamDBConn = dbParam.get("DBCONN");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化kettle环境变量，初始化后可正常使用kettle
	 */
	public static void init() {
		try {
			// The order matters: the runtime starts first, then the plugin types are registered,
			// and only then are the database names loaded.
			KettleEnv.fastKettle();
			KettleEnv.registerUIPluginObjectTypes();
			
			KettleEnv.fastDBParam();
			
			// The appender goes on the org.pentaho.di logger, so Kettle's own log4j output is also
			// written to KettleLog.LOG_PATH plus the date string plus ".log".
			Logger logger = Logger.getLogger("org.pentaho.di");
			PatternLayout patternLayout = new PatternLayout("[%p]\t%d - %m%n");
			FileAppender fileAppender = new FileAppender(patternLayout,KettleLog.LOG_PATH+KettleUtils.getShortDateString()+".log");
			logger.addAppender(fileAppender);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Registers the two repository dialog interfaces as object types under these attribute names,
     * adds the Spoon plugin type to the registry, and points Spoon and lifecycle plugins at the
     * plugins folders.
     */
    private static void registerUIPluginObjectTypes() {
      RepositoryPluginType.getInstance().addObjectType(RepositoryRevisionBrowserDialogInterface.class, "version-browser-classname");
      RepositoryPluginType.getInstance().addObjectType(RepositoryDialogInterface.class, "dialog-classname");
      PluginRegistry.addPluginType(SpoonPluginType.getInstance());
      SpoonPluginType.getInstance().getPluginFolders().add(new PluginFolder("plugins/repositories", false, true));
      LifecyclePluginType.getInstance().getPluginFolders().add(new PluginFolder("plugins/spoon", false, true));
      LifecyclePluginType.getInstance().getPluginFolders().add(new PluginFolder("plugins/repositories", false, true));
    }

}
