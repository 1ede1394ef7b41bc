#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into
# target/aar, makes R classes and resources.ap_ with Debian's aapt, and writes the
# Robolectric test config. Usage: android-resources.sh <target dir>
set -euo pipefail
target=$1
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  # Main AARs go on the main class path, test-only AARs on the test class path.
  if [ -e "$target/aar/main/$name.aar" ]; then dest=$target/classes; else dest=$target/test-classes; fi
  dir=$work/$name
  mkdir -p "$dir"
  unzip -qqo "$aar" -d "$dir" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 knows the API 29 framework only: drop folders for API 30 and later.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i 's/ android:lStar="[^"]*"//g; /<attr name="android:lStar"\/>/d; /<item name="android:lStar">/d' || true
  grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
cp src/main/AndroidManifest.xml "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# core's code reads ColorStateListItem_android_lStar, lost with the lStar attribute above:
# give it the value of ColorStateListItem_lStar, as core itself falls back to.
core_r=$target/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i -E 's/^(\s*public static )(final )?int ColorStateListItem_lStar *= *([^;]+);/&\n\1\2int ColorStateListItem_android_lStar = \3;/' "$core_r"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.miteren.mfa
PROPS
