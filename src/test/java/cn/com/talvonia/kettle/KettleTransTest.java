package cn.com.talvonia.kettle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talvonia.kettle.trans.KettleTransFactory;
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

	@BeforeClass
	public static void serve() throws Exception {
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		source = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:src", "sa", "pw");
		source.createStatement().execute("CREATE TABLE SRC(ID INT, NAME VARCHAR(20)); INSERT INTO SRC VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		target = DriverManager.getConnection("jdbc:h2:mem:target;DB_CLOSE_DELAY=-1", "sa", "");
		for (int i = 1; i <= 3; i++) {
			target.createStatement().execute("CREATE TABLE COPY" + i + "(ID INT, NAME VARCHAR(20))");
		}
	}

	static KettleVo vo(String sourceTable, String targetTable, boolean wait) {
		KettleVo vo = new KettleVo();
		vo.setKtrPath("src/test/resources/trans.ktr");
		vo.setDbConnectString("localhost:" + server.getPort() + ":src:inst:sa:pw");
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
		assertTrue(KettleUtilsTest.log().contains("write - finished (I=0, O=3, R=3, W=3"));
	}

	@Test
	public void failingTemplateIsReported() throws Exception {
		KettleVo result = KettleTransFactory.create().runTrans(vo("NO_SUCH_TABLE", "COPY1", true));
		assertFalse(result.isSucc());
		assertTrue(result.getReturnMsg().startsWith("模板运行过程中存在错误"));
	}

	@Test
	public void runsEncryptedTemplate() throws Exception {
		// Encrypted in 1024-byte chunks under the key that KettleUtils.initAESKey derives.
		byte[] plain = Files.readAllBytes(Paths.get("src/test/resources/trans.ktr"));
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed("secret".getBytes());
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(128, random);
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
		assertEquals(1, dir.list().length);
	}

	@Test
	public void choosesConnectionSource() throws Exception {
		assertTrue(KettleTransFactory.create().runTrans(vo("SRC", "COPY3", true)).isSucc());

		// The access template reads the H2 file database that AccessSource names.
		String access = new File("target/access").getAbsolutePath();
		DriverManager.getConnection("jdbc:h2:" + access, "sa", "pw").createStatement()
				.execute("DROP TABLE IF EXISTS SRC; CREATE TABLE SRC(ID INT, NAME VARCHAR(20)); INSERT INTO SRC VALUES (4, 'd')");
		String ktr = new String(Files.readAllBytes(Paths.get("src/test/resources/trans.ktr")), "UTF-8");
		Files.write(Paths.get("target/access.ktr"), ktr.replace("tcp://${IPSource}:${PortSource}/mem:${DBNameSource}", "${AccessSource}").getBytes("UTF-8"));
		KettleVo vo = vo("SRC", "COPY3", true);
		vo.setKtrPath("target/access.ktr");
		vo.setDbConnectString(null);
		vo.setAccessFile(access);
		vo.setUserName("sa");
		vo.setPassword("pw");
		assertTrue(KettleTransFactory.create().runTrans(vo).isSucc());
		assertEquals("1a;2b;3c;4d;", rows(target, "SELECT * FROM COPY3 ORDER BY ID"));

		vo = vo("SRC", "COPY3", true);
		vo.setDbConnectString(null);
		assertInitFails(vo);
		vo.setDbConnectString("localhost:" + server.getPort() + ":src:inst:sa");
		assertInitFails(vo);
		vo = vo("SRC", "COPY3", true);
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
}
