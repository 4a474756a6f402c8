#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aar into something javac and Robolectric can use:
# their classes go into target/classes (androidx.test's into target/test-classes), and their
# resources are linked with the app's by aapt2 into R.java and a resource APK.
# Usage: android-res.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
work=$target/aapt
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

overlays=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  case $name in
    androidx.test*) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
done

aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  "${overlays[@]}" -R "$work/flat/app.zip" --auto-add-overlay \
  --stable-ids "$base/build/stable-ids.txt" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
  --java "$gen" -o "$target/resources.apk"
# aapt2 writes a Manifest.java for the declared permission; the checked-in one is the one compiled.
rm -f "$gen/se/bramelix/myheatpump/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=se.bramelix.myheatpump
PROPS
