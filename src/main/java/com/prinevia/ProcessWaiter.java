package com.prinevia;

import java.util.concurrent.Callable;

/**
 * Wraps Process.waitFor as a Callable so that waiting for a process to exit can be submitted to an
 * executor.
 */
final class ProcessWaiter implements Callable<Integer> {
    final Process process;

    ProcessWaiter(Process process) {
        this.process = process;
    }

    /**
     * Blocks until the process terminates.
     *
     * @return The process exit code.
     * @throws InterruptedException if interrupted while waiting
     */
    public Integer awaitExitCode() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public Integer call() throws InterruptedException {
        return awaitExitCode();
    }

}
