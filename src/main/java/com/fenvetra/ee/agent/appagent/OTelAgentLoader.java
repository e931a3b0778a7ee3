/*
 * Finds an OTel Java agent jar in the "otel" folder under the install directory and starts it
 * inside the running JVM. spawnAgent resolves the folder, findOTelAgent picks one jar, and
 * loadAndStartAgent reads that jar's Premain-Class from its manifest, loads the class through a
 * new URLClassLoader, and calls its premain with the given Instrumentation. The thread's context
 * class loader is swapped only for that call and restored afterwards, and every outcome is
 * reported on Console.
 */
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.util.io.Console;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

class OTelAgentLoader {
    private static final String OTEL_AGENT_FILENAME_PREFIX="splunk-otel-javaagent";

    static void spawnAgent(String installDir, Instrumentation instrumentation) {
        File otelDir = new File(installDir, "otel");
        File agentJar = findOTelAgent(otelDir);

        // findOTelAgent returns null when the folder is missing or holds no matching jar.
        if( (agentJar != null) && (agentJar.canRead())) {
            loadAndStartAgent(agentJar, instrumentation);
        } else {
            Console.out().println("No OTel Agent found in "+otelDir.getPath());
        }
    }

    // picks the agent jar with the lexicographically greatest file name
    private static File findOTelAgent(File directory) {
        FilenameFilter filter = (dir, name) -> {
            return name.endsWith(".jar") && name.startsWith(OTEL_AGENT_FILENAME_PREFIX) && !new File(dir, name).isDirectory();
        };
        // listFiles returns null if the folder does not exist or cannot be read, which leaves
        // result null.
        File[] files = directory.listFiles(filter);
        File result = null;
        if( files != null ) {
            for(File file: files) {
                if( result == null) {
                    result = file;
                } else {
                    // String.compareTo compares character by character, so the name with the
                    // greater character at the first differing position wins regardless of length.
                    if( file.getName().compareTo(result.getName()) > 0 ) {
                        result = file;
                    }
                }
            }
        }
        return result;
    }

    private static void loadAndStartAgent(File agentJar, Instrumentation instrumentation) {
        Console.out().println("Loading OTel Java agent from "+agentJar);

        // Saved so the finally block can restore it.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            long startTime = System.currentTimeMillis();
            String agentPath = agentJar.getCanonicalPath();
            Manifest manifest;
            try (JarInputStream jarInputStream = new JarInputStream(new FileInputStream(agentPath))) {
                // getManifest returns null for a jar without a manifest, so the next line then
                // throws a NullPointerException, which the catch reports.
                manifest = jarInputStream.getManifest();
            }
            String agentEntryPointClassName = manifest.getMainAttributes().getValue("Premain-Class");

            URL agentJarUrl = new URL("file:///" + agentPath);
            URLClassLoader otelAgentClassLoader = new URLClassLoader(new URL[]{agentJarUrl}, ClassLoader.getSystemClassLoader());
            Class<?> agentEntryClass = otelAgentClassLoader.loadClass(agentEntryPointClassName);
            Method agentPremain = agentEntryClass.getMethod("premain", String.class, Instrumentation.class);

            // run the otel agent's premain with the System Class loader as context class loader
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            // premain is static, so the receiver is null, and the agent gets an empty argument
            // string.
            agentPremain.invoke(null, "", instrumentation);

            long duration = System.currentTimeMillis() - startTime;
            Console.out().println("Successfully loaded OTel Java Agent in " + duration + "ms");
        } catch (Exception e) {
            Console.out().println("Failed to load agent from location " + agentJar);
            Console.out().println(e.toString());
            e.printStackTrace(Console.out());
        } finally {
            // Runs on success and failure alike, so the swap never outlives this method.
            Thread.currentThread().setContextClassLoader(original);
        }

    }

}
