package com.zalnoren.util;

import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.Logger;

/**
 * Settings shared by the utilities.
 */
public class UtilActivator {

    /**
     * The debug level; 2 logs the start and end of every pooled job when LOG_DEBUG is set.
     */
    public static int debugLevel;

    /**
     * Whether debug messages are logged.
     */
    public static boolean LOG_DEBUG;

    /**
     * The logger for debug messages.
     */
    public static Logger log = AsyncLogger.getInstance();

    private UtilActivator() {
    }
}
