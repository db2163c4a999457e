#!/usr/bin/env bash
# Unpacks the support libraries' AARs and makes R and the resource table with aapt.
set -e
t=target; res=(-S src/main/res); pkgs=com.sollario.infinity; assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p $t/classes $t/generated-sources/r
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res"); pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
# The first commit holds the application package's Manifest class already.
rm -f $t/generated-sources/r/com/sollario/droid/tce/Manifest.java
