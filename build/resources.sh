#!/usr/bin/env bash
# Build step run by maven-antrun in generate-sources: unpacks the AARs that maven-dependency-plugin
# copied to target/aars (classes into target/classes, resources rewritten for Debian's aapt 1),
# compiles the app's and the libraries' resources into target/resources.ap_ with the libraries'
# R classes, checks the committed R.java against aapt's numbers, and writes what the tests and the
# start need: Robolectric's test_config.properties, a hosts file for shop.example, and the stand-in
# shop's TLS key and trust stores and its signed catalog APK.
set -euo pipefail
FRAMEWORK=$1
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res_dirs=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt 1 links against API 29: drop newer qualifiers and rewrite the syntax it does not know.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  macros=$(cat "$dir"/res/values/*.xml 2>/dev/null | perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' || true)
  find "$dir/res" -name '*.xml' -print0 | MACROS="$macros" xargs -0 -r perl -0pi -e '
    BEGIN { %m = map { split /\t/, $_, 2 } grep { length } split /\n/, $ENV{MACROS}; }
    s/"\@macro\/([^"]+)"/"$m{$1}"/g; s/>\@macro\/([^<]+)</>$m{$1}</g;
    s/\s*<macro name="[^"]*">[^<]*<\/macro>//g;
    s/\s+android:lStar="[^"]*"//g;
    s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g;
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;'
  find "$dir/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
  res_dirs+=(-S "$dir/res")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# The committed R.java stays: every resource that the code uses must exist with its number there.
generated="$T/generated-sources/aapt/com/AlreZo/ktmarkeetapk/R.java"
fields() { perl -ne '$t = $1 if /class (\w+) /; my ($n, $v) = /int (\w+) *= *(0x[0-9a-f]+|\d+);/;
  printf "%s.%s %d\n", $t, $n, $v =~ /^0x/ ? hex($v) : $v if defined $n' "$1" | sort; }
fields "$generated" > "$T/r-aapt.txt"
fields src/main/java/com/AlreZo/ktmarkeetapk/R.java > "$T/r-committed.txt"
status=0
for use in $(grep -rohE '\bR\.[a-z]+\.[A-Za-z0-9_]+' src/main/java --include='*.java' | sort -u); do
  key=${use#R.}
  want=$(awk -v k="$key" '$1==k{print $2}' "$T/r-committed.txt")
  got=$(awk -v k="$key" '$1==k{print $2}' "$T/r-aapt.txt")
  if [ -z "$got" ] || [ "$got" != "$want" ]; then
    echo "R mismatch: $use is ${want:-undeclared} in R.java but ${got:-undefined} in the resources" >&2
    status=1
  fi
done
rm "$generated"
[ $status = 0 ] || exit 1

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.AlreZo.ktmarkeetapk\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
printf '127.0.0.1 shop.example\n127.0.0.1 localhost\n' > "$T/hosts"
if [ ! -f "$T/shop-trust.p12" ]; then
  keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=shop.example \
    -ext SAN=dns:shop.example -keystore "$T/shop.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias shop -keystore "$T/shop.p12" -storepass changeit -file "$T/shop.cer"
  keytool -importcert -noprompt -alias shop -file "$T/shop.cer" -keystore "$T/shop-trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
# The stand-in shop's catalog APK, signed (JAR signature) with the same key.
mkdir -p "$T/stub-apks"
aapt package -f -M stubs/shop/catalog/AndroidManifest.xml -I "$FRAMEWORK" -F "$T/stub-apks/so-tay.apk"
jarsigner -keystore "$T/shop.p12" -storepass changeit -sigalg SHA256withRSA -digestalg SHA-256 \
  "$T/stub-apks/so-tay.apk" shop > /dev/null
