/*
 * Routes WebView console messages to the Android log under one fixed tag, mapping each console
 * level to a log priority and prefixing the source location for every level except LOG and DEBUG.
 */
package com.facebook.android;

import android.util.Log;
import android.webkit.ConsoleMessage;

class ConsoleLog {

  int level(ConsoleMessage.MessageLevel level) {
    if (level == ConsoleMessage.MessageLevel.DEBUG) {
      return Log.DEBUG;
    } else if (level == ConsoleMessage.MessageLevel.ERROR) {
      return Log.ERROR;
    } else if (level == ConsoleMessage.MessageLevel.WARNING) {
      return Log.WARN;
    } else {
      // Any unmatched level, LOG included, logs as INFO.
      return Log.INFO;
    }
  }

  void log(ConsoleMessage consoleMessage) {
    ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
    if (level == ConsoleMessage.MessageLevel.LOG || level == ConsoleMessage.MessageLevel.DEBUG) {
      Log.println(level(level), "Facebook-Webview", consoleMessage.message());
    } else {
      Log.println(level(level), "Facebook-Webview", "line:" + consoleMessage.lineNumber() + "@" + consoleMessage.sourceId() + ": " + consoleMessage.message());
    }
  }
}
