/*
 * Wraps one crash record as a JSON object, built either from a live Throwable or by parsing a
 * saved crash file. CrashUploader turns files back into instances and batches their JSON for
 * sending. Both factories return null instead of throwing when building or parsing the JSON fails
 * or memory runs out.
 */
package com.melsavio.crashhandler.core;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.melsavio.json.SdkUtils;
import com.melsavio.util.io.FileUtils;
import com.melsavio.common.app.AppUtils;
import com.melsavio.process.ProcessUtils;

public class CrashInfo {

  private static final int MISH_STACK_LENGTH = 10 * 1024; // 前十K
  private final JSONObject json;

  private CrashInfo(JSONObject json) {
    this.json = json;
  }

  public static CrashInfo fromError(Context context, Throwable error, String type) {
    final JSONObject json = new JSONObject();
    try {
      // For the system package the version comes from a system property through
      // SdkUtils.getSystemVersion, not from an app version name.
      if ("android".equals(context.getPackageName())) {
        json.put("app_version", SdkUtils.getSystemVersion());
      } else {
        json.put("app_version", AppUtils.getAppVersionName(context));
      }
      json.put("time", System.currentTimeMillis());
      json.put("class_name", error.getClass());
      json.put("message", error.getMessage());
      String stackTrace = Log.getStackTraceString(error);
      json.put("stack", truncateStack(stackTrace));
      json.put("type", type);
      json.put("process_name", ProcessUtils.getCurrentProcessName());
    } catch (JSONException|OutOfMemoryError e) {
      return null;
    }
    return new CrashInfo(json);
  }

    /**
     * Keeps at most the first 10 * 1024 = 10240 characters; e.g. a 15000-character trace is cut
     * down to its first 10240.
     */
    private static String truncateStack(String stackTrace) {
        if (stackTrace.length() >= MISH_STACK_LENGTH) {
            stackTrace = stackTrace.substring(0, MISH_STACK_LENGTH);
        }

        return stackTrace;
    }

  public static CrashInfo fromFile(File file) {
    byte[] bytes = FileUtils.readFileContentAsByteArray(file);
    // Empty or unreadable files yield null, and the uploader then deletes the file.
    if (bytes != null && bytes.length > 0) {
      try {
        final String content = new String(bytes);
        final JSONObject json = new JSONObject(content);
        return new CrashInfo(json);
      } catch (JSONException|OutOfMemoryError e) {
        return null;
      }
    }
    return null;
  }

  public JSONObject getJsonObj() {
    return json;
  }

  @Override
  public String toString() {
    if (json != null) {
      return json.toString();
    } else {
      return super.toString();
    }
  }
}
