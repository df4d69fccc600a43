#!/usr/bin/env bash
# Build step run by the pom (antrun): unpacks the AARs that copy-dependencies put in
# $B/aars/{main,all}, puts their classes on the compile (main) and test (test-only) class paths,
# and packages the app's resources with every AAR's resources through Debian's aapt 1 into
# $B/app.ap_, making the libraries' R classes in $B/r-gen (the app keeps its own R.java).
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/aar" "$B/classes" "$B/test-classes" "$B/r-gen"
unpack() { # $1 = aar file, $2 = class folder
  local name; name=$(basename "$1" .aar)
  local d="$B/aar/$name"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' || [ $? -eq 11 ]; }
    done
    if [ -d "$d/res" ]; then
      # aapt 1 reads neither <id name="x"/> nor android:lStar.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
    touch "$d/.done"
  fi
}
for a in "$B"/aars/main/*.aar; do unpack "$a" "$B/classes"; done
for a in "$B"/aars/all/*.aar; do
  [ -f "$B/aars/main/$(basename "$a")" ] || unpack "$a" "$B/test-classes"
done
MAIN_AARS=$(for a in "$B"/aars/main/*.aar; do echo "$B/aar/$(basename "$a" .aar)"; done)
STAMP="$B/app.ap_.stamp"
if [ ! -f "$B/app.ap_" ] || [ -n "$(find "$ROOT/src/main/res" "$ROOT/src/main/AndroidManifest.xml" -newer "$STAMP" 2>/dev/null)" ]; then
  args=(); pkgs=()
  for d in $MAIN_AARS; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  done
  rm -rf "$B/r-gen"; mkdir -p "$B/r-gen"
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" \
    "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$B/r-gen" \
    --extra-packages "$extra" -F "$B/app.ap_"
  rm -rf "$B/r-gen/com/syreno" "$B/r-gen/com/dalvatec/app"
  touch "$STAMP"
fi
