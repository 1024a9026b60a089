package com.oracle.jatmi;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class JatmiLoggerTest {

	@Test
	public void loggedKeyReachesLogFileWithBundleTextAndParameters() throws Exception {
		JatmiLogger.logWarning("JatmiLoggerTest", "test", "DXF_0068", new Object[] { "STRING", "CARRAY" });
		JatmiLogger.logFatal("JatmiLoggerTest", "test", "DXF_0078", null);

		String log = new String(Files.readAllBytes(Paths.get(System.getProperty("com.oracle.jatmi.APPDIR"), "jatmi0.log")));
		assertTrue(log, log.contains(":WARN[JatmiLoggerTest,test]DXF_0068:Reply buffer mismatch, expecting STRING but received CARRAY."));
		assertTrue(log, log.contains(":ERROR[JatmiLoggerTest,test]DXF_0078:No fieldTables32 configured for FML32 transformation."));
	}
}
