#!/usr/bin/env bash
# Part of the Maven build (generate-sources): links the app's and the AARs' resources with
# Debian's aapt 1, writes the R classes of the app, of smile.android.api and of each AAR, and
# puts the AARs' classes where javac and the tests look. Run from the project's root.
set -euo pipefail
t=target
res=(); pkgs=smile.android.api
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
  [ -d "$d/res" ] || continue
  # The AARs' resources were written for aapt2; four rewrites make aapt 1 link them. The API 29
  # framework has no android:lStar, so core's styleable keeps it as a local attribute of that name.
  # (R's field name stays ColorStateListItem_android_lStar.)
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -E -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="(android:[^"]*)"/>|<attr name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$d/res/values/values.xml"
  fi
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
for a in "$t"/test-aar/*.aar; do  # the tests' AARs (androidx.test): classes only
  unzip -p "$a" classes.jar > "$t/test-aar.jar" && unzip -qo "$t/test-aar.jar" -d "$t/test-classes" -x 'META-INF/*' 2>/dev/null
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --custom-package smile.ringotel.it --extra-packages "$pkgs"
# Robolectric finds the linked resources through this file on the test class path.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=smile.ringotel.it
PROPS
