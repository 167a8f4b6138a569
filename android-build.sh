#!/bin/bash
# Runs in Maven's generate-sources phase: unpacks the support library AARs onto the class path,
# makes R and the resource package with Debian's aapt, tells Robolectric where they are, and
# builds libbyakugan with gcc. Arguments: the target folder and java.home.
set -e
T=$1
rm -rf "$T/aar-x"
mkdir -p "$T/aar-x" "$T/classes" "$T/r" "$T/native" "$T/test-classes/com/android/tools"
S=(-S src/main/res)
P=()
for a in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d "$T/classes"
    if [ -d "$d/res" ]; then
        S+=(-S "$d/res")
        P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${P[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.soldanex.memory\n' \
    "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
gcc -O2 -shared -fPIC -I"$2/include" -I"$2/include/linux" -o "$T/native/libbyakugan.so" src/main/c/byakugan.c
