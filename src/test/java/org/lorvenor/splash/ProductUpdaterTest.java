package org.lorvenor.splash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the stand-in update server that stubs/start.sh starts.
 */
class ProductUpdaterTest {

    private static final Path PRODUCTS = Paths.get("target/stubs/content/updates.example/products");

    @TempDir
    Path home;

    @BeforeAll
    static void useStandIns() throws IOException {
        // The file holds space-separated options of the form -Dkey=value; substring(2) drops the
        // -D, and the split limit of 2 keeps any later equals sign in the value, so -Da=b=c sets a
        // to b=c.
        for (String setting : new String(Files.readAllBytes(Paths.get("target/stubs/jvm-settings"))).trim().split(" ")) {
            String[] keyValue = setting.substring(2).split("=", 2);
            System.setProperty(keyValue[0], keyValue[1]);
        }
    }

    @BeforeEach
    void useHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void installsChangedFilesSkipsUnchangedAndDeletesUnlisted() throws IOException {
        // The release does not list stale.jar, so the update must remove it.
        File lib = new File(Util.getLorvenorFolder(), "install/lorvenor-launcher/lib");
        lib.mkdirs();
        File stale = new File(lib, "stale.jar");
        stale.createNewFile();

        ProductUpdater.updateProduct("lorvenor-launcher");
        File installed = new File(lib, "lorvenor-launcher.jar");
        assertArrayEquals(Files.readAllBytes(PRODUCTS.resolve("lorvenor-launcher/lib/lorvenor-launcher.jar")),
                Files.readAllBytes(installed.toPath()));
        assertFalse(stale.exists());

        // On the second run stdout is captured: the hashes now match, so the updater must log a
        // skip and download nothing.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            ProductUpdater.updateProduct("lorvenor-launcher");
        } finally {
            // Restored in finally so that a failing update does not leave System.out redirected
            // for later tests.
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("Skipping update for: lib/lorvenor-launcher.jar"), out.toString());
        assertFalse(out.toString().contains("Updating file"), out.toString());
    }

    @Test
    void downloadThatDoesNotMatchTheReleaseIsDeleted() throws IOException {
        // /proc/self/io, read by the server, changes between the release's hash and the download
        Path product = PRODUCTS.resolve("checksum-test");
        Files.createDirectories(product);
        // The products folder lies outside the per-test temporary folder and survives between
        // runs, and createSymbolicLink fails if the link already exists, so any old link is
        // removed first.
        Files.deleteIfExists(product.resolve("io"));
        Files.createSymbolicLink(product.resolve("io"), Paths.get("/proc/self/io"));

        IOException e = assertThrows(IOException.class, () -> ProductUpdater.updateProduct("checksum-test"));
        assertEquals("Checksum mismatch for downloaded file: io", e.getMessage());
        // A download whose hash does not match must not be left in the install folder.
        assertFalse(new File(Util.getLorvenorFolder(), "install/checksum-test/io").exists());
    }

    @Test
    void downloadAnsweredWithAnErrorStatusFails() {
        File dest = new File(home.toFile(), "openjfx.zip");
        IOException e = assertThrows(IOException.class,
                () -> Util.download("https://gluonhq.com/download/javafx-0-sdk-missing/", dest, it -> {
                }));
        assertTrue(e.getMessage().contains("HTTP 404"), e.getMessage());
        assertFalse(dest.exists());
    }
}
