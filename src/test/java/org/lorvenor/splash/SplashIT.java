package org.lorvenor.splash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a copy of the packaged jar as a user would, against the stand-ins that stubs/start.sh starts.
 */
class SplashIT {

    @Test
    void firstStartUpdatesInstallsAndLaunches(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("lorvenor-splash.jar");
        // The start is expected to overwrite its own jar with the release, so the test runs a copy
        // and leaves the built jar unchanged.
        Files.copy(Paths.get("target/lorvenor-splash.jar"), jar);

        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(Arrays.asList(new String(Files.readAllBytes(Paths.get("target/stubs/jvm-settings"))).trim().split(" ")));
        command.addAll(Arrays.asList("-Duser.home=" + dir, "-jar", jar.toString(), "--debug", "x", "y"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained before waitFor so that the child cannot block on a full pipe.
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        assertEquals(0, process.waitFor(), out.toString());

        assertArrayEquals(Files.readAllBytes(Paths.get("target/stubs/content/updates.example/products/lorvenor-splash/lorvenor-splash.jar")),
                Files.readAllBytes(jar));
        File install = new File(dir.toFile(), ".lorvenor/install");
        // The java binary must be executable, not just present.
        assertTrue(new File(install, "adoptopenjdk11-x64/jdk-11.0.8+10/bin/java").canExecute());
        assertTrue(new File(install, "openjfx/javafx-sdk-21.0.12/lib").isDirectory());
        assertTrue(new File(install, "lorvenor-launcher/lib/lorvenor-launcher.jar").isFile());
        assertTrue(out.toString().contains("LauncherApplication started with: --debug x y"), out.toString());
    }
}
