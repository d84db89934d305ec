#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into the class path, res/ into the
# aapt link) and runs aapt: R classes for the app, its modules and the AARs, and the
# resources.ap_ and test_config.properties that Robolectric reads.
set -euo pipefail
T=$(pwd)/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-aar-classes $T/aar-x $T/generated-sources/r $T/test-classes/com/android/tools
res_args=()
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
pkgs=(com.drasarex.sdk com.calravio.ppvp)
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    if [ ! -d "$x" ]; then
        mkdir -p "$x"
        (cd "$x" && jar xf "$aar" classes.jar AndroidManifest.xml res 2>/dev/null || true)
    fi
    out=$T/classes
    case $name in androidx.test*) out=$T/test-aar-classes ;; esac
    if [ -f "$x/classes.jar" ] && [ ! -f "$x/.unpacked" ]; then
        (cd "$out" && jar xf "$x/classes.jar") && touch "$x/.unpacked"
    fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        res_args+=(-S "$x/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$x/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -I $FW --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.gallanor.xprint
PROPS
