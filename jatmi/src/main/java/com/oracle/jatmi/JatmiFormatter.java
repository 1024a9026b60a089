/*
 * Renders a LogRecord as a colon-separated header of date, time, thread id and level tag, followed
 * by the source class and method in brackets, then the message. When the message is a key in the
 * record's resource bundle, the bundle text replaces it and the key is printed in front of it. A
 * record that carries a throwable gets a second line with the same header but no bracket, followed
 * by the throwable's toString.
 */
package com.oracle.jatmi;

import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class JatmiFormatter extends Formatter {

    /**
     * Both arguments get the same Date, so {0} gives the short date and {1} the time of the same
     * instant.
     */
    protected String date_format = "{0, date, short}:{1, time}";

    public String format(LogRecord record) {
      ResourceBundle res    = record.getResourceBundle();
      String         msg    = record.getMessage();
      String         cls    = record.getSourceClassName();
      String         met    = record.getSourceMethodName();
      Throwable      ex     = record.getThrown();
      int            tid    = record.getThreadID();
      Level          lvl    = record.getLevel();
      long           millis = record.getMillis();
      Date           date   = new Date(millis);
      Object[]       obj    = {date, date};
      String         key = null;
      String         ex_prefix = null;

      MessageFormat fmt = new MessageFormat(date_format);
      String date_str = fmt.format(obj);

      StringBuilder sb = new StringBuilder(date_str);
      sb.append(":");
      sb.append(tid);
      
      // Levels are compared by reference, so FINER, FINEST and any other level fall through to
      // DBG.
      if (lvl == Level.SEVERE)
        sb.append(":ERROR");
      else if (lvl == Level.WARNING)
        sb.append(":WARN");
      else if (lvl == Level.INFO)
        sb.append(":INFO");
      else if (lvl == Level.CONFIG)
        sb.append(":CONFIG");
      else if (lvl == Level.FINE)
        sb.append(":TRACE");
      else
        sb.append(":DBG");

      // Captured before the bracket is appended, so the throwable line shows no class or method.
      if (ex != null)
        ex_prefix = sb.toString();
        
      sb.append("[");
      if (cls != null)
        sb.append(cls);
      sb.append(",");
      if (met != null)
        sb.append(met);
      sb.append("]");

      String prefix = sb.toString();

      if (msg == null) {
        if (ex == null)
          return (prefix + "\n");
        else
          return (prefix + "\n" + ex_prefix + ":" + ex + "\n");
      }
      else {
        if (res != null && res.containsKey(msg)) {
          String n_msg = res.getString(msg);
          if (n_msg != null) {
            Object[] params = record.getParameters();
            key = msg;
            // Parameters are substituted only when the text contains "{0", so text that uses only
            // "{1}" is printed unformatted, as is any text when params is null.
            if ((n_msg.indexOf("{0") != -1) && (params != null)) {
              MessageFormat xfmt = new MessageFormat(n_msg);
              msg = xfmt.format(params);
            }
            else {
              msg = n_msg;
            }
          }
        }

        if (ex == null) {
          if (key == null)
           return (prefix + msg + "\n");
          else
           return (prefix + key + ":" + msg + "\n");
        }
        else {
          if (key == null)
            return (prefix + msg + "\n" + ex_prefix + ":" + ex + "\n");
          else
            return (prefix + key + ":" + msg + "\n" + ex_prefix + ":" + ex + "\n");
        }
     }
  }
}
