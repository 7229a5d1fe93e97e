#!/usr/bin/env bash
# Maven runs this in generate-sources, after copying the aars: it puts the support library's
# classes on the classpath, then runs aapt over the app's resources and the aars' resources to
# make R (target/generated-sources/r) and the resource apk that Robolectric reads.
# Usage: build-resources.sh FRAMEWORK_RES_APK (run from the project's root).
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")"

# Maven cannot unpack an aar, so each one's classes.jar is unzipped here.
res_args=()
packages=com.branorio.www.bits_and_bobs
for aar in target/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
for aar in target/test-aars/*.aar; do
    unzip -q -o -j "$aar" classes.jar -d target/test-aars
    unzip -q -o target/test-aars/classes.jar -d target/test-aars/classes
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.ap_
