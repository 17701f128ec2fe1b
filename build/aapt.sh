#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the build's class path
# (target/classes) and runs Debian's aapt once: R for the app and the libraries, and the resource
# package that Robolectric reads (target/app.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$name.aar")
  fi
  case "$name" in androidx.test.*) continue ;; esac
  [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../aar/$name/classes.jar" && rm -rf META-INF)
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  --auto-add-overlay "${extra[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
