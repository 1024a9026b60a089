/*
 * Builds one shared java.util.logging Logger from system properties and exposes static methods
 * that log through it at fixed levels. Each static method creates the singleton if none exists
 * yet. The constructor writes the static settings and attaches handlers, so properties are read
 * only when it runs. Records go to rotating files under the application directory, to the root
 * logger's console handlers, or to both, formatted by JatmiFormatter unless XML file output is
 * chosen. The keyed methods pass the bundle name jatmi-binding, so the formatter can turn keys
 * into text.
 */
package com.oracle.jatmi;

import com.oracle.jatmi.transform.Debug;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JatmiLogger {

    /**
     * Used when the size or count property is absent or is not an integer.
     */
    protected final static int JATMI_LOGGER_FILE_SIZE = 100000;
    protected final static int JATMI_LOGGER_FILE_COUNT = 10;

    private static JatmiLogger singleton =null;

    protected static Logger logger;
    protected static String appdir;
    protected static int limit;
    protected static boolean append;
    protected static int count;
    /**
     * Both start true and are only ever cleared, so a destination that is switched off stays off
     * for any later construction.
     */
    protected static boolean dest_file = true;
    protected static boolean dest_console = true;
    protected static boolean fmt_xml = false;

    // initialize the file logger

    public JatmiLogger() {
      String limit_str;
      String append_str;
      String count_str;
      String dest_str;
      String fmt_str;

      // obtain the APPDIR value that indicates the location of log files

      appdir = System.getProperty("com.oracle.jatmi.APPDIR");
      // The system property takes precedence over the APPDIR environment variable, and with
      // neither set the files go to the working directory.
      if (appdir == null) {
        appdir = System.getenv("APPDIR");
        if (appdir == null)
          appdir = ".";
      }
      Debug.debug("APPDIR=" + appdir);

      // obtain the logging file limit

      limit_str = System.getProperty("com.oracle.jatmi.LogFileSize");
      if (limit_str != null) {
        try
        {
          limit = Integer.parseInt(limit_str);
        }
        catch(NumberFormatException nfe)
        {
          Debug.debug("NumberFormatException: " + nfe.getMessage());
          limit = JATMI_LOGGER_FILE_SIZE;
        }
      }
      else {
        limit = JATMI_LOGGER_FILE_SIZE;
      }

      Debug.debug("log file size = " + limit);

      // obtain the append indicator

      Debug.debug("protected initializer");

      append_str = System.getProperty("com.oracle.jatmi.LogFileAppend");
      // Only "true", in any case, turns appending on; any other value, or none, truncates existing
      // files at startup.
      if (append_str != null && append_str.equalsIgnoreCase("true")) {
        append = true;
      }
      else {
        append = false;
      }

      Debug.debug("log file append = " + append);

      // obtain the maximum number of log files

      count_str = System.getProperty("com.oracle.jatmi.LogFileCount");
      if (count_str != null) {
        try
        {
          count = Integer.parseInt(count_str);
        }
        catch(NumberFormatException nfe)
        {
          Debug.debug("NumberFormatException: " + nfe.getMessage());
          count = JATMI_LOGGER_FILE_COUNT;
        }
      }
      else {
        count = JATMI_LOGGER_FILE_COUNT;
      }

      Debug.debug("log file count = " + count);

      // determine where output is directed - file, console or both

      dest_str = System.getProperty("com.oracle.jatmi.LogDestination");
      // Any other value leaves both destinations on.
      if (dest_str != null) {
        if (dest_str.equalsIgnoreCase("file"))
          dest_console = false;
        else if (dest_str.equalsIgnoreCase("console"))
          dest_file = false;
      }

      Debug.debug("output file: " + dest_file);
      Debug.debug("output console: " + dest_console);

      // determine the type and format of file output

      fmt_str = System.getProperty("com.oracle.jatmi.LogFileFormat");
      if (fmt_str != null) {
        if (fmt_str.equalsIgnoreCase("xml"))
          fmt_xml = true;
      }

      Debug.debug("file format XML: " + fmt_xml);

      // construct the logger

      logger = Logger.getLogger(JatmiLogger.class.getName());

      if (dest_file) {
        try
        {
          // %g is replaced by the generation number, so output rotates through count files of at
          // most limit bytes each; with the defaults that is jatmi0.log to jatmi9.log at 100000
          // bytes each.
          FileHandler fh = new FileHandler(appdir + "/jatmi%g.log", limit, count, append);
          logger.addHandler(fh);
          // With XML chosen, the handler keeps FileHandler's default formatter, which writes XML.
          if (fmt_xml == false) {
            fh.setFormatter(new JatmiFormatter());
          }
        }
        catch(IOException ioe)
        {
          // If the file cannot be opened, the stack trace is printed and construction goes on
          // without a file handler.
          ioe.printStackTrace();
        }
      }

      if (dest_console) {
        // Console output reaches the user through the root logger's handlers by parent delegation,
        // so the formatter is set on those handlers rather than on this logger.
        Logger root = Logger.getLogger("");
        Handler[] handlers = root.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
          if (handlers[i] instanceof ConsoleHandler) {
            ((ConsoleHandler)handlers[i]).setFormatter(new JatmiFormatter());
          }
        }
      }
      else {
	// Stops records from being passed on to the root handlers, which would otherwise print them to
	// the console.
	logger.setUseParentHandlers(false);
      }
    }

    // print a fatal error

    public static void logFatal(String clsName, String methName, String key, Object[] objs)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      // The formatter looks up key in the jatmi-binding bundle and fills its placeholders from
      // objs.
      logger.logrb(Level.SEVERE, clsName, methName, "jatmi-binding", key, objs);
    }

    // print a warning message

    public static void logWarning(String clsName, String methName, String key, Object[] objs)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      logger.logrb(Level.WARNING, clsName, methName, "jatmi-binding", key, objs);
    }

    // print an informative message

    public static void logInfo(String clsName, String methName, String key, Object[] objs)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      logger.logrb(Level.INFO, clsName, methName, "jatmi-binding", key, objs);
    }

    /**
     * Logs at SEVERE with the throwable attached, so the formatter adds an exception line after
     * the message.
     */
    public static void logException(String clsName, String methName, String key, Throwable thrw)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      logger.logrb(Level.SEVERE, clsName, methName, "jatmi-binding", key, thrw);
    }

    public static void logExceptionWarn(String clsName, String methName, String key, Throwable thrw)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      logger.logrb(Level.WARNING, clsName, methName, "jatmi-binding", key, thrw);
    }

    public static void logConfig(String clsName, String methName, String msg)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      // No bundle name is passed, so msg is printed as written; whether CONFIG and finer records
      // appear depends on the logger's effective level, which is not set here.
      logger.logp(Level.CONFIG, clsName, methName, msg);
    }

    public static void logTrace(String clsName, String methName, String msg)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      logger.logp(Level.FINE, clsName, methName, msg);
    }

    public static void logDebug(String clsName, String methName, String msg)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      logger.logp(Level.FINER, clsName, methName, msg);
    }

    public static void logDump(String clsName, String methName, String msg)
    {
      if (singleton == null)
        singleton = new JatmiLogger();
      logger.logp(Level.FINEST, clsName, methName, msg);
    }

    /**
     * Writes one record at each standard level, plus one record with an exception and one keyed
     * record, so the handler and formatter output can be checked.
     */
    public void testIt() {
      System.out.println("> testIt logger = " + logger);

      logger.severe("Major disaster");
      logger.warning("Potential problem");
      logger.info("Standard output");
      logger.config("Some config notes");
      logger.fine("Fine detail");
      logger.finer("Finer detail");
      logger.finest("Finest detail");
      logger.log(Level.SEVERE, "Error During Build", new RuntimeException("Oh, No."));
      logger.logrb(Level.WARNING, "JatmiLogger", "testIt", "jatmi-binding", 
                   "JATMI_BINDING_0001", new Integer(100));
    }
}
