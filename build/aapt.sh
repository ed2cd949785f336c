#!/usr/bin/env bash
# Puts the support library's AAR classes on the class paths and makes R and the resource package
# (resources.ap_, read by Robolectric) with Debian's aapt.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/aar-res"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    unzip -Z1 "$aar" > "$target/aar-res/$name.list"
    if grep -qx classes.jar "$target/aar-res/$name.list"; then
        unzip -qo -p "$aar" classes.jar > "$target/aar-res/$name.jar"
        unzip -qo "$target/aar-res/$name.jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]
    fi
    if grep -q '^res/.\+/.\+' "$target/aar-res/$name.list"; then
        rm -rf "$target/aar-res/$name"
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
        res_args+=(-S "$target/aar-res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    unzip -qo -p "$aar" classes.jar > "$target/aar-res/test.jar"
    unzip -qo "$target/aar-res/test.jar" -x 'META-INF/*' -d "$target/test-aar-classes" || [ $? -eq 11 ]
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
