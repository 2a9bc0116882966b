#!/bin/sh
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and makes R with Debian's aapt.
set -e
pkg="$1"
mkdir -p target/classes target/generated-sources/r target/aar-x
res=""; extra=""
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="target/aar-x/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf "../../$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        extra="$extra:$p"
    fi
done
rm -rf target/classes/META-INF/*.kotlin_module 2>/dev/null || true
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package "$pkg" \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "${extra#:}"
