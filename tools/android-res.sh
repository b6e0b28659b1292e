#!/usr/bin/env bash
# Android resource + AAR step for a Maven-only build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied the AAR dependencies to target/android/aar/{main,test}/.
#
#  1. explodes every AAR, extracts its classes.jar (+ libs/*.jar) into
#     target/classes (main AARs) or target/test-classes (test-only AARs);
#     rewrites aapt2-only <id name=".."/> into <item type="id" .../>;
#  2. merges assets (AAR assets, Capacitor's native-bridge.js, app assets);
#  3. builds once a "framework shim" apk: public framework resources of API 30..35
#     (android:lStar, @android:color/system_accent1_*, ...) with their real ids;
#  4. links everything with Debian's aapt against framework-res.apk (API 29) + shim:
#     target/android/resources.ap_ (for Robolectric), R.java for every library
#     package and the second own package (--custom-package/--extra-packages) but
#     NOT for the app package; the app's symbols go to target/android/R.txt.
#
# usage: android-res.sh <basedir> <builddir> <app-package> <extra-own-packages(colon separated)>
set -euo pipefail
base=$1; out=$2; app_pkg=$3; own_pkgs=${4:-}
A=$out/android
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cap=$base/node_modules/@capacitor/android/capacitor/src/main

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }
[ -d "$cap" ] || { echo "$cap not found: run npm ci" >&2; exit 1; }

mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$A/exploded"

# ---- 1. explode AARs ------------------------------------------------------
explode() { # $1 = main|test ; $2 = where classes go
  local aar name d
  mkdir -p "$A/exploded/$1"
  for d in "$A/exploded/$1"/*; do   # drop AARs no longer in the dependency set
    [ -d "$d" ] && [ ! -f "$A/aar/$1/$(basename "$d").aar" ] && rm -rf "$d"
  done
  for aar in "$A/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$A/exploded/$1/$name
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qqo "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'
      done
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
          sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
      touch "$d/.done"
    fi
  done
}
explode main "$out/classes"
explode test "$out/test-classes"

# ---- 2. merged assets -----------------------------------------------------
rm -rf "$A/assets"; mkdir -p "$A/assets"
for d in "$A"/exploded/main/*/assets "$cap/assets" "$base/src/main/assets"; do   # later wins
  [ -d "$d" ] && cp -r "$d/." "$A/assets/"
done

# ---- 3. framework shim for resources newer than API 29 ----------------------
# aapt can only -I framework-res.apk (API 29). Library/app res that mention newer
# framework resources (android:lStar in androidx.core; @android:color/system_accent1_500
# of API 31 ...) would fail to link. We build a tiny extra "android" package
# (id 0x01) that declares every public framework resource of android-all
# (android.R$<type>, read with javap) missing from framework-res 29, with its
# REAL id, and pass it as a second -I. No new public style exists since 29.
shim=$A/framework-shim.apk
if [ ! -f "$shim" ]; then
  sd=$A/framework-shim; rm -rf "$sd"; mkdir -p "$sd/res/values"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$sd/AndroidManifest.xml"
  aapt dump resources "$fw" \
    | sed -n 's/^ *spec resource 0x01[0-9a-f]* android:\([a-z]*\)\/\([A-Za-z0-9_.]*\):.*/\1 \2/p' | sort -u > "$sd/fw29.txt"
  { echo '<resources>'
    for t in attr color dimen string id bool integer drawable array; do
      javap -constants -cp "$ANDROID_ALL_JAR" "android.R\$$t" \
        | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' |
      awk -v t="$t" 'NR == FNR { seen[$0] = 1; next }
        !((t " " $1) in seen) {
          v["attr"] = "<attr name=\"%s\"/>"; v["color"] = "<color name=\"%s\">#00000000</color>"
          v["dimen"] = "<dimen name=\"%s\">0dp</dimen>"; v["string"] = "<string name=\"%s\"></string>"
          v["id"] = "<item type=\"id\" name=\"%s\"/>"; v["bool"] = "<bool name=\"%s\">false</bool>"
          v["integer"] = "<integer name=\"%s\">0</integer>"; v["array"] = "<array name=\"%s\"/>"
          v["drawable"] = "<drawable name=\"%s\">#00000000</drawable>"
          printf "  " v[t] "\n", $1
          printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, $1, $2
        }' "$sd/fw29.txt" -
    done
    echo '</resources>'; } > "$sd/res/values/shim.xml"
  aapt package -f -x -M "$sd/AndroidManifest.xml" -S "$sd/res" -F "$shim"
fi

# ---- 4. link (src/main/res/values/public.xml pins the ids of the hand-written R.java) --
resdirs=(-S "$base/src/main/res" -S "$cap/res")
pkgs=()
for d in "$A"/exploded/main/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -z "$p" ] && p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
[ -n "$own_pkgs" ] && pkgs+=(${own_pkgs//:/ })
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)

rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
set +e
aapt package -f --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${resdirs[@]}" \
  -A "$A/assets" \
  -I "$fw" -I "$shim" \
  -0 arsc \
  -J "$out/generated-sources/r" -m \
  --custom-package com.getcapacitor.android \
  --extra-packages "$extra" \
  --output-text-symbols "$A" \
  -F "$A/resources.ap_" > "$A/aapt.log" 2>&1
rc=$?
set -e
# the shim makes aapt print harmless "ResourceType W ... entry count" warnings
grep -v '^ResourceType W ' "$A/aapt.log" >&2 || true
[ $rc -eq 0 ] || { echo "aapt failed ($rc)" >&2; exit $rc; }

# the app package must never get a generated R (it has a hand-written one)
rm -f "$out/generated-sources/r/${app_pkg//.//}/R.java"
echo "android-res: linked $(( ${#resdirs[@]} / 2 )) res dirs; R for: com.getcapacitor.android:$extra"
