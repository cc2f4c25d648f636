#!/usr/bin/env bash
# Unpacks the androidx AARs onto the class paths, packages the app's resources with theirs through
# aapt, and makes the key that the service stand-in serves HTTPS with.
# Arguments: target folder, framework-res.apk, key store, key store password.
set -euo pipefail
target=$1 framework=$2 store=$3 pass=$4
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

unpack() { # aar, folder its classes go to
  local name dir
  name=$(basename "$1" .aar); dir=$work/$name
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -f "$2/module-info.class"
}

resources=() packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resources[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The committed R.java holds the app's ids; public.xml pins the packaged ones to them.
rm -f "$target/generated-sources/aapt/com/garrivia/vpn/R.java"

if [ ! -f "$store" ]; then
  keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=service.example -ext SAN=dns:service.example \
    -storetype PKCS12 -keystore "$store" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
fi
