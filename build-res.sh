#!/bin/sh
# Run by exec-maven-plugin in generate-sources (cwd = project dir), after maven-dependency-plugin
# copied the AARs to target/aar (compile/runtime) and target/aar-test (test-only).
# 1. AAR classes.jar -> target/classes (test-only AARs -> target/test-classes)
# 2. aapt v1: app res + all AAR res -> target/resources.ap_, library R classes -> target/generated-sources/aapt
# 3. fail if the committed R.java disagrees with aapt's ids, then drop aapt's copy of the app R
# 4. write com/android/tools/test_config.properties so Robolectric loads the binary resources
set -eu
T=target GEN=target/generated-sources/aapt
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
PKG=$(pkg src/main/AndroidManifest.xml)
PKGDIR=$(echo "$PKG" | tr . /)
RES="-S src/main/res" LIBS=""
rm -rf $GEN && mkdir -p $T/classes $T/test-classes/com/android/tools $GEN
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in $T/aar-test/*) unzip -qo "$d/classes.jar" -d $T/test-classes; continue;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name=".."/> shorthand (lifecycle, savedstate)
    # nor android:lStar (API 31), which framework-res.apk (API 29) lacks: declare a local stand-in (core >= 1.7)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    RES="$RES -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then LIBS="$LIBS:$(pkg "$d/AndroidManifest.xml")"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${LIBS#:}" -J $GEN -F $T/resources.ap_ --output-text-symbols $T
awk '/static final class/{t=$5} /int [A-Za-z0-9_]+ *=/{gsub(/[=;]/," "); printf "int %s %s 0x%08x\n",t,$5,$6}' \
  src/main/java/$PKGDIR/R.java > $T/R.committed
if ! awk 'NR==FNR{v[$2" "$3]=$4; next} ($2" "$3) in v && v[$2" "$3]!=$4 {print; bad=1} END{exit bad}' $T/R.txt $T/R.committed; then
  echo "^ these ids in src/main/java/$PKGDIR/R.java differ from aapt's: fix res/values/public.xml" >&2; exit 1
fi
rm $GEN/$PKGDIR/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$PKG" > $T/test-classes/com/android/tools/test_config.properties
