package com.dalmeria.inevent;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command's entry: runs AppLauncher, which reads commands from standard input.
 */
public class Launch {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
