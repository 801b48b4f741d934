#!/bin/bash
# Called by Maven (generate-sources): unpacks the androidx AARs, whose classes Maven puts on no
# class path, makes R with Debian's aapt and builds the native core's stand-in (stubs/fgma.c).
# $1: the build folder (target), $2: java.home, for the JNI headers.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
jdk=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/aars-test" "$target/test-aar-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aars/*/; do
    if [ -d "$dir/res" ]; then
        # this aapt knows ids only as <item type="id">
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/app.ap_"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libfgma.so" "$base/stubs/fgma.c" -lpthread
