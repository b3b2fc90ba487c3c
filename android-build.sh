#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class paths,
# makes R for the app and the AARs with Debian's aapt, and makes the course server stand-in's
# TLS files (a self-signed certificate for the app's host names, made here, never committed).
set -euo pipefail
storepass="$1"
t=target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()

unpack() {
    local d="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 takes ids only as <item type="id">.
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
            sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
}

for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$t/test-classes"; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

# The course server stand-in: hosts file for the JVM and a certificate for every name in it.
tls="$t/stub-tls"
mkdir -p "$tls"
{ cat stubs/hosts; echo "127.0.0.1 $HOSTNAME"; } > "$tls/hosts"
if [ ! -f "$tls/truststore.p12" ]; then
    san="$(awk '!/^#/ && NF > 1 {print "dns:" $2}' stubs/hosts | paste -sd,),ip:127.0.0.1"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$tls/server.p12" \
        -storepass "$storepass" -keypass "$storepass" >/dev/null 2>&1
    keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass "$storepass" \
        -file "$tls/stub.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" -storetype PKCS12 \
        -keystore "$tls/truststore.p12" -storepass "$storepass" >/dev/null 2>&1
fi
