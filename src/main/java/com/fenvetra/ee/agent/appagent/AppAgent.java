package com.fenvetra.ee.agent.appagent;

import java.io.File;
import java.lang.instrument.Instrumentation;

public class AppAgent {
    // called by the JVM for -javaagent; the install directory holds this jar
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        // toURI decodes escapes such as %20, so install paths with spaces resolve to the real jar.
        File agentJar = new File(AppAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        OTelAgentLoader.spawnAgent(agentJar.getParent(), instrumentation);
    }
}
