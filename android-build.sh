#!/bin/bash
# Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes go into
# target/classes, its resources join the app's in one aapt run, which writes R for the app and
# for every library package that has resources, and target/res.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PACKAGES=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/res.ap_ \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"
