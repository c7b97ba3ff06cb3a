/*
 * Stand-in for the Lorvenor launcher, the maker's other program, which can't be had here. It only shows
 * that the splash started it and with which arguments: one line on its output and in launcher-started.txt
 * in its working directory.
 */
package org.lorvenor.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LauncherApplication {

    public static void main(String[] args) throws IOException {
        String line = "LauncherApplication started with: " + String.join(" ", args);
        System.out.println(line);
        Files.write(Paths.get("launcher-started.txt"), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
