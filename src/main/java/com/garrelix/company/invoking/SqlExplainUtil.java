/*
 * Writes the given SQL to sqlInput.db in the temp directory, runs a bundled executable through
 * cmd, and prints its output to standard out. When the executable's resource lives inside a jar,
 * the jar's entries are extracted under DIRECTORY and that copy is run; otherwise the resource's
 * file path is used.
 */
package com.garrelix.company.invoking;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;

public class SqlExplainUtil {

    private static final String PREFIX = "file:/";

    /**
     * The "sql" suffix is appended directly to the temp path, with no separator added here.
     */
    private static final String DIRECTORY = System.getProperty("java.io.tmpdir") + "sql";

    private static final String EXECUTABLE = DIRECTORY + "/scripts/Test39.exe";

    public static void explain(String sql) throws IOException {
        // For "jar:file:/C:/a.jar!/scripts/Test39.exe" this yields
        // "file:/C:/a.jar!/scripts/Test39.exe"; a plain file URL yields
        // "/C:/dir/scripts/Test39.exe", which lacks PREFIX.
        String path = URI.create(Thread.currentThread().getContextClassLoader().getResource("scripts/Test39.exe").toString()).getSchemeSpecificPart();
        if (path.contains(PREFIX)) {
            // Running from a jar: extract its entries into the temp directory once
            File file = new File(EXECUTABLE);

            // Once the executable exists, later calls skip extraction and reuse it.
            if (!file.exists()) {
                path = path.split(PREFIX)[1];
                // With path "C:/a.jar!/scripts/Test39.exe", the part before "!" is the jar file
                // "C:/a.jar".
                JarFile jarFile = new JarFile(path.split("!")[0]);
                Enumeration<JarEntry> enumeration = jarFile.entries();
                while (enumeration.hasMoreElements()) {
                    JarEntry jarEntry = enumeration.nextElement();
                    File entryFile = new File(DIRECTORY, jarEntry.getName());

                    // Entries without a dot are treated as directories
                    if (!jarEntry.getName().contains(".")) {
                        if (!entryFile.exists()) {
                            entryFile.mkdirs();
                        }
                    } else {
                        // Entries keep their jar-relative names under DIRECTORY, so
                        // "scripts/Test39.exe" lands exactly at EXECUTABLE.
                        FileUtils.copyInputStreamToFile(jarFile.getInputStream(jarEntry), entryFile);
                    }
                }
                jarFile.close();
            }
            path = EXECUTABLE;
        } else {
            // Drops the leading slash, so "/C:/dir/..." becomes "C:/dir/...".
            path = path.substring(1);
        }
        Files.write(Paths.get(System.getProperty("java.io.tmpdir") + "/sqlInput.db"), sql.getBytes());
        // Standard error goes straight to this JVM's console; only standard output is read below,
        // decoded as GBK.
        Process process = new ProcessBuilder("cmd", "/c", path).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "gbk"));

        String line;
        // Reads until the process closes its output; the exit code is never checked.
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }
        reader.close();
    }

    public static void main(String[] args) throws IOException {
        SqlExplainUtil.explain("select * from test2441");
    }
}
