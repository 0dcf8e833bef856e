#!/bin/bash
# Android build steps Maven has no plugin for: unpack the AARs, make R with Debian's aapt
# (app R plus one R per library package, with the app's ids), put the AAR classes on the
# classpath, make the PDF test program's resource apk, and build the native PDF engine stand-in (stubs/pdf).
# args: basedir builddir classesdir framework-res.apk java.home
set -e
BASE=$1; TARGET=$2; CLASSES=$3; FRAMEWORK=$4; JHOME=$5
AARS=$TARGET/aars
mkdir -p "$AARS" "$CLASSES" "$TARGET/generated-sources/r"

# 1. unpack each AAR once, rewrite what Debian's aapt v1 can't read, copy its classes
if [ ! -f "$AARS/.stamp" ] || [ -n "$(find "$TARGET/aar-files" -newer "$AARS/.stamp" -name '*.aar')" ]; then
  rm -rf "$AARS"; mkdir -p "$AARS"
  for f in "$TARGET"/aar-files/*.aar; do
    d="$AARS/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    if [ -d "$d/res" ]; then
      rm -rf "$d"/res/*-v31
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$CLASSES" -x 'META-INF/*'
    done
  done
  touch "$AARS/.stamp"
fi

# 2. R with aapt, when a resource, the manifest or an AAR changed
RES=()
for d in "$AARS"/*/; do [ -d "$d/res" ] && RES+=(-S "$d/res"); done
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
if [ ! -f "$TARGET/R.txt" ] || [ -n "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" "$AARS/.stamp" -newer "$TARGET/R.txt" 2>/dev/null | head -1)" ]; then
  rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
  aapt package -f -m -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" --auto-add-overlay --no-version-vectors --output-text-symbols "$TARGET" \
    -F "$TARGET/resources.ap_" -J "$TARGET/generated-sources/r"
  python3 "$BASE/build/library_r.py" "$TARGET/R.txt" "$AARS" "$BASE/src/main/res/values/p4plib_attrs.xml" "$TARGET/generated-sources/r"
fi

# 2b. the PDF test program's resource apk: its own manifest, the same resources (and so the same ids)
if [ ! -f "$TARGET/pdftest/resources.ap_" ] || [ -n "$(find "$BASE/src/pdftest" "$TARGET/R.txt" -newer "$TARGET/pdftest/resources.ap_" | head -1)" ]; then
  mkdir -p "$TARGET/pdftest"
  aapt package -f -M "$BASE/src/pdftest/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" --auto-add-overlay --no-version-vectors -F "$TARGET/pdftest/resources.ap_"
fi

# 3. the native PDF engine stand-in
if ls "$BASE"/stubs/pdf/*.c >/dev/null 2>&1; then
  mkdir -p "$TARGET/native"
  if [ ! -f "$TARGET/native/libpdf.so" ] || [ -n "$(find "$BASE/stubs/pdf" -newer "$TARGET/native/libpdf.so")" ]; then
    gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" -o "$TARGET/native/libpdf.so" "$BASE"/stubs/pdf/*.c
  fi
fi
