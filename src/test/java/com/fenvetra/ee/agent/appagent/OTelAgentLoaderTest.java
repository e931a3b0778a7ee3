/*
 * Tests that OTelAgentLoader.spawnAgent finds an agent jar under the install directory's otel
 * folder, runs that jar's Premain-Class and reports the outcome on System.out. Each test builds
 * manifest-only jars in a temporary folder, captures printed output through spawn, and checks the
 * text along with what this class's own premain recorded.
 */
package com.fenvetra.ee.agent.appagent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.*;

public class OTelAgentLoaderTest {
    @Rule
    public TemporaryFolder installDir = new TemporaryFolder();

    // what the started agent's premain saw
    static String premainArgs;
    static ClassLoader premainContextLoader;

    /**
     * Serves as the Premain-Class of the jar that should win, storing its inputs in static fields
     * for the test to assert on afterwards.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        premainArgs = args;
        premainContextLoader = Thread.currentThread().getContextClassLoader();
    }

    private File agentJar(String name, String premainClass) throws Exception {
        File jar = new File(installDir.getRoot(), "otel/" + name);
        jar.getParentFile().mkdirs();
        // The trailing newline matters, because Manifest drops a final line that lacks one.
        String manifest = "Manifest-Version: 1.0\nPremain-Class: " + premainClass + "\n";
        new JarOutputStream(new FileOutputStream(jar), new Manifest(new ByteArrayInputStream(manifest.getBytes()))).close();
        return jar;
    }

    /**
     * Redirects System.out around the call so that messages sent through Console.out are captured,
     * and restores it even if spawnAgent throws.
     */
    private String spawn() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            OTelAgentLoader.spawnAgent(installDir.getRoot().getPath(), null);
        } finally {
            System.setOut(original);
        }
        return printed.toString();
    }

    @Test
    public void startsTheGreatestNamedAgentJar() throws Exception {
        // The 2.0 jar must win over 1.9, over a file with another prefix and over a directory
        // named 4.0.
        agentJar("splunk-otel-javaagent-1.9.jar", "no.such.Agent");
        File greatest = agentJar("splunk-otel-javaagent-2.0.jar", OTelAgentLoaderTest.class.getName());
        agentJar("zz-otel-javaagent-3.0.jar", "no.such.Agent");
        new File(installDir.getRoot(), "otel/splunk-otel-javaagent-4.0.jar").mkdir();
        // A distinct context loader lets the test check that it is swapped out during premain and
        // put back afterwards.
        ClassLoader contextLoader = new ClassLoader() {};
        Thread.currentThread().setContextClassLoader(contextLoader);

        String printed = spawn();

        assertTrue(printed, printed.startsWith("Loading OTel Java agent from " + greatest));
        assertTrue(printed, printed.contains("Successfully loaded OTel Java Agent in "));
        assertEquals("", premainArgs);
        assertSame(ClassLoader.getSystemClassLoader(), premainContextLoader);
        assertSame(contextLoader, Thread.currentThread().getContextClassLoader());
    }

    @Test
    public void reportsWhatItCannotStart() throws Exception {
        // With no otel folder, the exact message ends with the platform line separator.
        assertEquals("No OTel Agent found in " + new File(installDir.getRoot(), "otel") + System.lineSeparator(), spawn());

        File jar = agentJar("splunk-otel-javaagent-1.0.jar", "no.such.Agent");
        String printed = spawn();
        assertTrue(printed, printed.contains("Failed to load agent from location " + jar));
        assertTrue(printed, printed.contains("java.lang.ClassNotFoundException: no.such.Agent"));
    }
}
