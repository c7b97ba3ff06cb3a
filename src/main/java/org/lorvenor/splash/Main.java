/*
 * Boots the launcher. It preloads every class on its own classpath, shows a splash screen and
 * updates itself. It then makes sure a Java 11 runtime and a JavaFX SDK exist under the app data
 * folder, downloading and extracting them if not, and updates the launcher's jars. Finally it
 * starts the launcher in a child JVM with module flags and forwards its own command-line
 * arguments. Each install step runs under a SocketLock, so one running copy does the work while
 * any other blocks until the port frees and then re-checks the disk. Splash progress runs from 0.0
 * to 1.0, with Java installation mapped into 0.15–0.60 and JavaFX into 0.60–0.80.
 */
package org.lorvenor.splash;

import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;
import org.lorvenor.splash.ui.SplashScreen;

public class Main {

    public static void main(String[] args) {
        try {
            System.out.println("Starting Splash");

            System.out.println("Java: " + System.getProperty("java.home"));
            System.out.println("Java version: " + System.getProperty("java.version"));
            // Loads every class found on the classpath up front, ignoring any Error from a single
            // class so the loop continues; once loaded, those classes no longer need to be read
            // from the jar that updateSelf may overwrite in place.
            ClassPath classpath = ClassPath.from(Main.class.getClassLoader());
            classpath.getAllClasses().forEach(it -> {
                try {
                    it.load();
                } catch (Error e) {
                }
            });

            SplashScreen.init();
            SplashScreen.stage(0.00, "Starting Launcher", "Checking for Splash update");

            // Whoever binds the SplashUpdate port performs the self-update; another running copy
            // blocks in waitForUnlock until that port can be bound, which happens when the updater
            // unlocks or its process exits.
            if (SocketLock.lock(SocketLock.LockType.SplashUpdate)) {
                ProductUpdater.updateSelf();
                SocketLock.unlock(SocketLock.LockType.SplashUpdate);
            } else {
                SocketLock.waitForUnlock(SocketLock.LockType.SplashUpdate);
            }
            // Either flag selects the inherited-IO, wait-for-child path further down; the flags
            // are still forwarded to the launcher along with all other arguments.
            boolean isDebugMode = Arrays.stream(args).anyMatch(it -> it.equals("--debug") || it.equals("--fulldebug"));

            SplashScreen.stage(0.15, "Starting Launcher", "Checking Java");
            // Only a Windows JVM whose os.arch contains "x86" asks for the 32-bit JDK; a 64-bit
            // Windows JVM reports "amd64", so this is false there.
            boolean use32BitIfWindows = SystemUtils.IS_OS_WINDOWS && SystemUtils.OS_ARCH.contains("x86");
            // If no usable JDK is found, one is installed under the JavaUpdate lock and the lookup
            // runs again; null results when both lookups fail, and the javaExe check below turns
            // that into exit code 1.
            File javaExe = getAppropriateJdkExe(use32BitIfWindows).orElseGet(() -> {
                try {
                    SplashScreen.stage(0.15, "Starting Launcher", "Installing Java");
                    if (SocketLock.lock(SocketLock.LockType.JavaUpdate)) {
                        // Download progress from 0 to 1 is scaled into the 0.15–0.60 band, e.g.
                        // half downloaded shows 0.15 + 0.5 * 0.45 = 0.375.
                        installJava(use32BitIfWindows, prog -> SplashScreen.stage(0.15 + (prog * 0.45), "Starting Launcher", "Installing Java"));
                        SocketLock.unlock(SocketLock.LockType.JavaUpdate);
                    } else {
                        SocketLock.waitForUnlock(SocketLock.LockType.JavaUpdate);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Releases the port if this copy held it; unlock does nothing when the lock
                    // was never acquired here.
                    SocketLock.unlock(SocketLock.LockType.JavaUpdate);
                }
                return getAppropriateJdkExe(use32BitIfWindows).orElse(null);
            });

            // On Apple-silicon Macs no separate JavaFX SDK is fetched and --module-path is left
            // out below, so --add-modules has to resolve against the runtime's own modules.
            File openJfxLibDir = SystemUtils.IS_OS_MAC && SystemUtils.OS_ARCH.equalsIgnoreCase("aarch64")
                    ? null
                    : getAppropriateOpenJfxDir().orElseGet(() -> {
                        try {
                            SplashScreen.stage(0.60, "Starting Launcher", "Installing OpenJFX");
                            if (SocketLock.lock(SocketLock.LockType.OpenJfxUpdate)) {
                                // Progress maps into 0.60–0.80, e.g. a quarter downloaded shows
                                // 0.60 + 0.25 * 0.20 = 0.65.
                                installOpenJfx(prog -> SplashScreen.stage(0.60 + (prog * 0.20), "Starting Launcher", "Installing OpenJFX"));
                                SocketLock.unlock(SocketLock.LockType.OpenJfxUpdate);
                            } else {
                                SocketLock.waitForUnlock(SocketLock.LockType.OpenJfxUpdate);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            SocketLock.unlock(SocketLock.LockType.OpenJfxUpdate);
                        }

                        return getAppropriateOpenJfxDir().orElse(null);
                    });

            SplashScreen.stage(0.80, "Starting Launcher", "Checking Launcher install");

            if (javaExe != null) {
                File lorvenorFolder = Util.getLorvenorFolder();
                File launcherInstallLoc = new File(lorvenorFolder, "install/lorvenor-launcher/lib");
                launcherInstallLoc.mkdirs();

                // The launcher's jars are synced into its install folder before the child starts,
                // so the wildcard classpath below picks up the updated set.
                if (SocketLock.lock(SocketLock.LockType.LauncherUpdate)) {
                    ProductUpdater.updateProduct("lorvenor-launcher");
                    SocketLock.unlock(SocketLock.LockType.LauncherUpdate);
                } else {
                    SocketLock.waitForUnlock(SocketLock.LockType.LauncherUpdate);
                }

                SplashScreen.stage(1.00, "Starting Launcher", "Starting...");

                ArrayList<String> command = new ArrayList<>(Arrays.asList(
                        javaExe.getAbsolutePath(),
                        "-cp", launcherInstallLoc.getAbsolutePath() + File.separator + "*",

                        "--add-exports", "java.desktop/java.awt.peer=ALL-UNNAMED",
                        "--add-exports", "javafx.graphics/com.sun.scenario=ALL-UNNAMED",
                        "--add-exports", "javafx.graphics/com.sun.javafx.application=ALL-UNNAMED",
                        "--add-exports", "java.xml/com.sun.org.apache.bcel.internal.classfile=ALL-UNNAMED",
                        "--add-exports", "jdk.management.agent/sun.management.jmxremote=ALL-UNNAMED",
                        "--add-exports", "java.desktop/sun.java2d.pipe=ALL-UNNAMED",
                        "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
                        "--add-exports", "javafx.controls/com.sun.javafx.scene.control=ALL-UNNAMED",
                        "--add-exports", "javafx.controls/com.sun.javafx.scene.control.behavior=ALL-UNNAMED",
                        "--add-exports", "javafx.base/com.sun.javafx.binding=ALL-UNNAMED",
                        "--add-exports", "javafx.graphics/com.sun.javafx.stage=ALL-UNNAMED",
                        "--add-exports", "javafx.base/com.sun.javafx.event=ALL-UNNAMED",
                        "--add-exports", "javafx.graphics/com.sun.javafx.scene=ALL-UNNAMED",
                        "--add-exports", "javafx.graphics/com.sun.javafx.geom=ALL-UNNAMED",
                        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                        "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
                        "--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
                        "--add-opens", "java.base/java.util=ALL-UNNAMED",
                        "--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
                        "--add-opens", "java.desktop/java.awt.event=ALL-UNNAMED",
                        "--add-opens", "java.base/java.lang.reflect=com.jfoenix"
                ));
                // The JavaFX lib folder becomes the module path only when one was found or
                // installed; it is null on Apple-silicon Macs or after a failed install.
                if (openJfxLibDir != null) {
                    Collections.addAll(command,
                            "--module-path", openJfxLibDir.getAbsolutePath());
                }
                // The main class comes after all JVM options, so the user arguments appended after
                // it reach the launcher as program arguments rather than JVM options.
                Collections.addAll(command,
                        "--add-modules=javafx.base,javafx.controls,javafx.fxml,javafx.graphics,javafx.swing,javafx.media,javafx.web",
                        "org.lorvenor.launcher.LauncherApplication");
                // Debug mode shares this console with the child, closes the splash and keeps this
                // process alive until the launcher exits; otherwise the child starts without
                // inheriting IO and this process exits at once.
                if (isDebugMode) {
                    Process proc = new ProcessBuilder()
                            .command(
                                    Stream.concat(
                                            command.stream(),
                                            Arrays.stream(args)
                                    ).collect(Collectors.toList()))
                            .directory(launcherInstallLoc.getParentFile())
                            .inheritIO()
                            .start();
                    SplashScreen.stop();
                    proc.waitFor();
                } else {
                    new ProcessBuilder()
                            .command(
                                    Stream.concat(
                                            command.stream(),
                                            Arrays.stream(args)
                                    ).collect(Collectors.toList()))
                            .directory(launcherInstallLoc.getParentFile())
                            .start();
                }
                // The child process keeps running after this JVM exits, so exit code 0 is returned
                // right after launching.
                System.exit(0);
            } else {
                System.out.println("Appropriate Java could not be downloaded/found. Ending...");
                System.exit(1);
            }

            System.exit(0);
        } catch (Exception e) {
            // Any failure in the startup sequence, including one thrown from an update step,
            // prints the stack trace and exits with code 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Finds a Java executable. It first takes the first entry inside the arch-specific JDK install
     * folder and tries bin/java, then the macOS bundle layout Contents/Home/bin/java. Failing
     * that, it uses the JVM running this code if its version starts with 11. Example: a 32-bit
     * request on Windows looks in the x86 folder and rejects the current JVM unless os.arch is
     * exactly "x86".
     */
    private static Optional<File> getAppropriateJdkExe(boolean use32BitIfWindows) {
        String fileExt = "";
        if (SystemUtils.IS_OS_WINDOWS) {
            fileExt = ".exe";
        }
        String arch = "x64";
        if (SystemUtils.IS_OS_WINDOWS && use32BitIfWindows) {
            arch = "x86";
        }

        File installedJavaDir = new File(Util.getLorvenorFolder(), "install/adoptopenjdk11-" + arch);
        // listFiles gives null when the folder is missing, so an empty array is used instead;
        // listing order is not guaranteed, and the downloaded archive is deleted after extraction,
        // leaving normally just the extracted JDK folder.
        Optional<File> realJdkDir = Arrays.stream(Optional.ofNullable(installedJavaDir.listFiles()).orElse(new File[]{}))
                .findFirst();
        if (realJdkDir.isPresent()) {
            File installedJavaExe = new File(realJdkDir.get(), "bin/java" + fileExt);
            if (!installedJavaExe.exists()) {
                installedJavaExe = new File(realJdkDir.get(), "Contents/Home/bin/java" + fileExt);
            }
            if (installedJavaExe.exists()) {
                return Optional.of(installedJavaExe);
            }
        }

        String javaHome = System.getProperty("java.home");
        String javaVersion = System.getProperty("java.version");
        // Falls back to the running JVM only if it is a Java 11 build with a known home; the .exe
        // suffix is added on Windows.
        if (javaVersion.startsWith("11") && javaHome != null) {
            if (use32BitIfWindows && !SystemUtils.OS_ARCH.equals("x86")) {
                return Optional.empty();
            }
            File javaHomeFile = new File(javaHome);
            javaHomeFile = new File(javaHomeFile, "bin/java" + fileExt);
            if (javaHomeFile.exists()) {
                return Optional.of(javaHomeFile);
            }
        }

        return Optional.empty();
    }

    /**
     * Downloads the platform's JDK 11 archive as jdk11 plus the extension into the arch-specific
     * install folder, extracts it beside itself and deletes it. Linux gets a gzipped tar by
     * default. Only the Windows 32-bit choice changes arch, so macOS and Linux always install into
     * the x64 folder, which is where getAppropriateJdkExe looks on those systems.
     */
    private static void installJava(boolean use32BitIfWindows, Consumer<Double> progressConsumer) throws IOException {
        String jdkDownload = "https://github.com/AdoptOpenJDK/openjdk11-binaries/releases/download/jdk-11.0.8%2B10/OpenJDK11U-jdk_x64_linux_hotspot_11.0.8_10.tar.gz";
        String ext = "tar.gz";
        String arch = "x64";

        if (SystemUtils.IS_OS_WINDOWS) {
            if (!use32BitIfWindows) {
                jdkDownload = "https://github.com/AdoptOpenJDK/openjdk11-binaries/releases/download/jdk-11.0.8%2B10/OpenJDK11U-jdk_x64_windows_hotspot_11.0.8_10.zip";
            } else {
                jdkDownload = "https://github.com/AdoptOpenJDK/openjdk11-binaries/releases/download/jdk-11.0.8%2B10/OpenJDK11U-jdk_x86-32_windows_hotspot_11.0.8_10.zip";
                arch = "x86";
            }
            ext = ".zip";
        } else if (SystemUtils.IS_OS_MAC) {
            if (SystemUtils.OS_ARCH.equalsIgnoreCase("aarch64")) {
                jdkDownload = "https://github.com/bell-sw/Liberica/releases/download/11.0.11%2B10/bellsoft-jdk11.0.11+10-macos-aarch64-full.zip";
                ext = ".zip";
            } else {
                jdkDownload = "https://github.com/AdoptOpenJDK/openjdk11-binaries/releases/download/jdk-11.0.8%2B10/OpenJDK11U-jdk_x64_mac_hotspot_11.0.8_10.tar.gz";
                ext = ".tar.gz";
            }
        }

        File jdkDownloadFile = new File(Util.getLorvenorFolder(), "install/adoptopenjdk11-" + arch + "/jdk11" + ext);
        Util.download(
                jdkDownload,
                jdkDownloadFile,
                progressConsumer
        );

        Archiver archiver;
        // A gzipped tar is created with an explicit format; any other archive type is detected
        // from the file name by createArchiver(File).
        if (ext.equals("tar.gz")) {
            archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP);
        } else {
            archiver = ArchiverFactory.createArchiver(jdkDownloadFile);
        }
        archiver.extract(jdkDownloadFile, jdkDownloadFile.getParentFile());
        jdkDownloadFile.delete();

        // Reports completion even when the server sent no content length, a case in which download
        // only ever reported 0.
        progressConsumer.accept(1.0);
    }

    /**
     * Returns the lib folder of the first entry under install/openjfx whose name contains
     * "javafx-sdk", or empty if there is none; mkdirs keeps listFiles from returning null on the
     * first run.
     */
    private static Optional<File> getAppropriateOpenJfxDir() {
        File openJfxDir = new File(Util.getLorvenorFolder(), "install/openjfx");
        openJfxDir.mkdirs();

        File openJfxLib = null;
        for (File f : openJfxDir.listFiles()) {
            if (f.getName().contains("javafx-sdk")) {
                openJfxLib = new File(f, "lib");
                break;
            }
        }
        return Optional.ofNullable(openJfxLib);
    }

    /**
     * Picks the JavaFX 15 SDK download for the OS: 32-bit or 64-bit on Windows depending on
     * os.arch, the Mac build on macOS, and Linux by default. It saves the download as openjfx.zip
     * in install/openjfx, extracts it there and deletes the zip. The fixed .zip name lets
     * createArchiver pick the zip format.
     */
    private static void installOpenJfx(Consumer<Double> progressConsumer) throws IOException {
        String openJfxDownload = "https://gluonhq.com/download/javafx-15-sdk-linux/";
        String ext = ".zip";

        if (SystemUtils.IS_OS_WINDOWS) {
            if (SystemUtils.OS_ARCH.contains("x86")) {
                openJfxDownload = "https://gluonhq.com/download/javafx-15-sdk-windows-x86/";
            } else {
                openJfxDownload = "https://gluonhq.com/download/javafx-15-sdk-windows/";
            }
        } else if (SystemUtils.IS_OS_MAC) {
            openJfxDownload = "https://gluonhq.com/download/javafx-15-sdk-mac";
        }

        File openJfxDownloadFile = new File(Util.getLorvenorFolder(), "install/openjfx/openjfx" + ext);
        Util.download(
                openJfxDownload,
                openJfxDownloadFile,
                progressConsumer
        );

        Archiver archiver = ArchiverFactory.createArchiver(openJfxDownloadFile);
        archiver.extract(openJfxDownloadFile, openJfxDownloadFile.getParentFile());
        openJfxDownloadFile.delete();

        progressConsumer.accept(1.0);
    }
}
