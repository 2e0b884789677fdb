package cn.milalia.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs the example game under Robolectric, which stands in for the device and the game's host. */
public class ExampleLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[example] failed: " + failure.getTrace());
        }
        // Exit status is 0 only when every test passed, so a calling script can tell a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
