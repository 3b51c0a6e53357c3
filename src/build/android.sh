#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AndroidX AARs are copied into <target>/android/aar:
# unpacks them, puts the AARs' classes on the class path (target/classes), links the app's and the AARs'
# resources with Debian's aapt into R.java and the resource APK that Robolectric reads, and lays
# out the Java sources that kotlinc reads beside its own.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
target=$1
android=$target/android
aars=$android/aars

mkdir -p "$target/classes" "$aars" "$android/gen" "$android/config/com/android/tools"
for file in "$android"/aar/*.aar; do
    name=$(basename "$file" .aar)
    [ -d "$aars/$name" ] || unzip -q "$file" -d "$aars/$name"
done
packages=()
resources=()
for aar in "$aars"/*/; do
    [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ]; then
        # Debian's aapt reads ids declared as <item type="id">, not as <id>.
        { grep -rl "<id name=" "$aar/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        resources+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package net.velrotor.android.incheonBus \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$android/gen" -F "$android/resources.ap_"

cat > "$android/config/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$android/resources.ap_
android_custom_package=net.velrotor.android.incheonBus
PROPERTIES

# The compilers read Java sources by package folders from a root: this root holds only the built
# ones of src/main/java (R is aapt's, in the generated root).
java=$android/java
rm -rf "$java"
# The hand-kept R.java of the older screens stays out: aapt's R is built.
roots="koreabusappcore incheonbuscore/model android/util $(cd "$base/src/main/java/net/velrotor" && ls -d android/incheonBus/* | grep -v '/R.java$')"
for built in $roots; do
    mkdir -p "$(dirname "$java/net/velrotor/$built")"
    ln -s "$base/src/main/java/net/velrotor/$built" "$java/net/velrotor/$built"
done
