#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that the build copied to target/aars,
# puts its classes into target/classes (androidx.test's into target/test-classes), makes R for the
# app and each AAR's package and the resource table with Debian's aapt, and tells Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
aars=$target/aars
res=(-S src/main/res) packages=()
extract() { unzip -qqo "$@" 2>/dev/null || [ $? -eq 11 ]; }  # 11: a pattern matched nothing in that archive
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    extract "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir"
    case $(basename "$dir") in androidx.test*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
  fi
  # Play services bring AndroidX, whose attributes clash with the support library's: its classes only
  case $(basename "$dir") in androidx.*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.prinevia.zips
PROPS
# the native library stand-in's (ZIAPInterface) random key, made once per build as the library's table is fixed in its build
[ -s "$target/classes/libzcloud.key" ] || head -c 32 /dev/urandom > "$target/classes/libzcloud.key"
