#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin has
# copied the AAR dependencies to target/aar/main (compile+runtime scope) and target/aar/test
# (test-only scope, e.g. androidx.test:monitor brought by Robolectric).
#
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes (main AARs) or
#     target/test-classes (test AARs), so javac and surefire see them (Maven puts no AAR on a class path);
#  2. links AAR res + Capacitor res + app res (app wins) with aapt2 against framework-res.apk
#     (API 29) into target/aapt/resources.apk (resources.arsc + compiled manifest + merged assets)
#     and R.java for the app package and every library package; the app's values/public.xml pins
#     the ids of the hand-written R.java;
#  3. checks the hand-written app R.java (if any) against the linked values, then drops the
#     generated copy of the app R so the two don't clash;
#  4. writes com/android/tools/test_config.properties (android_resource_apk) for Robolectric.
#
# usage: android-res.sh BASEDIR BUILDDIR CAPACITOR_DIR APP_PACKAGE
set -euo pipefail

BASEDIR=$1; BUILD=$2; CAP=$3; APP_PKG=$4
AAPT2=${AAPT2:-aapt2}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for f in "$FRAMEWORK_RES"; do
  [ -f "$f" ] || { echo "android-res.sh: $f missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
done
for t in "$AAPT2"; do
  command -v "$t" >/dev/null || { echo "android-res.sh: $t not found (apt-get install aapt)" >&2; exit 1; }
done
[ -d "$CAP/src/main/java" ] || { echo "android-res.sh: $CAP/src/main/java missing (did npm ci run?)" >&2; exit 1; }

X=$BUILD/aar-x            # unpacked AARs
GEN=$BUILD/generated-sources/aapt
OUT=$BUILD/aapt
TRES=$BUILD/generated-test-resources/aapt
rm -rf "$X" "$GEN" "$OUT" "$TRES"
mkdir -p "$X" "$GEN" "$OUT/assets" "$OUT/flat" "$TRES/com/android/tools" "$BUILD/classes" "$BUILD/test-classes"

res_dirs=()
pkgs=()
assets_dirs=("$CAP/src/main/assets")

# unzip is ~20x faster than a JVM per archive; the JDK's jar is the fallback
if command -v unzip >/dev/null; then xzip() { unzip -qo "$1" -d "$2"; }; else xzip() { (cd "$2" && jar xf "$1"); }; fi

unpack() {  # $1 = scope dir (main|test), $2 = classes destination
  local scope=$1 dest=$2 f n d
  [ -d "$BUILD/aar/$scope" ] || return 0
  for f in "$BUILD/aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$X/$n
    mkdir -p "$d"; xzip "$f" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && xzip "$j" "$dest"
    done
    if [ -d "$d/res" ]; then
      res_dirs+=("$d/res")
    fi
    [ -d "$d/assets" ] && assets_dirs+=("$d/assets")
    p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}
unpack main "$BUILD/classes"
unpack test "$BUILD/test-classes"

# Capacitor's R package: manifest package (Capacitor <= 4) or build.gradle namespace (5+)
cap_pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$CAP/src/main/AndroidManifest.xml" | head -1)
[ -n "$cap_pkg" ] || cap_pkg=$(sed -n -E 's/^[[:space:]]*namespace[[:space:]]+"([^"]+)".*/\1/p' "$CAP/build.gradle" | head -1)
pkgs+=("$cap_pkg")

# merged assets: libraries first, the app's own last so it wins
for a in "${assets_dirs[@]}" "$BASEDIR/src/main/assets"; do
  [ -d "$a" ] && cp -R "$a/." "$OUT/assets/"
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
# compile each res dir, then link them all as overlays, lowest priority first:
# AAR res, Capacitor res, app res (whose values/public.xml pins the app's ids)
overlays=()
i=0
for r in "${res_dirs[@]}" "$CAP/src/main/res" "$BASEDIR/src/main/res"; do
  i=$((i + 1)); z=$OUT/flat/$i.zip
  "$AAPT2" compile --dir "$r" -o "$z"
  overlays+=(-R "$z")
done
"$AAPT2" link -o "$OUT/resources.apk" -I "$FRAMEWORK_RES" \
  --manifest "$BASEDIR/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -A "$OUT/assets" \
  --java "$GEN" --non-final-ids --extra-packages "$extra" \
  --output-text-symbols "$OUT/R.txt"

# hand-written app R.java: aapt's values must equal it; then keep only the hand one
app_r_rel=${APP_PKG//.//}/R.java
hand=$BASEDIR/src/main/java/$app_r_rel
if [ -f "$hand" ]; then
  mv "$GEN/$app_r_rel" "$OUT/R-app-generated.java"
  norm() { awk 'function dec(h,  i, n) { if (h !~ /^0x/) return h + 0; n = 0
                  for (i = 3; i <= length(h); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(h, i, 1))) - 1
                  return n }
                /class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
                /static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/ {
                  s = $0; sub(/.*int /, "", s); sub(/;.*/, "", s); gsub(/ /, "", s)
                  split(s, kv, "="); printf "%s.%s=%d\n", t, kv[1], dec(kv[2]) }' "$1" | sort; }
  missing=$(comm -23 <(norm "$hand") <(norm "$OUT/R-app-generated.java") || true)
  if [ -n "$missing" ]; then
    echo "android-res.sh: hand-written R.java differs from aapt's resource table:" >&2
    echo "$missing" | head -20 >&2
    exit 1
  fi
  echo "android-res.sh: $(norm "$hand" | wc -l) ids of $app_r_rel match aapt's table"
fi

cat > "$TRES/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$OUT/resources.apk
android_custom_package=$APP_PKG
EOF
# copy-dependencies never empties its output dir: drop it so the next build sees only the current AARs
rm -rf "$BUILD/aar"
echo "android-res.sh: aapt2 linked $(( ${#res_dirs[@]} + 2 )) res dirs, R for ${#pkgs[@]} packages"
