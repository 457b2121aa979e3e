#!/usr/bin/env bash
# Unpacks the AAR dependencies: their classes go to target/classes (so onto the compile and test
# class paths), their resources go with the app's own through Debian's aapt, which writes R for
# every package and the resource APK that Robolectric loads.
# Usage: android-resources.sh <target folder> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")/.."
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aar-deps/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'module-info.class' 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads an id only in the <item type="id"> form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res \
    "${res[@]}" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/app.apk"
