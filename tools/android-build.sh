#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aars that maven-dependency-plugin copied
# into target/aar and target/aar-test, puts their classes where javac and surefire read them, and
# runs aapt over the app's and the aars' resources to make R and target/resources.ap_.
set -euo pipefail
t=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    aar=$(readlink -f "$aar")
    dir="$t/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    out="$t/classes"
    case "$aar" in */aar-test/*) out="$t/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        jar=$(readlink -f "$jar")
        (cd "$out" && jar xf "$jar")
    done
    case "$aar" in */aar-test/*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ]; then
        pkgs+=("$pkg")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_"
