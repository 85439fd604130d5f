package com.garrelix.company.invoking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.jar.*;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class SqlExplainUtilTest {

    private static String explain(String sql) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            SqlExplainUtil.explain(sql);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void explainsFromClassesFolder() throws IOException {
        assertEquals("kind: SELECT\ntable: orders\ntable: items\n",
                explain("select * from orders o join items i on o.id = i.order_id"));
    }

    @Test
    void extractsAndRunsFromJar() throws IOException {
        Path jar = Files.createTempFile("explain", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("scripts/Test39.exe"));
            IOUtils.copy(getClass().getResource("/scripts/Test39.exe"), out);
        }
        File copy = new File(System.getProperty("java.io.tmpdir") + "sql/scripts/Test39.exe");
        copy.delete();
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {jar.toUri().toURL()}, null));
        try {
            assertEquals("kind: INSERT\ntable: log\n", explain("insert into log values (1)"));
        } finally {
            thread.setContextClassLoader(loader);
            Files.delete(jar);
        }
        assertTrue(copy.isFile());
    }
}
