/*
 * Runs the test template against H2 through KettleTransFactory.create. serve starts the source
 * server once and opens connections to it and to the target database. vo builds each run and rows
 * reads results back for comparison. The cases cover waiting runs, failing sources and targets, an
 * encrypted template, the ways of naming the source database, initialisation failures, runs
 * without waiting, and stopping or killing a long copy.
 */
package cn.com.talvonia.kettle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talvonia.kettle.trans.KettleTrans;
import cn.com.talvonia.kettle.trans.KettleTransFactory;
import cn.com.talvonia.kettle.vo.KettleStatusVo;
import cn.com.talvonia.kettle.vo.KettleVo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.h2.tools.Server;
import org.junit.BeforeClass;
import org.junit.Test;

public class KettleTransTest {
	private static Server server;
	private static Connection source;
	private static Connection target;

	/**
	 * source reaches mem:src through the TCP server; the database survives because Example.serve
	 * opened it with DB_CLOSE_DELAY=-1. target is the in-process database the template writes
	 * into, with tables COPY1 to COPY4 and BIG.
	 */
	@BeforeClass
	public static void serve() throws Exception {
		server = Example.serve();
		source = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:src", "sa", "pw");
		target = DriverManager.getConnection("jdbc:h2:mem:target;DB_CLOSE_DELAY=-1", "sa", "");
		for (int i = 1; i <= 4; i++) {
			target.createStatement().execute("CREATE TABLE COPY" + i + "(ID INT, NAME VARCHAR(20))");
		}
		target.createStatement().execute("CREATE TABLE BIG(X BIGINT)");
	}

	private static KettleVo vo(String sourceTable, String targetTable, boolean wait) {
		return Example.vo(server, sourceTable, targetTable, wait);
	}

	/**
	 * Appends the first two columns of each row and a semicolon, so SRC gives "1a;2b;3c;". A SQL
	 * NULL is appended as the text null, hence "1null;" below.
	 */
	private static String rows(Connection connection, String sql) throws Exception {
		StringBuilder rows = new StringBuilder();
		ResultSet rs = connection.createStatement().executeQuery(sql);
		while (rs.next()) {
			rows.append(rs.getString(1)).append(rs.getString(2)).append(';');
		}
		return rows.toString();
	}

	@Test
	public void runsTemplateAndWaits() throws Exception {
		KettleVo vo = vo("SRC", "COPY1", true);
		vo.setDbConnectString(null);
		vo.setIp("localhost");
		vo.setPort(String.valueOf(server.getPort()));
		vo.setDbName("src");
		vo.setUserName("sa");
		vo.setPassword("pw");
		KettleVo result = KettleTransFactory.create().runTrans(vo);
		assertTrue(result.isSucc());
		assertEquals("运行成功！", result.getReturnMsg());
		assertEquals(rows(source, "SELECT * FROM SRC ORDER BY ID"), rows(target, "SELECT * FROM COPY1 ORDER BY ID"));
		// The write step's finish line: I=0 because it queries no table, O=3 rows inserted, R=3
		// received and W=3 passed on.
		assertTrue(KettleUtilsTest.log().contains("write - finished (I=0, O=3, R=3, W=3"));
		// The steps that initTrans prepared are the ones that ran and closed their connections.
		assertEquals("1null;", rows(source, "SELECT COUNT(*), NULL FROM INFORMATION_SCHEMA.SESSIONS"));
	}

	@Test
	public void failingTemplateIsReported() throws Exception {
		// The missing source table makes the run fail, not initialisation, as the message prefix
		// shows.
		KettleVo result = KettleTransFactory.create().runTrans(vo("NO_SUCH_TABLE", "COPY1", true));
		assertFalse(result.isSucc());
		assertTrue(result.getReturnMsg().startsWith("模板运行过程中存在错误"));
	}

	@Test
	public void runsEncryptedTemplate() throws Exception {
		// Encrypted in 1024-byte chunks under the key that KettleUtils.initAESKey derives.
		byte[] plain = Files.readAllBytes(Paths.get("src/test/resources/trans.ktr"));
		// A SHA1PRNG seeded before first use yields a repeatable sequence, so the text "secret"
		// gives the same 128-bit key here as on decryption.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed("secret".getBytes());
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(128, random);
		// Plain "AES" means ECB with PKCS5 padding in the default provider, so each full 1024-byte
		// chunk encrypts to 1040 bytes, and the last, shorter chunk is padded up to a multiple of
		// 16.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
		File dir = new File("target/encrypted");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "trans.ktr"))) {
			for (int i = 0; i < plain.length; i += 1024) {
				out.write(cipher.doFinal(plain, i, Math.min(1024, plain.length - i)));
			}
		}
		KettleVo vo = vo("SRC", "COPY2", true);
		vo.setKtrPath("target/encrypted/trans.ktr");
		vo.setKtrDecryptKey("secret");
		assertTrue(KettleTransFactory.create().runTrans(vo).isSucc());
		assertEquals(rows(source, "SELECT * FROM SRC ORDER BY ID"), rows(target, "SELECT * FROM COPY2 ORDER BY ID"));
		// Only the encrypted file remains in the folder, so the run leaves no decrypted copy
		// beside it.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void choosesConnectionSource() throws Exception {
		// The connect string names no such database, but a paramMap entry overrides its variable.
		KettleVo vo = vo("SRC", "COPY3", true);
		vo.setDbConnectString("localhost:" + server.getPort() + ":nosuch:inst:sa:pw");
		vo.getParamMap().put("DBNameSource", "src");
		assertTrue(KettleTransFactory.create().runTrans(vo).isSucc());

		// The access template reads the H2 file database that AccessSource names.
		String access = new File("target/access").getAbsolutePath();
		DriverManager.getConnection("jdbc:h2:" + access, "sa", "pw").createStatement()
				.execute("DROP TABLE IF EXISTS SRC; CREATE TABLE SRC(ID INT, NAME VARCHAR(20)); INSERT INTO SRC VALUES (4, 'd')");
		String ktr = new String(Files.readAllBytes(Paths.get("src/test/resources/trans.ktr")), "UTF-8");
		// The copied template takes its source URL from ${AccessSource} instead of the TCP
		// address, so only accessFile, user and password name the source.
		Files.write(Paths.get("target/access.ktr"), ktr.replace("tcp://${IPSource}:${PortSource}/mem:${DBNameSource}", "${AccessSource}").getBytes("UTF-8"));
		vo = vo("SRC", "COPY3", true);
		vo.setKtrPath("target/access.ktr");
		vo.setDbConnectString(null);
		vo.setAccessFile(access);
		vo.setUserName("sa");
		vo.setPassword("pw");
		assertTrue(KettleTransFactory.create().runTrans(vo).isSucc());
		// COPY3 already holds rows 1 to 3 from this test's first run, and the access run adds row
		// 4.
		assertEquals("1a;2b;3c;4d;", rows(target, "SELECT * FROM COPY3 ORDER BY ID"));

		vo = vo("SRC", "COPY3", true);
		vo.setDbConnectString(null);
		// With no connect string, address fields or access file, there is no source to connect to.
		assertInitFails(vo);
		// Five colon-separated fields, one short of the six that succeed above.
		vo.setDbConnectString("localhost:" + server.getPort() + ":src:inst:sa");
		assertInitFails(vo);
		vo = vo("SRC", "COPY3", true);
		// An empty path and a file that does not exist both fail initialisation.
		vo.setKtrPath("");
		assertInitFails(vo);
		vo.setKtrPath("target/none.ktr");
		assertInitFails(vo);
	}

	private static void assertInitFails(KettleVo vo) throws Exception {
		KettleVo result = KettleTransFactory.create().runTrans(vo);
		assertFalse(result.isSucc());
		assertTrue(result.getReturnMsg().startsWith("模板初始化过程中存在错误"));
	}

	@Test
	public void runsWithoutWaitingAndReportsStatus() throws Exception {
		KettleTrans trans = KettleTransFactory.create();
		KettleVo vo = vo("SRC", "COPY4", false);
		// initTrans prepares the run without starting it, as isReadyToStart shows; runTrans then
		// starts it in the background.
		assertTrue(trans.initTrans(vo));
		assertTrue(trans.isReadyToStart());
		KettleVo result = trans.runTrans(vo);
		assertFalse(result.isSucc());
		assertTrue(result.getReturnMsg().startsWith("没有使用模板阻塞等待"));
		// Polls until the steps end, since runTrans returned without waiting.
		while (trans.isRunning()) {
			Thread.sleep(10);
		}
		assertTrue(trans.isFinished());
		KettleStatusVo status = trans.getStatus();
		KettleStatusVo read = status.getDetailsList().get(0);
		KettleStatusVo write = status.getDetailsList().get(1);
		assertEquals("read", read.getStepName());
		assertTrue(read.isInputStep() && !read.isOutputStep() && read.isFinished());
		assertEquals("write", write.getStepName());
		assertTrue(write.isOutputStep() && !write.isInputStep() && write.isFinished());
		// The summary carries the last step's name and counts: 3 rows read, written and output,
		// and 0 input.
		assertEquals("write", status.getStepName());
		assertEquals("3", status.getReadCount());
		assertEquals("3", status.getWriteCount());
		assertEquals("3", status.getOutputCount());
		assertEquals("0", status.getInputCount());
		assertTrue(status.isFinished() && !status.isError());
		// The step's speed may contain comma separators; the summary's does not.
		double speed = Double.parseDouble(write.getSpeed().replace(",", ""));
		assertTrue(speed > 0);
		assertEquals(speed, Double.parseDouble(status.getSpeed()), 0);
	}

	/** Starts copying a million rows and returns once the first are written. */
	private static KettleTrans startCopyingManyRows() throws Exception {
		KettleTrans trans = KettleTransFactory.create();
		// SYSTEM_RANGE(1, 1000000) is an H2 table function with one row per number, passed as the
		// source table name. false makes runTrans return at once.
		trans.runTrans(vo("SYSTEM_RANGE(1, 1000000)", "BIG", false));
		// Entry 1 is the write step; its write count leaves "0" once the first rows pass through
		// it.
		while ("0".equals(trans.getStatus().getDetailsList().get(1).getWriteCount())) {
			Thread.sleep(10);
		}
		return trans;
	}

	@Test(timeout = 60000)
	public void stopsKillsAndCleansUp() throws Exception {
		KettleTrans trans = startCopyingManyRows();
		// Stopping ends each step after its current row, so fewer than the million rows reach BIG.
		trans.stopAll();
		while (!trans.isFinished()) {
			Thread.sleep(10);
		}
		assertTrue(trans.isStopped());
		assertTrue(trans.getStatus().getDetailsList().get(1).isStopped());
		ResultSet rs = target.createStatement().executeQuery("SELECT COUNT(*) FROM BIG");
		rs.next();
		assertTrue(rs.getLong(1) < 1000000);

		trans = startCopyingManyRows();
		// killAll also interrupts the step threads. The run still reports stopped, and cleanup is
		// then called after all threads have ended.
		trans.killAll();
		while (!trans.isFinished()) {
			Thread.sleep(10);
		}
		assertTrue(trans.isStopped());
		trans.cleanup();
	}

	@Test
	public void statusShowsFailingStep() throws Exception {
		KettleTrans trans = KettleTransFactory.create();
		// With NO_SUCH_TABLE as the target, the write step fails on its first insert. That gives
		// one error in all, flagged on step 1 but not on the read step.
		assertFalse(trans.runTrans(vo("SRC", "NO_SUCH_TABLE", true)).isSucc());
		KettleStatusVo status = trans.getStatus();
		assertTrue(status.isError());
		assertEquals("1", status.getErrorCount());
		assertFalse(status.getDetailsList().get(0).isError());
		assertTrue(status.getDetailsList().get(1).isError());
	}
}
