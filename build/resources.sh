#!/usr/bin/env bash
# Build step that Android's Gradle plugin would do, run by maven-antrun-plugin at generate-sources:
# each AAR's classes go onto the class path (target/classes, or target/test-classes for test AARs),
# and Debian's aapt links the app's resources with Capacitor's and the AARs' into target/app.ap_,
# writing the libraries' R classes. The committed mr.rimchat.app.R stays the app's own: public.xml
# pins its ids. Arguments: Capacitor's node_modules folder, then the main and test AARs, comma-separated.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
cap=$1
IFS=, read -ra main_aars <<< "$2"
IFS=, read -ra test_aars <<< "${3:-}"
res=()

unpack() { # AAR, folder for its classes
    local dir=target/aar/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$2"; done
    if [ "$2" = target/classes ] && [ -d "$dir/res" ]; then
        # aapt v1 reads ids only as <item type="id">.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
}

for aar in "${main_aars[@]}"; do unpack "$aar" target/classes; done
for aar in "${test_aars[@]}"; do unpack "$aar" target/test-classes; done

rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$cap/android/capacitor/src/main/res" "${res[@]}" \
    -A src/main/assets -A "$cap/android/capacitor/src/main/assets" \
    -I target/android-platform.jar \
    --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.common \
    -J target/generated-sources/r -F target/app.ap_
rm target/generated-sources/r/mr/rimchat/app/R.java

# Robolectric reads the resources and the manifest from the package.
mkdir -p target/test-classes/com/android/tools
echo "android_resource_apk=$PWD/target/app.ap_" > target/test-classes/com/android/tools/test_config.properties
