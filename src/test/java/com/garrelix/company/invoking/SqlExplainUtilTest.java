/*
 * Checks that SqlExplainUtil.explain finds scripts/Test39.exe through the thread's context class
 * loader, from a folder and from a jar, by comparing what it prints. The helper swaps in a loader
 * over only the given path and a capturing stream, then restores both and deletes the path.
 */
package com.garrelix.company.invoking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.jar.*;

import org.apache.commons.io.*;
import org.junit.jupiter.api.Test;

class SqlExplainUtilTest {

    private static String explain(String sql, Path classpath) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A null parent keeps the test's own classpath out of lookup, so the resource can only
        // come from the given path.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {classpath.toUri().toURL()}, null));
        System.setOut(new PrintStream(buffer, true));
        try {
            SqlExplainUtil.explain(sql);
        } finally {
            // Restored even when explain throws, so later tests keep the real stream and loader.
            System.setOut(out);
            thread.setContextClassLoader(loader);
            FileUtils.forceDelete(classpath.toFile());
        }
        return buffer.toString();
    }

    @Test
    void explainsFromClassesFolder() throws IOException {
        // The space in the prefix puts an encoded space into the classpath URL.
        Path classes = Files.createTempDirectory("class es");
        FileUtils.copyURLToFile(getClass().getResource("/scripts/Test39.exe"), classes.resolve("scripts/Test39.exe").toFile());
        assertEquals("kind: SELECT\ntable: orders\ntable: items\n",
                explain("select * from orders o join items i on o.id = i.order_id", classes));
    }

    @Test
    void extractsAndRunsFromJar() throws IOException {
        Path jar = Files.createTempFile("explain ", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("scripts/Test39.exe"));
            IOUtils.copy(getClass().getResource("/scripts/Test39.exe"), out);
        }
        File copy = new File(System.getProperty("java.io.tmpdir") + "sql/scripts/Test39.exe");
        // Removing any earlier copy means the isFile check proves this run wrote it.
        copy.delete();
        assertEquals("kind: INSERT\ntable: log\n", explain("insert into log values (1)", jar));
        assertTrue(copy.isFile());
    }
}
