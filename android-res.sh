#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources) with the resolved AARs as arguments.
# Maven puts no AAR on a class path, so each AAR's classes go into target/classes. Debian's aapt
# then builds the resources that PlayerView needs: their R classes, compiled into target/classes,
# and target/resources.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
root=$(pwd)
out=target/aar
gen=target/gen
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes/com/android/tools
for aar in "$@"; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
  done
done
res() { ls -d "$out"/$1-[0-9]*/res; }
# androidx.core declares android:lStar (API 31), which Debian's framework-res.apk lacks.
sed -i '/<attr name="android:lStar"/d' "$(res core)"/values/values.xml
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S "$(res core)" -S "$(res customview-poolingcontainer)" -S "$(res media3-ui)" -S "$(res recyclerview)" \
  --extra-packages androidx.media3.ui:androidx.recyclerview:androidx.customview.poolingcontainer:androidx.core \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
javac -nowarn -d target/classes $(find "$gen" -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
EOF
