#!/usr/bin/env bash
# Unpacks each copied AAR into target/aar/<name>/ and rewrites the two resource forms that Debian's
# aapt (version 1) does not read: <id name=".."/> becomes <item type="id" name=".."/>, and a format
# given again on an android: attribute inside a declare-styleable is dropped.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar
for f in aar-files/*.aar; do
  python3 -m zipfile -e "$f" "aar/$(basename "$f" .aar)"
done
find aar -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
