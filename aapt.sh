#!/usr/bin/env bash
# Build step (run by Maven): unpacks the AARs that Maven copied to target/aar, puts their classes into
# target/classes, and has Debian's aapt make R for the app and each AAR's package, and target/app.apk.
set -euo pipefail
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() pkgs=()
for f in aar/*.aar; do
  d=aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="..."/> tag.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F app.apk
