#!/usr/bin/env bash
# Runs a command with the stand-ins of stubs/ started, and stops them when it ends:
#   the speech service (127.0.0.1, the port of config.json), the translate endpoint (127.0.0.1:443,
#   HTTPS with a certificate made here, which stubs/run/truststore.p12 trusts: pass java
#   -Djavax.net.ssl.trustStore=stubs/run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit),
#   and the microphone feeder; Java Sound is pointed at the microphone and speaker stand-in.
# The microphone hears $MIC_AUDIO (16 kHz 16-bit mono raw PCM; none: silence), the speaker's audio
# lands in $SPEAKER_FILE.  Usage: bash stubs/with-stand-ins.sh COMMAND [ARGS...]
cd "$(dirname "$0")/.." || exit 1
RUN=$PWD/stubs/run
mkdir -p "$RUN"
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf
export MIC_FIFO=$RUN/mic.fifo SPEAKER_FILE=${SPEAKER_FILE:-$RUN/speaker.raw} MIC_AUDIO=${MIC_AUDIO:-$RUN/mic.raw}
PIDS=()
trap 'kill "${PIDS[@]}" 2>/dev/null; wait 2>/dev/null' EXIT
python3 stubs/speech_service.py > "$RUN/speech_service.log" 2>&1 & PIDS+=($!)
rm -f "$RUN/truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=translate.google.cn \
    -addext subjectAltName=DNS:translate.google.cn -keyout "$RUN/translate.key" -out "$RUN/translate.pem" 2>/dev/null
keytool -importcert -noprompt -alias translate -file "$RUN/translate.pem" -keystore "$RUN/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
python3 stubs/translate_service.py 443 "$RUN/translate.pem" "$RUN/translate.key" > "$RUN/translate_service.log" 2>&1 & PIDS+=($!)
python3 stubs/mic_feeder.py "$MIC_FIFO" "$MIC_AUDIO" > "$RUN/mic_feeder.log" 2>&1 & PIDS+=($!)
for _ in $(seq 50); do
    grep -q 127.0.0.1 "$RUN/speech_service.log" && grep -q 127.0.0.1 "$RUN/translate_service.log" && [ -p "$MIC_FIFO" ] && break
    sleep 0.2
done
"$@"
