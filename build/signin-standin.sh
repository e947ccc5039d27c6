#!/usr/bin/env bash
# Makes what the tests need to reach the sign-in stand-in (stubs/signin): a hosts file that points the host
# names of the code (the https URLs with the NP name for "*", and the sign-in server setting) at 127.0.0.1,
# and a key store with the stand-in's own certificate for those names plus a trust store with that certificate.
# Called by the pom in generate-test-resources: signin-standin.sh <build directory>
set -euo pipefail
out="$1"
base=$(cd "$(dirname "$0")/.." && pwd)
values="$base/src/main/res/values/strings_signin.xml"
setting() { sed -n "s/.*name=\"$1\"[^>]*>\([^<]*\)<.*/\1/p" "$values"; }
np=$(setting companionutil_np_name)
hosts=$( { grep -rhoE 'https://[^/"]*\*[^/"]*' "$base/src/main/java" | sed -e 's|https://||' -e "s/\*/$np/"
           setting companionutil_signin_server | sed -e 's|https://||' -e 's|[:/].*||'; } | sort -u)
mkdir -p "$out"
# the stores are made again only when the names change
echo "127.0.0.1 $(echo $hosts)" > "$out/signin-hosts.new"
if cmp -s "$out/signin-hosts.new" "$out/signin-hosts" && [ -f "$out/signin-trust.p12" ]; then
  rm "$out/signin-hosts.new"; exit 0
fi
mv "$out/signin-hosts.new" "$out/signin-hosts"
rm -f "$out/signin-standin.p12" "$out/signin-trust.p12" "$out/signin-standin.crt"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=signin-standin \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$out/signin-standin.p12" -storepass standin -keypass standin 2>/dev/null
keytool -exportcert -alias standin -keystore "$out/signin-standin.p12" -storepass standin -file "$out/signin-standin.crt" 2>/dev/null
keytool -importcert -noprompt -alias standin -file "$out/signin-standin.crt" -storetype PKCS12 \
  -keystore "$out/signin-trust.p12" -storepass standin 2>/dev/null
