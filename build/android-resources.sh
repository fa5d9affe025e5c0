#!/usr/bin/env bash
# Puts the support library AARs' classes on the class path and runs Debian's aapt over the app's
# and their resources: R for the app, the older version's package and each library, and the
# resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
deps=target/dependency
work=target/aar
gen=target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" target/classes target/test-classes
res=()
packages=com.pelrezo.knocklockapps
for scope in compile test; do
    [ -d "$deps/$scope" ] || continue
    dest=target/classes
    [ "$scope" = test ] && dest=target/test-classes
    for aar in "$deps/$scope"/*.aar; do
        dir="$work/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qo "$jar" -d "$dest" || [ $? -eq 1 ]; }
        done
        [ "$scope" = compile ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${assets[@]}" \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$packages" -F target/resources.apk
