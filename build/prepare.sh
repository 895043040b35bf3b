#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs, makes every R class and the
# resource package with aapt, builds the native stand-in and the analytics server's key pair,
# and tells Robolectric where the resources are.
# Arguments: the JDK's home, the key store's password.
set -euo pipefail
cd "$(dirname "$0")/.."
JDK_HOME="$1"
STORE_PASSWORD="$2"
TARGET="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$TARGET/classes" "$TARGET/generated-sources/r" "$TARGET/native" \
         "$TARGET/test-classes/com/android/tools"

RES_ARGS=()
PACKAGES=com.ralleren.sdk
for aar in "$TARGET"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$TARGET/aars/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$TARGET/classes"
    # androidx.core's res needs a newer framework than aapt's; the viewer uses only its classes.
    [ "$name" = core ] && continue
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    -I "$FRAMEWORK" --extra-packages "$PACKAGES" \
    -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"

gcc -shared -fPIC -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
    -o "$TARGET/native/libRallerenNativeSDK-4.7.so" stubs/native/RallerenNativeSDK.c

if [ ! -f "$TARGET/analytics.p12" ]; then
    keytool -genkeypair -alias analytics -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost \
        -validity 3650 -storetype PKCS12 -keystore "$TARGET/analytics.p12" \
        -storepass "$STORE_PASSWORD" -keypass "$STORE_PASSWORD" > /dev/null 2>&1
fi

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralleren.stadium
EOF
