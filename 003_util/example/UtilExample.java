/*
 * Shows the logging and thread-pool utilities at work: a console logger and a file logger are set
 * up, then two jobs run one after the other on pooled executors. The second getExecutor call
 * prints whether the pool handed back the same idle executor. The second job throws, so its error
 * goes to the file log.
 */
import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.impl.tpt.threadpool.ExecutorImpl;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.FileLogger;

import java.io.File;
import java.nio.file.Files;

/**
 * Logs to the console and to a file, and runs two jobs on one pooled executor.
 * Usage: UtilExample [log folder]
 */
public class UtilExample {

    public static void main(String[] args) throws Exception {
        // Falls back to a new temporary folder when no folder is given.
        File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("util-example").toFile();
        AsyncLogger console = new AsyncLogger();
        FileLogger file = new FileLogger(dir, "example.log", 2, "UTF-8");
        TPTUtil.log = file; // failing jobs are logged to the file
        console.info("logging to " + dir, null);

        ExecutorImpl executor = ThreadPoolManagerImpl.getExecutor();
        executor.setRunnable(() -> file.info("job 1 runs in context " + TPTUtil.currentContext(), null),
                "job-1", "example", null, null, null);
        // Job 1 must finish before the next getExecutor call, so the executor can be idle.
        awaitIdle(executor);
        ExecutorImpl again = ThreadPoolManagerImpl.getExecutor();
        console.info("executor taken back from the pool: " + (again == executor), null);
        again.setRunnable(() -> { throw new IllegalStateException("job 2 fails"); },
                "job-2", "example", null, null, null);
        awaitIdle(again);
        console.info("after the failing job the executor is " + again.getState() + ", named " + again.getName(), null);
        ThreadPoolManagerImpl.getExecutor().terminate();

        // Both loggers are closed before their files are read and printed.
        console.close();
        file.close();
        for (File f : file.getFiles()) {
            System.out.println("== " + f);
            System.out.print(Files.readString(f.toPath()));
        }
    }

    private static void awaitIdle(ExecutorImpl e) throws InterruptedException {
        // Polls every 10 ms until the job is cleared and the thread is WAITING; it never returns
        // if the executor does not reach that state.
        while (e.getRunnable() != null || e.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
    }
}
