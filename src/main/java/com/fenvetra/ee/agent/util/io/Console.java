package com.fenvetra.ee.agent.util.io;

import java.io.PrintStream;

public class Console {
    // the stream the agent reports to
    public static PrintStream out() {
        // Read on every call, so a stream set later through System.setOut is used.
        return System.out;
    }
}
