package welvavia.common.util;

import java.io.IOException;

/**
 * An IOException that keeps location information: the line number and the
 * name of the file the error refers to.
 */
public class IOLocException extends IOException {
  private static final long serialVersionUID = 2243987892770794717L;

  int fLineNo;
  String fFile;

  public IOLocException(String msg, int lineNo, String file) {
    super(msg);
    fLineNo = lineNo;
    fFile = file;
  }

  public String getName() {
    return fFile;
  }

  public int getLine() {
    return fLineNo;
  }
}
