#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) from the project folder, after
# maven-dependency-plugin copied the AARs into target/aars/{main,test}.
#  1. Unzips each AAR's classes.jar and libs/*.jar: main AARs into target/classes,
#     test-only AARs into target/test-classes (both already on Maven's class paths).
#  2. Runs Debian's aapt over src/main/res and the main AARs' res (copies, patched for aapt 10):
#     target/resources.apk and R.java of every library package, compiled into target/classes.
#  3. Checks that the ids aapt gives the app equal those of the kept
#     src/main/java/com/bradania/respond/R.java, then drops the generated app R.
set -euo pipefail

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
JAVAC=${JAVAC:-javac}
T=target
WORK=$T/aar            # unpacked AARs
GEN=$T/generated-sources/r
APP_R=src/main/java/com/bradania/respond/R.java

command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] \
  || { echo "aapt and $FRAMEWORK are needed: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

rm -rf "$WORK" "$GEN"
mkdir -p "$WORK" "$GEN" $T/classes $T/test-classes

res_args=() packages=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $T/aars/$kind/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$WORK/$kind/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    # Test-only AARs bring no resources the tests need and no R references.
    [ $kind = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # What aapt 10 cannot read: API 31+ folders, the <id name=""/> shorthand, android:lStar.
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v(3[1-9]|[4-9][0-9]|[1-9][0-9][0-9])' -exec rm -rf {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$dir/res")
  done
done

# aapt 10 knows the framework up to API 29: android:localeConfig (API 33) is left out of the
# manifest copy it reads. Robolectric reads src/main/AndroidManifest.xml itself.
mkdir -p $T/aapt
sed 's/[[:space:]]android:localeConfig="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml

aapt package -f -m --auto-add-overlay \
  -M $T/aapt/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F $T/resources.apk

# type.name=id lines of an R.java (aapt's or the kept one).
ids() {
  awk '/class [a-z_]+ *\{/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t) }
       /int [A-Za-z0-9_]+ *= *0x/ { l = $0; sub(/.*int /, "", l); gsub(/[ ;]/, "", l); print t "." l }' "$1" | sort
}
missing=$(comm -23 <(ids $APP_R) <(ids $GEN/com/bradania/respond/R.java))
if [ -n "$missing" ]; then
  echo "aapt gives other ids than $APP_R (check src/main/res/values/public.xml):" >&2
  echo "$missing" >&2
  exit 1
fi
rm -rf "$GEN/com/bradania"

find "$GEN" -name R.java > $T/r-sources.txt
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d $T/classes @$T/r-sources.txt
