package com.Obletra.VideoPlayer.util;

import android.content.Context;

import com.Obletra.VideoPlayer.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Saves logs and purges logs keeping only the newest logs.
 * The log file name is a timestamp of when it was saved.
 */
public class FileLogStorage implements LogStorage {

    /**
     * Names have one-second resolution, so two saves within the same second share a name and the
     * later one overwrites the earlier.
     */
    private String createLogFileName() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        String filenameTimeStamp = df.format(c.getTime());
        return filenameTimeStamp + ".txt";
    }

    /**
     * Sorts fileList in place, oldest first. numLogsToKeep must not exceed the list size, or
     * subList gets a negative end and throws. The result is a view backed by the sorted list.
     */
    public List<File> getLogsToPurge(List<File> fileList, int numLogsToKeep) {
        //sort file list, oldest first
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Compares by last-modified time rather than by name, so the files need not follow
                // the timestamp naming.
                return (Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified()));
            }
        });

        //return range that needs purging.
        return fileList.subList(0, fileList.size() - numLogsToKeep);
    }

    @Override
    public void purgeLogs(int numLogsToKeep, Context context) {

        // Every file in the logs directory counts toward the limit, not only files ending in .txt.
        File logDir = context.getDir("logs", Context.MODE_PRIVATE);
        File[] filesInDir = logDir.listFiles();

        //if keeping all logs, exit early.
        if (numLogsToKeep >= filesInDir.length) {
            Logger.debug("LoggingService", "No need to purge logs. numLogsToKeep: " + numLogsToKeep + " number of files in directory: " + filesInDir.length);
            return;
        }

        // Arrays.asList wraps filesInDir, so the sort inside getLogsToPurge reorders that array
        // too.
        List<File> logsToPurge = getLogsToPurge(Arrays.asList(filesInDir), numLogsToKeep);

        //finally purge the logs
        for (File file : logsToPurge) {
            Logger.info("LoggingService", "Purging log: " + file.getAbsolutePath() + " numLogsToKeep: " + numLogsToKeep);

            // A failed delete is only logged. The file stays and is counted again on the next
            // purge.
            boolean success = file.delete();
            if (!success) {
                Logger.warn("LoggingService", "Purging log failed: " + file.getAbsolutePath() + " numLogsToKeep: " + numLogsToKeep);
            }
        }
    }

    /**
     * Saves logs to the app's private 'logs' directory.
     * The log file name is a timestamp of when it was saved.
     */
    @Override
    public void saveLog(String logContents, Context context) {
        // Only IOException is caught. The writer is closed even if write throws.
        try {
            //retrieve the path to our app's directory for logs
            File logDir = context.getDir("logs", Context.MODE_PRIVATE);

            //create log file
            String logFileName = createLogFileName();
            File logFile = new File(logDir, logFileName);

            //write the log file contents to the created file.
            FileOutputStream outStream = new FileOutputStream(logFile);
            // Uses the platform default charset.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outStream);
            try {
                outputStreamWriter.write(logContents);
            } finally {
                outputStreamWriter.close();
            }
            Logger.debug("LoggingService", "Log file: " + logFileName + " saved.");

        } catch (IOException e) {
            Logger.error("LoggingService", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns an array of the log files sorted by their modification times, newest first.
     */
    @Override
    public File[] listLogFiles(Context context) {
        // The same directory that saveLog writes to.
        File logDir = context.getDir("logs", Context.MODE_PRIVATE);
        File[] fileList = logDir.listFiles();
        //sort the logs by newest to oldest
        Arrays.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // The arguments are reversed relative to getLogsToPurge, which gives newest first.
                return (Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified()));
            }
        });
        return fileList;
    }

}
