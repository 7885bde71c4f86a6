/*
 * Appends timestamped text entries to a rolling log file under a per-process temporary directory,
 * and writes JSON data files into a "data" folder beside it. The single enum instance holds the
 * shared state: the log name, the debug flag, the error flag and the list of reported errors.
 * Informational output (debug, warn, the message-only error and safeLogInfo) funnels through
 * infoWithDebug and is written only when debug is on. The coded error overload always writes and
 * also records the entry. All file appends and message-time formatting are serialized on
 * objectLock.
 */
package lorlerix.analysis.utils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ErrorCode;
import unnamed.ReportEntry;

public enum LoggerQueueSingleton {
    INSTANCE;


    private static final String DATA = "data";
    /**
     * In bytes; getFilename starts a new log file once the current one grows past
     * this.
     */
    private static final int MAX_LOG_FILE_SIZE = 2000000;
    /**
     * Set by the coded error overload and never cleared here, so once true it stays true for the
     * instance's life.
     */
    boolean hasErrors;
    /**
     * Guards both messagesDateFormat and the file appends in writeToFile, so concurrent log lines
     * are not interleaved.
     */
    Object objectLock;
    SimpleDateFormat dateFormat;
    SimpleDateFormat messagesDateFormat;
    Path tempLocation;
    private String logName;
    private boolean debug;
    /**
     * Holds only the entries passed to the coded error overload; debug-gated info lines go to the
     * file only.
     */
    private CopyOnWriteArrayList messages;

    LoggerQueueSingleton() {
        objectLock = new Object();
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        messagesDateFormat = new SimpleDateFormat("hh:mm:ss");
        // The thread id and the random long are added as numbers before "lorlerix" is appended, so
        // the directory name is one long value followed by that suffix.
        tempLocation = Paths.get(System.getProperty("java.io.tmpdir"), Thread.currentThread().getId() + new Random(System.currentTimeMillis()).nextLong() + "lorlerix");
        messages = new CopyOnWriteArrayList();
        // The timestamp has second resolution; getFilename replaces this name when the file grows
        // too large.
        logName = getNewLogName();
    }

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    private synchronized String getNewLogName() {
        return "log_" + dateFormat.format(new Date()) + ".txt";
    }

    public final boolean isDebug() {
        return this.debug;
    }

    public final void setDebug(boolean value) {
        this.debug = value;
    }

    public final void setNewTempPath(Path newTempPath) {
        this.tempLocation = newTempPath;
    }

    /**
     * File.length returns 0 for a file that does not exist yet, so a fresh log never rotates; for
     * example, a file at 2,000,001 bytes makes the next call switch to a new timestamped name.
     */
    public final Path getFilename() {
        Path file = Paths.get(getLorlerixPath().toString(), logName);
        if (file.toFile().length() > MAX_LOG_FILE_SIZE) {
            logName = getNewLogName();
            file = Paths.get(getLorlerixPath().toString(), logName);
        }
        return file;
    }

    public final Path getLorlerixPath() {
        return tempLocation;
    }


    public final CopyOnWriteArrayList<ReportEntry> getMessages() {
        return messages;
    }

    /**
     * Does nothing unless debug is on; a failed write is printed and swallowed rather than passed
     * to the caller.
     */
    public final void infoWithDebug(String infoMessage, Class clazz) {
        if (this.isDebug()) {
            ReportEntry reportEntry = new ReportEntry(infoMessage);
            try {
                String currentTime;
                // SimpleDateFormat is not thread-safe
                synchronized (this.objectLock) {
                    currentTime = this.messagesDateFormat.format(new Date());
                }
                this.writeToFile(currentTime + " " + reportEntry.toString(), this.getFilename().toAbsolutePath().toString());
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Writes into the "data" folder next to the current log file, replacing any existing content,
     * and wraps Gson's output of objList, serialized as aClass, in an outer JSON array.
     */
    private void writeJsonStream(Object objList, Class aClass, String fileName) {
        try {
            Path fileLocation = Paths.get(getFilename().toAbsolutePath().getParent().toString(), DATA, fileName);
            createFileIfNotExists(fileLocation.toFile());
            try (final OutputStream out = new FileOutputStream(fileLocation.toString()); final JsonWriter jsWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"))) {
                jsWriter.setIndent("  ");
                jsWriter.beginArray();
                new Gson().toJson(objList, aClass, jsWriter);
                jsWriter.endArray();
            }
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }

    }

    public final void infoInNewFile(Object objList, String fileName, Class clazz, Class clazz1) {
        this.writeJsonStream(objList, clazz, fileName);
    }

    /**
     * Unlike the info methods, this writes whatever the debug flag says, and the entry is recorded
     * and hasErrors set even when the file write fails.
     */
    public final void error(ErrorCode errorCode, String filePath, String infoMessage, Class clazz) {
        ReportEntry reportEntry = new ReportEntry(infoMessage, errorCode, filePath);
        try {
            this.writeToFile(reportEntry.toString(), this.getFilename().toAbsolutePath().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.messages.add(reportEntry);
        this.hasErrors = true;
    }


    private void writeToFile(String data, String path) throws IOException {
        File file = new File(path);
        createFileIfNotExists(file);
        // Each call opens the file in append mode and closes it again, with the platform default
        // charset.
        synchronized (this.objectLock) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file, true); OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream); BufferedWriter bw = new BufferedWriter(outputStreamWriter)) {
                bw.write(data);
                bw.newLine();
            }

        }

    }

    private void createFileIfNotExists(File file) throws IOException {
        if (!file.exists()) {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }

    }

    public final boolean hasErrors() {
        return this.hasErrors;
    }

    /**
     * These three level methods only prefix the message with a tag, so like infoWithDebug they
     * write nothing when debug is off.
     */
    public final void debug(String msg, Object... params) {
        writeLogs(msg, "      debug -> ");
    }

    public final void error(String msg, Object... params) {
        writeLogs(msg, "      error -> ");
    }

    public final void warn(String msg, Object... params) {
        writeLogs(msg, "      warn -> ");
    }

    private void writeLogs(String msg, String msgType) {
        String infoMessage = msgType + msg;
        this.infoWithDebug(infoMessage, LoggerQueueSingleton.class);
    }

    public final void safeLogInfo(String infoMessage, Class clazz) {
        this.infoWithDebug(infoMessage, clazz);
    }

    /**
     * Serialization errors of any kind are caught and logged as a message instead, so a value Gson
     * cannot handle never stops the caller.
     */
    public final void safeLogInfo(Object t, String name, Class clazz) {
        try {
            String json = (new Gson()).toJson(t);
            this.infoWithDebug(name + json, clazz);
        } catch (Throwable e) {
            this.infoWithDebug(name + " : Caught throwable in json serialization: " + e.getMessage(), clazz);
        }

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
