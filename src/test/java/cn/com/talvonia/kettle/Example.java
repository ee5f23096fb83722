/*
 * Runs the sample template once against H2. serve starts a TCP server that holds the source table,
 * and vo fills a KettleVo for one run. main creates the target table in an in-process database,
 * runs the template and waits for it to end, then prints the result and each step's counts.
 */
package cn.com.talvonia.kettle;

import cn.com.talvonia.kettle.trans.KettleTrans;
import cn.com.talvonia.kettle.trans.KettleTransFactory;
import cn.com.talvonia.kettle.vo.KettleStatusVo;
import cn.com.talvonia.kettle.vo.KettleVo;

import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.Server;

/**
 * 示例：本机H2数据库作为源库和目标库，运行测试模板，打印运行结果及各步骤状态
 */
public class Example {
	/** Serves H2 on localhost, on a free port, with table SRC in database src (user sa, password pw). */
	static Server serve() throws Exception {
		// Port 0 lets the server pick a free port, which is read back through getPort.
		// -ifNotExists lets a remote client create the database mem:src.
		Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the template and the tests can still read SRC.
		try (Connection source = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:src;DB_CLOSE_DELAY=-1", "sa", "pw")) {
			source.createStatement().execute("CREATE TABLE SRC(ID INT, NAME VARCHAR(20)); INSERT INTO SRC VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		}
		return server;
	}

	/** The test template copies table SOURCE of the source to table TARGET of the in-memory database target. */
	static KettleVo vo(Server server, String sourceTable, String targetTable, boolean wait) {
		KettleVo vo = new KettleVo();
		vo.setKtrPath("src/test/resources/trans.ktr");
		vo.setDbConnectString("localhost:" + server.getPort() + ":src:inst:sa:pw");
		vo.getParamMap().put("SOURCE", sourceTable);
		vo.getParamMap().put("TARGET", targetTable);
		vo.setWaitUntilFinished(wait);
		return vo;
	}

	public static void main(String[] args) throws Exception {
		Server server = serve();
		// The template writes into this in-process database, so it must live in the same JVM as
		// the run; DB_CLOSE_DELAY=-1 keeps it after the unclosed connection is dropped.
		DriverManager.getConnection("jdbc:h2:mem:target;DB_CLOSE_DELAY=-1", "sa", "").createStatement()
				.execute("CREATE TABLE COPY(ID INT, NAME VARCHAR(20))");
		KettleTrans trans = KettleTransFactory.create();
		System.out.println(trans.runTrans(vo(server, "SRC", "COPY", true)).getReturnMsg());
		for (KettleStatusVo step : trans.getStatus().getDetailsList()) {
			System.out.println(step.getStepName() + ": " + step.getStatus() + ", read " + step.getReadCount() + ", written "
					+ step.getWriteCount() + ", input " + step.getInputCount() + ", output " + step.getOutputCount()
					+ ", errors " + step.getErrorCount() + ", " + step.getTime() + ", " + step.getSpeed() + " rows/s");
		}
		server.stop();
	}
}
