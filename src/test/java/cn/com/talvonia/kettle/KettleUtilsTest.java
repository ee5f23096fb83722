/*
 * Checks KettleUtils' string splitting, plain template copying, directory deletion and log-level
 * reading from kettleConfig.xml, and KettleLog's dated log file. log returns today's file, which
 * KettleTransTest also searches.
 */
package cn.com.talvonia.kettle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talvonia.kettle.utils.KettleLog;
import cn.com.talvonia.kettle.utils.KettleUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.pentaho.di.core.logging.LogLevel;

public class KettleUtilsTest {
	static String log() throws Exception {
		// The file name is KettleLog.LOG_PATH, then the eight-digit date string, then .log.
		return new String(Files.readAllBytes(Paths.get(KettleLog.LOG_PATH + KettleUtils.getShortDateString() + ".log")), "UTF-8");
	}

	@Test
	public void splitsStrings() {
		// Empty fields in the middle and at the start are kept, a trailing one is dropped, and
		// null input gives null.
		assertArrayEquals(new String[] { "a", "", "b" }, KettleUtils.splitString("a,,b,", ","));
		assertArrayEquals(new String[] { "", "a" }, KettleUtils.splitString(",a", ","));
		assertArrayEquals(new String[] { "a" }, KettleUtils.splitString("a", ","));
		assertNull(KettleUtils.splitString(null, ","));
	}

	@Test
	public void copiesPlainTemplateAndDeletesTree() throws Exception {
		new File("target/tree/sub").mkdirs();
		// A null key copies the template byte for byte.
		KettleUtils.decrypt("src/test/resources/trans.ktr", "target/tree/sub/trans.ktr", null);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/trans.ktr")), Files.readAllBytes(Paths.get("target/tree/sub/trans.ktr")));
		assertTrue(KettleUtils.deleteDirectory("target/tree"));
		assertFalse(new File("target/tree").exists());
	}

	@Test
	public void readsLogLevelAndLogsToDatedFile() throws Exception {
		assertEquals(LogLevel.BASIC, KettleUtils.getLogLevel());
		// test-classes come first on the class path, so this file hides the shipped one for a moment.
		File config = new File("target/test-classes/cn/com/talvonia/kettle/kettleConfig.xml");
		config.getParentFile().mkdirs();
		// A LOGLEVEL of 6 gives ROWLEVEL, the LogLevel constant at index 6.
		Files.write(config.toPath(), "<KETTLE><LOGLEVEL>6</LOGLEVEL></KETTLE>".getBytes());
		try {
			assertEquals(LogLevel.ROWLEVEL, KettleUtils.getLogLevel());
		} finally {
			// Deleting the file at once brings back the shipped configuration for later tests.
			config.delete();
		}
		assertTrue(KettleUtils.getShortDateString().matches("\\d{8}"));
		// nanoTime makes the line unique, so finding it in the file shows that this call wrote it.
		String line = "logged " + System.nanoTime();
		KettleLog.logInfo(line);
		assertTrue(log().contains(line));
	}
}
