#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after dependency:copy-dependencies
# has copied every resolved AAR to target/aar/<scope>/<groupId>.<artifactId>-<version>.aar
#  1. classes.jar (+ libs/*.jar): compile/runtime AARs -> target/classes, test AARs -> target/test-classes
#  2. library res/ made digestible for Debian's aapt 10 (aapt2-only syntax rewritten, -v31+ dirs dropped)
#  3. aapt compiles app + library res against framework-res.apk (API 29) + a tiny shim for android:lStar:
#     R.java (app package) -> target/generated-sources/aapt, binary resources -> target/resources.ap_;
#     each library package gets an R whose inner classes extend the app's (same ids, one copy).
#  4. test_config.properties tells Robolectric where the resources and manifest are.
#  0 (first): the sources to compile are staged in target/src-stage, less the excluded files.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target X=$PWD/target/aar/x GEN=$PWD/target/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

# 0: sources to compile = src/main/java less the files of pom.xml's exclusion list (argument 1)
rm -rf "$T/src-stage"; cp -rp src/main/java "$T/src-stage"
for f in ${1:-}; do rm -f "$T/src-stage/$f"; done

# 1+2: explode AARs only when the set of AARs changed
if [ ! -f "$X/.stamp" ] || [ "$(ls "$T"/aar/*/*.aar)" != "$(cat "$X/.stamp")" ]; then
  rm -rf "$X" "$T/classes" "$T/test-classes"; mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools"
  for aar in "$T"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")"); d=$X/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    [ "$scope" = test ] && out=$T/test-classes || out=$T/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
  done
  python3 - "$X" <<'PY'
import os, re, sys, shutil
macro = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)
files, macros = [], {}
for dp, dn, fn in os.walk(sys.argv[1]):
    for d in list(dn):   # -v31.. dirs reference framework resources newer than API 29
        if dp.endswith('/res') and re.search(r'-v(3\d|[4-9]\d)($|-)', d):
            shutil.rmtree(os.path.join(dp, d)); dn.remove(d)
    files += [os.path.join(dp, f) for f in fn if f.endswith('.xml') and '/res/' in dp + '/']
for p in files:
    if '/values' in p:
        macros.update((n, b.strip()) for n, b in macro.findall(open(p, encoding='utf-8').read()))
for p in files:
    s = o = open(p, encoding='utf-8').read()
    if '/layout' in p:                      # aapt2 allows forward @id refs, aapt1 wants @+id
        s = s.replace('"@id/', '"@+id/')
    if '/values' in p:
        s = macro.sub('', s)                # <macro> is aapt2-only: inline it below
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
        s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
    s = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], s)
    if s != o:
        open(p, 'w', encoding='utf-8').write(s)
PY
  ls "$T"/aar/*/*.aar > "$X/.stamp"
fi

# 3: shim package "android" holding attrs newer than API 29 that library res needs (ids from android.R)
S=$T/aapt-shim; mkdir -p "$S/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
cat > "$S/res/values/values.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$S/shim.apk"

RES=() PKGS=()
for d in "$X"/compile/* "$X"/runtime/*; do
  [ -d "$d/res" ] || continue
  RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 35 \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$S/shim.apk" -J "$GEN" -F "$T/resources.ap_" 2>&1 | grep -v '^ResourceType W\|^$' >&2 || true
[ -f "$GEN/${APP_PKG//.//}/R.java" ] || { echo "aar.sh: aapt failed" >&2; exit 1; }
APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i 's/public static final class /public static class /' "$APP_R"
TYPES=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$APP_R")
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG"); do
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static class $t extends $APP_PKG.R.$t {}"; done; echo "}"; } > "$GEN/${p//.//}/R.java"
done

# 4
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "aar.sh: $(ls "$T"/aar/*/*.aar | wc -l) AARs; R for $APP_PKG + ${#PKGS[@]} library packages"
