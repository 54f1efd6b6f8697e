#!/bin/sh
# Links app res + every AAR's res (from tools/aar-jars.py) with Debian's aapt into
# target/resources.apk and writes R.java for the AAR packages to target/generated-r.
set -eu
cd "$(dirname "$0")/.."
OUT=target; GEN=$OUT/generated-r
rm -rf "$GEN"; mkdir -p "$GEN"
# aapt (v1) predates <id name=".."/>: rewrite to <item type="id" .../>
find $OUT/aar-res -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# framework-res.apk is API 29: drop references to newer android: attrs (androidx.core's lStar)
find $OUT/aar-res -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d; s#<item name="android:lStar">[^<]*</item>##g' {} +
# the run's manifest: the app's own, plus the empty activity that Compose's ui-test-manifest declares
# and the host's component factory that stores the stub backend's URL before the app starts (stubs/)
# (Robolectric reads the manifest linked into resources.apk, so aapt links this one)
sed -e 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  -e 's#<application #<application android:appComponentFactory="com.dradarex.stubs.StubAppComponentFactory"\n      #' \
  src/main/AndroidManifest.xml > $OUT/AndroidManifest.xml
RES_ARGS=""; PKGS=""
for d in $OUT/aar-res/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  RES_ARGS="$RES_ARGS -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  PKGS="$PKGS${PKGS:+:}$p"
done
aapt package -f --auto-add-overlay --non-constant-id \
  -M $OUT/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES_ARGS \
  --extra-packages "$PKGS" \
  -m -J "$GEN" -F $OUT/resources.apk
# the app and play-core-common keep their own hand-written R: check the pinned ids, then drop aapt's copies
APP_R=$GEN/com/dradarex/app/R.java
for f in "app_name=0x7f0c0003" "Theme_Dradarex=0x7f0d002f" "media3_player_view=0x7f09000d" "secure_player_view=0x7f070099" \
    "ic_launcher_background=0x7f050057" "ic_launcher_foreground=0x7f050058" "logo_trustme=0x7f050059" \
    "ic_launcher=0x7f0a0000" "ic_launcher_round=0x7f0a0001" "backup_rules=0x7f0f0000" \
    "data_extraction_rules=0x7f0f0001" "network_security_config=0x7f0f0002" "Theme_PlayCore_Transparent=0x7f0d002e"; do
  grep -q "int $f;" "$APP_R" || { echo "id drift: $f"; grep -n "${f%%=*}" "$APP_R"; exit 1; }
done
rm -f "$APP_R" $GEN/com/google/android/play/corecommon/R.java
echo "resources.apk: $(wc -c < $OUT/resources.apk) bytes, R for: $PKGS"
