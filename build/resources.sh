#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes) and runs aapt once:
# R.java for the app and the library packages that use their own R, and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/classes/com/android/tools
res=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages androidx.appcompat:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.transition:com.google.android.gms.base:com.google.android.gms.common:com.google.android.material:uk.co.chrisjenx.calligraphy
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.galdania.client
PROPS
