#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths, and runs
# aapt over the app's and the AARs' resources to make R and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res=()
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ] && [ "$classes" = "$t/classes" ]; then
        # Old aapt takes ids only as <item type="id">.
        { grep -rlZ '<id ' "$dir/res" || true; } | xargs -0r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g'
        res+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
