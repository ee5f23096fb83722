package cn.com.talvonia.kettle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talvonia.kettle.trans.KettleTransFactory;
import cn.com.talvonia.kettle.utils.KettleUtils;
import cn.com.talvonia.kettle.vo.KettleVo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.h2.tools.Server;
import org.junit.BeforeClass;
import org.junit.Test;

public class KettleTransTest {
	private static Server server;
	private static Connection source;
	private static Connection target;

	@BeforeClass
	public static void serve() throws Exception {
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		source = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:src", "sa", "pw");
		source.createStatement().execute("CREATE TABLE SRC(ID INT, NAME VARCHAR(20)); INSERT INTO SRC VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		target = DriverManager.getConnection("jdbc:h2:mem:target;DB_CLOSE_DELAY=-1", "sa", "");
	}

	static KettleVo vo(String sourceTable, String targetTable, boolean wait) {
		KettleVo vo = new KettleVo();
		vo.setKtrPath("src/test/resources/trans.ktr");
		vo.setIp("localhost");
		vo.setPort(String.valueOf(server.getPort()));
		vo.setDbName("src");
		vo.setUserName("sa");
		vo.setPassword("pw");
		vo.getParamMap().put("SOURCE", sourceTable);
		vo.getParamMap().put("TARGET", targetTable);
		vo.setWaitUntilFinished(wait);
		return vo;
	}

	static String rows(Connection connection, String sql) throws Exception {
		StringBuilder rows = new StringBuilder();
		ResultSet rs = connection.createStatement().executeQuery(sql);
		while (rs.next()) {
			rows.append(rs.getString(1)).append(rs.getString(2)).append(';');
		}
		return rows.toString();
	}

	@Test
	public void runsTemplateAndWaits() throws Exception {
		target.createStatement().execute("CREATE TABLE COPY1(ID INT, NAME VARCHAR(20))");
		KettleVo result = KettleTransFactory.create().runTrans(vo("SRC", "COPY1", true));
		assertTrue(result.isSucc());
		assertEquals("运行成功！", result.getReturnMsg());
		assertEquals(rows(source, "SELECT * FROM SRC ORDER BY ID"), rows(target, "SELECT * FROM COPY1 ORDER BY ID"));
		String log = new String(Files.readAllBytes(Paths.get("logs/kettle_log_" + KettleUtils.getShortDateString() + ".log")), "UTF-8");
		assertTrue(log.contains("write - finished (I=0, O=3, R=3, W=3"));
	}

	@Test
	public void failingTemplateIsReported() throws Exception {
		KettleVo result = KettleTransFactory.create().runTrans(vo("NO_SUCH_TABLE", "COPY1", true));
		assertFalse(result.isSucc());
		assertTrue(result.getReturnMsg().startsWith("模板运行过程中存在错误"));
	}
}
