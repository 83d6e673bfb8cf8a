#!/bin/bash
# Package app + AAR resources with Debian's aapt (v1) and generate R.java for every library package.
set -e
cd "$(dirname "$0")"
OUT=target; mkdir -p $OUT/gen-r
# aapt v1 does not know the <id name=".."/> tag that newer AARs use
find target/aar -path "*/res/values*" -name "*.xml" -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
# Debian's framework-res.apk is API 29: it has no android:lStar (API 31), which androidx.core's res names
grep -rl 'android:lStar' target/aar/*/*/res 2>/dev/null | xargs -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g; s#[[:space:]]android:lStar="[^"]*"##g'
S_ARGS=(-S src/main/res); PKGS=()
for d in target/aar/main/*/ target/aar/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then S_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -A src/main/assets "${S_ARGS[@]}" \
  -I ${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk} \
  --extra-packages "$EXTRA" \
  -J $OUT/gen-r -F $OUT/resources.ap_
# the app keeps its hand-kept R.java (src/main/java); res/values/public.xml pins its ids
rm -f $OUT/gen-r/com/example/onehealth/R.java
echo "packages: $EXTRA"
