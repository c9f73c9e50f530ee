#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR that target/aars-*.txt lists into its own
# folder, puts its classes.jar into target/classes (test AARs into target/test-classes), then
# compiles the app's and the AARs' resources with aapt into R sources and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/aars target/classes target/test-classes target/generated-sources/aapt
n=0; res=(); packages=()
for kind in main test; do
  classes=target/classes; [ "$kind" = test ] && classes=target/test-classes
  IFS=: read -ra aars < "target/aars-$kind.txt" || true
  for aar in "${aars[@]}"; do
    n=$((n + 1)); dir=target/aars/$n
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J target/generated-sources/aapt -F target/resources.ap_
