#!/usr/bin/env bash
# Android steps that Maven has no plugin for (shared/BUILD.md): unpack the AARs copied by
# maven-dependency-plugin, run Debian's aapt over the app's and the libraries' resources
# (R.java, R.txt, the resource APK), write one R per library package, and Robolectric's config.
set -euo pipefail
T=${1:-target}
top=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$fw" ]; then
  apt-get install -y aapt android-framework-res unzip >/dev/null \
    || { apt-get update >/dev/null && apt-get install -y aapt android-framework-res unzip >/dev/null; }
fi

# nothing to do when the resources, the manifest, the assets and the libraries are as last time
stamp=$( { find "$top/src/main/res" "$top/src/main/assets" "$top/src/main/AndroidManifest.xml" "$T/aars" -type f \
  -printf '%p %s %T@\n' 2>/dev/null; cat "$0" "$top/build/rjava.py"; } | sort | sha1sum | cut -d' ' -f1)
if [ -f "$T/android/stamp" ] && [ "$(cat "$T/android/stamp")" = "$stamp" ] && [ -f "$T/android/resources.ap_" ]; then
  exit 0
fi
libs="$T/android/libs"
rm -rf "$T/android" "$T/generated-sources/r"
mkdir -p "$libs" "$T/android/ids/res/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
overlays=()
lists=()
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$libs/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || true
    done
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # what aapt v1 rejects in these libraries' resources
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
      overlays+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      lists+=("$pkg=$dir/R.txt")
    fi
  done
done

# every id the libraries name, declared once so that @id/x resolves before any @+id/x
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  cat "$libs"/*/R.txt 2>/dev/null | awk '$2 == "id" { print "  <item name=\"" $3 "\" type=\"id\"/>" }' | sort -u
  echo '</resources>'
} > "$T/android/ids/res/values/ids.xml"

assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${overlays[@]}" -S "$T/android/ids/res" \
  "${assets[@]}" -I "$fw" \
  -J "$T/generated-sources/r" --output-text-symbols "$T/android" \
  -F "$T/android/resources.ap_" 2> >(grep -v "nothing matches overlay file" >&2)

python3 "$top/build/rjava.py" "$T/android/R.txt" "$T/generated-sources/r" com.welnora.findthedifferences "${lists[@]}"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/android/resources.ap_
android_custom_package=com.welnora.findthedifferences
PROPS
echo "$stamp" > "$T/android/stamp"
