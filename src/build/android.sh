#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aar, puts their classes into $1/classes, and links the
# app's and the AARs' resources with aapt: the R classes into $1/generated-sources/r and the linked
# resources, which Robolectric reads, into $1/resources.ap_.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r"
resources=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt (v1) takes ids only as <item type="id">.
    [ -f "$dir/res/values/values.xml" ] &&
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    resources+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${resources[@]}" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"
