#!/usr/bin/env bash
# Starts the stand-ins for the update server, the download hosts and the launcher (see stubs/UpdateServer.java),
# after making their certificate and content under target/stubs, then prints the JVM settings that point the
# splash at them. STUBS_PORT sets the loopback port (18443 when unset).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUBS_PORT:-18443}
password=changeit
out=$PWD/target/stubs
content=$out/content
products=$content/updates.example/products
java_exe=$(readlink -f "$(command -v java)")

[ -f target/lorvenor-splash.jar ] || mvn -B -q package -DskipTests >&2
if [ -f "$out/server.pid" ]; then
    kill "$(cat "$out/server.pid")" 2>/dev/null || true
fi
rm -rf "$out/work" "$products"
mkdir -p "$out/work" "$products/lorvenor-launcher/lib" "$products/lorvenor-splash"

# Certificate for the three hosts, and a trust store holding it
if [ ! -f "$out/trust.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 365 -dname CN=updates.example \
        -ext SAN=dns:updates.example,dns:github.com,dns:gluonhq.com \
        -keystore "$out/server.p12" -storetype PKCS12 -storepass "$password" >&2
    keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass "$password" -file "$out/stub.cer" >&2
    keytool -importcert -noprompt -alias stub -file "$out/stub.cer" \
        -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$password" >&2
fi

# Product lorvenor-launcher: the launcher stand-in's jar
javac --release 8 -d "$out/work/launcher" stubs/launcher/org/lorvenor/launcher/LauncherApplication.java
jar --create --file "$products/lorvenor-launcher/lib/lorvenor-launcher.jar" -C "$out/work/launcher" .

# Product lorvenor-splash: the built jar with one more entry, so that it differs from it
cp target/lorvenor-splash.jar "$products/lorvenor-splash/lorvenor-splash.jar"
echo "stand-in release" > "$out/work/stub-release.txt"
jar --update --file "$products/lorvenor-splash/lorvenor-splash.jar" -C "$out/work" stub-release.txt

# JDK 11 for Linux x64: bin/java runs this machine's java
jdk=$out/work/jdk/jdk-11.0.8+10
mkdir -p "$jdk/bin" "$content/github.com/AdoptOpenJDK/openjdk11-binaries/releases/download/jdk-11.0.8+10"
printf '#!/bin/sh\nexec "%s" "$@"\n' "$java_exe" > "$jdk/bin/java"
chmod +x "$jdk/bin/java"
tar -czf "$content/github.com/AdoptOpenJDK/openjdk11-binaries/releases/download/jdk-11.0.8+10/OpenJDK11U-jdk_x64_linux_hotspot_11.0.8_10.tar.gz" \
    -C "$out/work/jdk" jdk-11.0.8+10

# OpenJFX SDK for Linux: the real module jars from Maven Central
openjfx=$content/gluonhq.com/download/javafx-15-sdk-linux
if [ ! -f "$openjfx" ]; then
    classifier=linux
    [ "$(uname -m)" = aarch64 ] && classifier=linux-aarch64
    sdk=$out/work/openjfx/javafx-sdk-21.0.12
    for module in base controls fxml graphics swing media web; do
        mvn -B -q dependency:copy -Dartifact="org.openjfx:javafx-$module:21.0.12:jar:$classifier" \
            -DoutputDirectory="$sdk/lib" >&2
    done
    mkdir -p "$(dirname "$openjfx")"
    jar --create --no-manifest --file "$openjfx" -C "$out/work/openjfx" javafx-sdk-21.0.12
fi

java stubs/UpdateServer.java "$content" "$port" "$out/server.p12" "$password" > "$out/server.log" 2>&1 &
echo $! > "$out/server.pid"
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    kill -0 "$(cat "$out/server.pid")" || { cat "$out/server.log" >&2; exit 1; }
    sleep 0.5
done

echo "-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port -Djavax.net.ssl.trustStore=$out/trust.p12 -Djavax.net.ssl.trustStorePassword=$password" \
    | tee "$out/jvm-settings"
