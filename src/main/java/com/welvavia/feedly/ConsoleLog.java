/*
 * Maps WebView console levels onto java.util.logging levels and writes console messages to a
 * Logger, adding line and source only for warnings and errors.
 */
package com.welvavia.feedly;

import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

class ConsoleLog {

  Level level(MessageLevel l) {
    // TIP and LOG fall through to INFO.
    return l==MessageLevel.DEBUG ? 
        Level.FINE : l==MessageLevel.ERROR ?
            Level.SEVERE : l==MessageLevel.WARNING ? 
                Level.WARNING :
                  Level.INFO;
  }
  
  void log(ConsoleMessage cm, Logger log) {
    MessageLevel l = cm.messageLevel();
    // Debug-type messages are logged bare, while all other levels get a "line:N@source: " prefix.
    if(l==MessageLevel.LOG || l==MessageLevel.DEBUG) {
      log.log(level(l), cm.message());
    } else {
      log.log(level(l), "line:" + cm.lineNumber() + "@" + cm.sourceId() + ": " + cm.message());
    }
  }
  
}
