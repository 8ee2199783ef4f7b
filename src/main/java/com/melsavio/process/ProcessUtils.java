/*
 * Reads the current process's command line from /proc/self/cmdline, stopping at the first NUL byte
 * or after 256 bytes, and returns it decoded as UTF-8. Returns null when nothing was read or any
 * error occurs.
 */
package com.melsavio.process;

import java.io.FileInputStream;

public class ProcessUtils {

  public static String getCurrentProcessName() {
    FileInputStream in = null;
    try {
      String fn = "/proc/self/cmdline";
      in = new FileInputStream(fn);
      byte[] buffer = new byte[256];
      int len = 0;
      int b;
      // read() returns 0 at the NUL terminator and -1 at end of file, so either ends the loop.
      while ((b = in.read()) > 0 && len < buffer.length) {
        buffer[len++] = (byte) b;
      }
      if (len > 0) {
        String s = new String(buffer, 0, len, "UTF-8");
        return s;
      }
    } catch (Throwable e) {

    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Throwable e) {

        }
      }
    }
    return null;
  }
}
