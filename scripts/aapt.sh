#!/bin/bash
# Build step run by pom.xml in generate-sources: puts the AARs' classes on the class paths and
# makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
res=() pkgs=()
for aar in target/aars/*.aar target/test-aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=target/classes
    case "$aar" in target/test-aars/*) out=target/test-classes ;; esac
    mkdir -p "$out"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$out" = target/classes ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
