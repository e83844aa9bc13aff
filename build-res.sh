#!/usr/bin/env bash
# Android resources and AAR classes for a plain-Maven build; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR of the project (main and test scope) into target/aar/.
#   1. unzips each AAR to target/aar-x/<name>/ and its classes.jar (+ libs/*.jar) into target/classes,
#      so kotlinc, javac and Surefire see the library classes (Maven puts no AAR on a class path);
#   2. patches copies of all res (app's and AARs') for aapt v1, which predates a few aapt2 notations (see
#      patch_res), and fills ${applicationId} in a copy of the manifest;
#   3. links app res + shared-library res + every AAR's res (+ src/main/assets) with aapt v1 into
#      target/resources.ap_ (binary manifest + resources.arsc + assets; Robolectric loads it) and writes
#      target/generated-sources/r/<app package>/R.java;
#   4. gives every library package (and au.com.aldafen.sharedliberaray) an R whose inner classes extend the
#      app's R: aapt v1 gives every package the same ids, and the JVM resolves R$attr.x through the superclass.
# Usage: build-res.sh [build directory, default target] [framework table for aapt -I, default Debian's framework-res.apk (Android 10)]
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
GEN=$T/generated-sources/r
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing (Debian's is in package android-framework-res)" >&2; exit 1; }

manifest_package() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p'; }

# aapt v1 predates a few aapt2 notations; rewrite them in a copy of a res dir
patch_res() {
  # <id name=".."/>, format="" on an android: attr inside a declare-styleable, a fraction as a <dimen> (material >= 1.6)
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  # <macro> (material >= 1.9): inline every @macro/name, drop the definitions
  if grep -rqs '<macro ' "$1"; then
    grep -rhs '<macro ' "$1" > "$1.macros"
    find "$1" -name '*.xml' -exec env MACROS="$1.macros" perl -i -pe '
      BEGIN { open(my $f, "<", $ENV{MACROS}) or die; while (<$f>) { $m{$1} = $2 if /<macro name="([^"]+)">(.*?)<\/macro>/ } }
      s/^\s*<macro name=.*?<\/macro>\s*$//; 1 while s/\@macro\/([\w.]+)/$m{$1}/g;' {} +
  fi
  # "@id/x" where x is declared ("@+id/x") further down the same file: declare it there too
  find "$1" \( -path '*/layout*' -o -path '*/xml*' -o -path '*/menu*' \) -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

rm -rf "$GEN" $T/aar-x $T/res $T/assets && mkdir -p "$GEN" $T/classes $T/res $T/assets
# the app's manifest, with AGP's ${applicationId} placeholder filled and a package= added if it has none (namespace DSL)
MANIFEST_PKG=$(manifest_package src/main/AndroidManifest.xml)
APP_PKG=${MANIFEST_PKG:-${APP_PACKAGE:-au.com.aldafen.estimatemaker}}
sed -e "s/\${applicationId}/$APP_PKG/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
[ -n "$MANIFEST_PKG" ] || sed -i "0,/<manifest /s//<manifest package=\"$APP_PKG\" /" $T/AndroidManifest.xml
# app res first (it holds the shared library's too): the first -S wins on a name clash
cp -r src/main/res $T/res/app && patch_res $T/res/app
res_args=(-S $T/res/app)
pkgs=(au.com.aldafen.sharedliberaray)
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then pkgs+=("$(manifest_package "$d/AndroidManifest.xml")"); fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  [ -d "$d/res" ] || continue
  patch_res "$d/res"
  res_args+=(-S "$d/res")
done
# the AARs' assets (pdfbox-android's fonts and tables) and the app's, in one folder
if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/assets/; fi
assets=(-A $T/assets)

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/AndroidManifest.xml \
  "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  -F $T/resources.ap_
set +x

# (aapt's own --extra-packages would write the same ~5 MB R.java once per package: 100+ MB for javac)
APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$APP_R"
inner=$(sed -n -E 's/^ *public static class ([a-z_]+) \{.*/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ -z "$pkg" ] || [ "$pkg" = "$APP_PKG" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  { echo "package $pkg;"
    echo "/** Generated by build-res.sh: the ids live in $APP_PKG.R. */"
    echo "public final class R {"
    echo "  private R() {}"
    for c in $inner; do echo "  public static final class $c extends $APP_PKG.R.$c {}"; done
    echo "}"; } > "$GEN/${pkg//.//}/R.java"
done
echo "build-res.sh: $(ls $T/aar/*.aar | wc -l) AARs, R for $APP_PKG + $(( $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) )) library packages, $T/resources.ap_ ($(stat -c %s $T/resources.ap_) bytes)"
