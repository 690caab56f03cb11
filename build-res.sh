#!/usr/bin/env bash
# Build steps Maven has no plugin for, run in generate-sources:
# 1. the AARs are unpacked and their classes go to target/classes, which is on every class path;
# 2. aapt compiles the manifest and res/ (the app's and the AARs') into the APK that Robolectric
#    reads, and writes the AARs' R classes (the app keeps its own hand-written R.java);
# 3. gcc builds the native engine stand-in stubs/native/up_android.c into target/native.
# Arguments: framework-res.apk, the JDK home.
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
java_home=$2
target=target
rm -rf "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes/com/android/tools" "$target/generated-sources/r" "$target/native"

for file in "$target"/aar-files/*.aar; do
    unzip -qo "$file" -d "$target/aars/$(basename "$file" .aar)"
done
# aapt reads an id only in the long form <item type="id" .../>, and its framework (API 29) lacks lStar.
sed -i -e 's|<id name=|<item type="id" name=|' -e '/<attr name="android:lStar"/d' \
    "$target"/aars/*/res/values/values.xml

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "../../$aar/classes.jar" -x 'META-INF/*')
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework_res" -m -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/org/pelrano/upandroid/R.java"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.pelrano.upandroid
EOF

gcc -shared -fPIC -O2 -Wall -I "$java_home/include" -I "$java_home/include/linux" \
    -o "$target/native/libup_android.so" stubs/native/up_android.c
