package com.melsavio.process;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs one shell command (through su when root is asked) and hands its output streams to the
 * caller, who reads them and closes them with the process.
 */
public class ShellUtils {

    public static class CommandResult {
        public BufferedReader successReader;
        public BufferedReader errorReader;
        public OutputStream mOutputStream;
        public Process process;
    }

    /**
     * The command is written to the shell's input, followed by exit. When the shell can't be
     * started the readers stay null.
     */
    public static CommandResult execCommand(String command, boolean root) {
        CommandResult result = new CommandResult();
        try {
            result.process = Runtime.getRuntime().exec(root ? "su" : "sh");
            result.mOutputStream = result.process.getOutputStream();
            result.mOutputStream.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            result.mOutputStream.flush();
            result.successReader = new BufferedReader(new InputStreamReader(result.process.getInputStream()));
            result.errorReader = new BufferedReader(new InputStreamReader(result.process.getErrorStream()));
        } catch (IOException e) {
            Log.e("ShellUtils", "Error running " + command, e);
        }
        return result;
    }
}
