#!/usr/bin/env bash
# Unpacks the support-library aars (copied to target/aars by maven-dependency-plugin), puts their
# classes into target/classes (those of the test aars, in target/test-aars, into
# target/test-classes), makes R for the app and every library package with Debian's aapt, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"
manifest="$PWD/src/main/AndroidManifest.xml"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"
res_args=(-S "$PWD/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/test-aars/*.aar; do
    unzip -q -o -j "$aar" classes.jar -d "$target/test-aars" && unzip -q -o "$target/test-aars/classes.jar" -d "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$target/resources.ap_" \
    > "$target/test-config/com/android/tools/test_config.properties"
