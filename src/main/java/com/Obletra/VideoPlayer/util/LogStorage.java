/*
 * Defines where player logs are saved, listed and purged; each method takes a Context to locate
 * storage.
 */
package com.Obletra.VideoPlayer.util;

import android.content.Context;

import java.io.File;

public interface LogStorage {

    /**
     * Purges all but the newest numLogsToKeep.
     */
    void purgeLogs(int numLogsToKeep, Context context);

    void saveLog(String logBuffer, Context context);

    File[] listLogFiles(Context context);

}
