#!/usr/bin/env bash
# Unpacks the AARs Maven copied into target/aar (classes into the class folders, res for aapt) and links
# the app's resources with Debian's aapt into target/resources.apk, with each library's R class.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
res_args=(-S src/main/res); packages=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/test-classes; [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  for jar in $(unzip -Z1 "$aar" | grep -E '^(classes\.jar|libs/.*\.jar)$' || true); do
    unzip -p "$aar" "$jar" > $T/aar-res/tmp.jar
    unzip -o -q $T/aar-res/tmp.jar -d $out
  done
  [ $out = $T/classes ] || continue
  dir=$T/aar-res/$name; rm -rf "$dir"
  unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  # aapt 1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31).
  { grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$dir/res" || true; } | while read -r f; do
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$f"
  done
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -f $T/aar-res/tmp.jar
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -m -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.apk
# The app's own R.java stays the hand-kept one in src/main/java.
rm -f $T/generated-sources/r/com/draravio/pro/R.java
echo "android_resource_apk=$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
