#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res and package names for aapt),
# then makes R (package bys) and the resource apk with Debian's aapt. Called by Maven in generate-sources.
set -euo pipefail
base=$1; out=$2
aars=$out/aar; x=$out/aar-x; gen=$out/generated-sources/aapt; apk=$out/resources.ap_
mkdir -p "$out/classes" "$out/test-classes" "$gen"
stamp=$out/aapt.stamp
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$aars" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$x"; mkdir -p "$x"
resargs=(); pkgs=()
for dir in "$aars"/*/; do
  name=$(basename "$dir"); d=$x/$name
  unzip -q -o "$dir"/*.aar -d "$d"
  case "$name" in monitor|espresso-idling-resource) dest=$out/test-classes ;; *) dest=$out/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  if [ "$dest" != "$out/classes" ]; then continue; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    resargs+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resargs[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk" \
  --custom-package bys --extra-packages "$extra"
touch "$stamp"
