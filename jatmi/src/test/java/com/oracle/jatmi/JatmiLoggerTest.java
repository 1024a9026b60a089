/*
 * Checks that JatmiLogger writes message keys to jatmi0.log in the directory named by the
 * com.oracle.jatmi.APPDIR system property. Each key must be expanded from the resource bundle with
 * its parameters. It also checks that JatmiFormatter keeps a record's own message when its bundle
 * has no entry for it.
 */
package com.oracle.jatmi;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class JatmiLoggerTest {

	@Test
	public void loggedKeyReachesLogFileWithBundleTextAndParameters() throws Exception {
		// A warning shows as WARN and a fatal entry as ERROR, each followed by [class,method] and
		// then the key before the text.
		JatmiLogger.logWarning("JatmiLoggerTest", "test", "DXF_0068", new Object[] { "STRING", "CARRAY" });
		JatmiLogger.logFatal("JatmiLoggerTest", "test", "DXF_0078", null);

		// The file is read right after logging, so both records must already be written by this
		// point.
		String log = new String(Files.readAllBytes(Paths.get(System.getProperty("com.oracle.jatmi.APPDIR"), "jatmi0.log")));
		assertTrue(log, log.contains(":WARN[JatmiLoggerTest,test]DXF_0068:Reply buffer mismatch, expecting STRING but received CARRAY."));
		assertTrue(log, log.contains(":ERROR[JatmiLoggerTest,test]DXF_0078:No fieldTables32 configured for FML32 transformation."));
	}

	@Test
	public void recordWhoseBundleLacksTheKeyKeepsItsOwnMessage() {
		LogRecord record = new LogRecord(Level.INFO, "Starting node: x.composite");
		record.setResourceBundle(ResourceBundle.getBundle("jatmi-binding"));
		assertTrue(new JatmiFormatter().format(record).endsWith("]Starting node: x.composite\n"));
	}
}
