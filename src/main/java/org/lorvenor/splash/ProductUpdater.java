/*
 * Keeps installed products in step with the update server's latest-release manifest, a JSON object
 * whose "files" array gives each file's name, hash and URL. updateProduct syncs a whole install
 * folder: each file whose uppercase hex MD5 differs from the manifest is downloaded again and
 * verified, then anything in the folder not named in the manifest is deleted. updateSelf applies
 * the same check to the running jar only; it downloads to a temp file beside the jar and copies
 * that over the jar once verified.
 */
package org.lorvenor.splash;

import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.lorvenor.splash.ui.SplashScreen;

public class ProductUpdater {
    public static void updateProduct(String productName) throws IOException {
        Request req = new Request.Builder()
                .url("https://updates.example/api/internal/products/" + productName + "/releases/latest")
                .method("GET", null)
                .build();
        Response res = Util.okHttpClient.newCall(req).execute();

        ResponseBody body = res.body();
        // A null body is the only case turned into IllegalStateException; a body that is not the
        // expected JSON makes the Gson calls below throw instead.
        if (body != null) {
            File installDir = new File(Util.getLorvenorFolder(), "install/" + productName);
            installDir.mkdirs();

            JsonElement json = JsonParser.parseString(body.string());
            JsonArray fileArray = json.getAsJsonObject().get("files").getAsJsonArray();

            ArrayList<File> installFiles = new ArrayList<>();
            for (JsonElement fileElement : fileArray) {
                JsonObject fileOb = fileElement.getAsJsonObject();

                String fileName = fileOb.get("fileName").getAsString();
                String checksum = fileOb.get("hash").getAsString();
                String url = fileOb.get("url").getAsString();

                File installFile = new File(installDir, fileName);
                installFiles.add(installFile);

                // A missing file short-circuits before hashing, and an unreadable one counts as
                // changed because isFileSame then returns false.
                boolean needsUpdated = !installFile.exists() || !isFileSame(installFile, checksum);
                if (needsUpdated) {
                    SplashScreen.stage(0.85, "Starting Launcher", "Downloading updates");
                    System.out.println("Updating file: " + installFile.getAbsolutePath());
                    if (installFile.exists()) {
                        installFile.delete();
                    }
                    Util.download(
                            url,
                            installFile,
                            it -> {
                            }
                    );
                    // A hash mismatch deletes the new file and throws, which skips the remaining
                    // files and the cleanup pass.
                    verifyDownload(installFile, checksum);
                } else {
                    System.out.println("Skipping update for: " + fileName);
                }
            }

            SplashScreen.stage(0.90, "Starting Launcher", "Confirming install");
            // Deletes every walked path not in installFiles, matched by absolute path.
            // Directories, including installDir itself, are never in that list, so deleting them
            // succeeds only if they are empty.
            try (Stream<Path> paths = Files.walk(installDir.toPath())) {
                paths.forEach(path -> {
                    boolean isValidFile = installFiles.stream().anyMatch(i -> i.getAbsolutePath().equals(path.toFile().getAbsolutePath()));
                    if (!isValidFile) {
                        path.toFile().delete();
                    }
                });
            }
        } else {
            throw new IllegalStateException("Failed to contact lorvenor server");
        }
    }

    public static void updateSelf() throws IOException {
        File runningJar = Util.getRunningJar();
        // When running from a classes directory rather than a jar, getRunningJar returns null and
        // nothing is updated.
        if (runningJar == null) {
            System.out.println("Not running from JAR. No need to try to update");
            return;
        }

        Request req = new Request.Builder()
                .url("https://updates.example/api/internal/products/lorvenor-splash/releases/latest")
                .method("GET", null)
                .build();
        Response res = Util.okHttpClient.newCall(req).execute();

        ResponseBody body = res.body();
        if (body != null) {
            JsonElement json = JsonParser.parseString(body.string());
            JsonArray fileArray = json.getAsJsonObject().get("files").getAsJsonArray();

            for (JsonElement fileElement : fileArray) {
                JsonObject fileOb = fileElement.getAsJsonObject();

                String fileName = fileOb.get("fileName").getAsString();
                String checksum = fileOb.get("hash").getAsString();
                String url = fileOb.get("url").getAsString();

                // Only the first .jar entry in the manifest is considered; the break below ends
                // the loop after it whether or not an update was needed.
                if (!fileName.endsWith(".jar")) {
                    continue;
                }

                if (!isFileSame(runningJar, checksum)) {
                    System.out.println("Downloading self-update");
                    // The temp file is created in the jar's own folder; after verification its
                    // bytes are copied over the running jar in place, and the finally block
                    // removes the temp file in every case.
                    File downloadFile = File.createTempFile("lorvenor-splash", ".jar", runningJar.getParentFile());
                    try {
                        Util.download(
                                url,
                                downloadFile,
                                it -> {
                                }
                        );
                        verifyDownload(downloadFile, checksum);
                        try (OutputStream out = Files.newOutputStream(runningJar.toPath())) {
                            Files.copy(downloadFile.toPath(), out);
                        }
                    } finally {
                        downloadFile.delete();
                    }
                }
                break;
            }
        }
    }

    private static void verifyDownload(File file, String checksum) throws IOException {
        if (!isFileSame(file, checksum)) {
            file.delete();
            throw new IOException("Checksum mismatch for downloaded file: " + file.getName());
        }
    }

    /**
     * Reads the whole file and compares its uppercase hex MD5 with the expected string exactly, so
     * the manifest hash must also be uppercase; a read error is printed and treated as a mismatch.
     */
    private static boolean isFileSame(File file, String checksum) {
        try {
            byte[] fileBytes = Files.readAllBytes(file.toPath());
            return Hashing.md5().hashBytes(fileBytes).toString().toUpperCase().equals(checksum);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
