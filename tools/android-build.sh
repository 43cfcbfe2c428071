#!/usr/bin/env bash
# The build's Android step, run by Maven in generate-sources:
# unpacks each AAR that Maven copied to target/aar (classes into target/classes, res into target/aar-res),
# links the app's res with the libraries' res through Debian's aapt v1 into target/resources.ap_,
# writes and compiles the R classes, builds the native stand-in library and writes Robolectric's test config.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
pkg=com.melvarex.cerveaupsycho
own_r_packages="$pkg com.melvarex.viewer.core com.melvarex.fcframework"

rm -rf "$t/aar-res" "$t/aar-assets" "$t/r" "$t/r-classes"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/aar-assets/assets" "$t/r/src" "$t/r/aapt" "$t/r-classes" "$t/native"

# 1. AARs: classes on the class path, res copied with the changes aapt v1 needs.
res_args=()
: > "$t/r/libs.txt"
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  # assets of all libraries in one folder (e.g. pdfbox-android's fonts and glyph lists)
  unzip -q -o "$aar" 'assets/*' -d "$t/aar-assets" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/*' -d "$t/classes" >/dev/null 2>&1 || true; }
  done
  if [ -d "$dir/res" ]; then
    # no resource folder above -v29 (framework-res is API 29)
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    lib_pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    echo "$lib_pkg $dir/R.txt" >> "$t/r/libs.txt"
  fi
done

# 2. One aapt link: the app's res first (the first -S wins).
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$t/aar-assets/assets" -I "$framework" -F "$t/resources.ap_" -J "$t/r/aapt" --output-text-symbols "$t/r" >/dev/null

# 3. R classes: each library's from its own R.txt, with the values of the merged R.txt; the app's packages whole.
write_r() { # package symbols-file
  mkdir -p "$t/r/src/${1//.//}"
  awk -v pkg="$1" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; next }
    {
      key = $2 " " $3
      if (seen[key]++) next
      if (key in val) v = val[key]; else v = ($1 == "int[]") ? "{ }" : "0"
      types[$2] = types[$2] "    public static " $1 " " $3 " = " v ";\n"
    }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in types) print "  public static final class " t " {\n" types[t] "  }"
      print "}"
    }' "$t/r/R.txt" "$2" > "$t/r/src/${1//.//}/R.java"
}
for p in $own_r_packages; do write_r "$p" "$t/r/R.txt"; done
sort -u -k1,1 "$t/r/libs.txt" | while read -r lib_pkg rtxt; do
  case " $own_r_packages " in *" $lib_pkg "*) continue ;; esac
  write_r "$lib_pkg" "$rtxt"
done
find "$t/r/src" -name R.java > "$t/r/sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$t/classes" @"$t/r/sources.txt"

# 4. The stand-in for the app's native methods.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/libmelvarex.so" "$base"/stubs/native/*.c

# 5. Robolectric reads the manifest, the resource APK and the package from here.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOF
