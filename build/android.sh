#!/usr/bin/env bash
# Puts the AARs that Maven resolved (listed in target/aars.txt) on the class paths by unpacking
# their classes into target/classes, then compiles the app's resources with Debian's aapt into the
# resource table Robolectric reads, with R classes for the library packages.
set -euo pipefail
target=$1 generated=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$generated"
IFS=: read -r -a aars < "$target/aars.txt" || true # the file has no final newline
res_dirs=() packages=()
for aar in "${aars[@]}"; do
  [[ $aar == *.aar ]] || continue
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    # aapt v1 reads neither <id name=".."/> nor the android:lStar attribute of newer platforms.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_dirs[@]}" -I "$framework" -F "$target/app.ap_" -J "$generated" \
  --extra-packages "$extra"
# The app's own R is the committed one; res/values/public.xml keeps its ids.
rm -f "$generated/com/torvotec/app/R.java"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.torvotec.app
EOF
