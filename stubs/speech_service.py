#!/usr/bin/env python3
"""Stand-in for the cloud speech service (HTTP interface), for runs and tests on this machine.

It reads the chunked multipart request that HttpInterfaceClient writes and answers in the form
HttpInterfaceParser reads. The work is real: speech is recognized by Debian's pocketsphinx,
spoken by espeak-ng (made 16 kHz 16-bit mono PCM by sox), and interpretations are computed from
the words. What it keeps per user id (uId) is cleared by NVC_RESET_USER_PROFILE_CMD.

Usage: python3 stubs/speech_service.py [PORT]   (listens on 127.0.0.1; PORT defaults to the
"port" of config.json)
"""
import json
import os
import re
import socketserver
import subprocess
import sys
import tempfile
import threading
import time
import uuid
import wave

PAUSE = 0.15  # between writes: the client's parser assumes each read starts a line of its own
HISTORY = {}  # uId -> what was heard, read or said for that user
HISTORY_LOCK = threading.Lock()

INTENTS = [  # (intent, words that point to it)
    ('GREETING', {'hello', 'hi', 'hey', 'morning'}),
    ('WEATHER', {'weather', 'rain', 'sunny', 'temperature', 'forecast'}),
    ('LIGHTS', {'light', 'lights', 'lamp'}),
    ('PLAY_MUSIC', {'play', 'music', 'song'}),
    ('TIME', {'time', 'clock'}),
]
ON_OFF = {'on': 'ON', 'off': 'OFF', 'open': 'ON', 'close': 'OFF'}
ESPEAK_VOICES = {'eng-USA': 'en-us', 'eng-GBR': 'en-gb', 'spa-ESP': 'es', 'fra-FRA': 'fr',
                 'deu-DEU': 'de', 'ita-ITA': 'it', 'por-PRT': 'pt', 'rus-RUS': 'ru',
                 'cmn-CHN': 'cmn', 'cmn-TWN': 'cmn', 'yue-CHN': 'yue', 'jpn-JPN': 'ja',
                 'nld-NLD': 'nl', 'pol-POL': 'pl', 'tur-TUR': 'tr', 'swe-SWE': 'sv'}

IMA_STEPS = [7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
             60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
             337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
             1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
             5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
             20350, 22385, 24623, 27086, 29794, 32767]
IMA_INDEX = [-1, -1, -1, -1, 2, 4, 6, 8]


def ima_adpcm_to_pcm(data):
    """IMA ADPCM, two samples a byte, high nibble first, to 16-bit little-endian PCM."""
    out = bytearray()
    predictor, index = 0, 0
    for byte in data:
        for code in (byte >> 4, byte & 0x0F):
            step = IMA_STEPS[index]
            diff = step >> 3
            if code & 4:
                diff += step
            if code & 2:
                diff += step >> 1
            if code & 1:
                diff += step >> 2
            predictor = predictor - diff if code & 8 else predictor + diff
            predictor = max(-32768, min(32767, predictor))
            index = max(0, min(88, index + IMA_INDEX[code & 7]))
            out += predictor.to_bytes(2, 'little', signed=True)
    return bytes(out)


def recognize(pcm):
    """Words heard in 16 kHz 16-bit mono PCM, by pocketsphinx."""
    if len(pcm) < 3200:
        return ''
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, 'audio.wav')
        with wave.open(path, 'wb') as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(16000)
            w.writeframes(pcm[:len(pcm) // 2 * 2] + bytes(16000))  # trailing half second of silence
        run = subprocess.run(['pocketsphinx_continuous', '-infile', path],
                             capture_output=True, text=True)
        return ' '.join(run.stdout.split())


def synthesize(text, language, voice, ssml):
    """text spoken by espeak-ng as 16 kHz 16-bit mono PCM."""
    with tempfile.TemporaryDirectory() as tmp:
        wav, raw = os.path.join(tmp, 'tts.wav'), os.path.join(tmp, 'tts.raw')
        voice = voice or ESPEAK_VOICES.get(language, (language or 'en')[:2].lower())
        args = ['espeak-ng', '-v', voice, '-w', wav] + (['-m'] if ssml else []) + ['--', text]
        if subprocess.run(args, capture_output=True).returncode != 0:
            subprocess.run(['espeak-ng', '-v', 'en-us', '-w', wav] + args[5:], check=True)
        subprocess.run(['sox', wav, '-r', '16000', '-b', '16', '-c', '1', '-e', 'signed-integer',
                        '-t', 'raw', raw], check=True)
        with open(raw, 'rb') as f:
            return f.read()


def interpret(text, context_tag):
    """An interpretation computed from the words: an intent, and on/off where it is said."""
    words = re.findall(r"[a-z']+", text.lower())
    intent, confidence = 'NO_MATCH', 0.0
    for name, keys in INTENTS:
        hits = len(keys.intersection(words))
        if hits and hits / len(words) > confidence:
            intent, confidence = name, round(hits / len(words), 2)
    concepts = {}
    for word in words:
        if word in ON_OFF:
            concepts['STATE'] = [{'literal': word, 'value': ON_OFF[word]}]
    return [{'literal': text, 'context_tag': context_tag,
             'action': {'intent': {'value': intent, 'confidence': confidence}},
             'concepts': concepts}]


def remember(uid, entry):
    with HISTORY_LOCK:
        HISTORY.setdefault(uid, []).append(entry)


class Request:
    """The parts of one request, by name."""

    def __init__(self):
        self.data = {}      # RequestData
        self.info = {}      # DictParameter REQUEST_INFO
        self.tts = {}       # TtsParameter TEXT_TO_READ
        self.audio = bytearray()

    def add(self, part):
        head, _, body = part.partition(b'\r\n\r\n')
        if body.endswith(b'\r\n'):
            body = body[:-2]
        disposition = re.search(rb'name="([^"]+)"', head)
        name = disposition.group(1).decode() if disposition else ''
        if name == 'RequestData':
            self.data = json.loads(body)
        elif name == 'DictParameter':
            self.info = json.loads(body)
        elif name == 'TtsParameter':
            self.tts = json.loads(body)
        elif name == 'ConcludingAudioParameter':
            self.audio += body


class Handler(socketserver.StreamRequestHandler):

    def handle(self):
        self.request.settimeout(100)  # the client asks for Keep-Alive: timeout=100
        try:
            while self.serve_one():
                pass
        except OSError:
            pass

    def serve_one(self):
        line = self.rfile.readline()
        if not line:
            return False
        headers = {}
        while True:
            header = self.rfile.readline()
            if header in (b'\r\n', b'\n', b''):
                break
            key, _, value = header.decode('latin-1').partition(':')
            headers[key.strip().lower()] = value.strip()
        boundary = headers.get('content-type', '').partition('boundary=')[2].encode()
        body = bytearray()
        while True:  # the chunked body
            size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
            chunk = self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                break
            body += chunk
        request = Request()
        for part in bytes(body).split(b'--' + boundary):
            part = part.lstrip(b'\r\n')
            if part and not part.startswith(b'--'):
                request.add(part)
        self.respond(request)
        return True

    def respond(self, request):
        session = str(uuid.uuid4())
        self.boundary = 'stand-in-boundary-' + uuid.uuid4().hex
        self.write(('HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n'
                    'Content-Type: multipart/mixed; boundary=%s\r\n\r\n' % self.boundary).encode())
        data = request.data
        command = data.get('cmdName')
        uid = data.get('uId', '')
        results, audio = self.serve(command, request, uid)
        for name, result in results:
            result['NMAS_PRFX_SESSION_ID'] = session
            self.part(name, 'application/json; charset=utf-8', '8bit', json.dumps(result).encode())
        if audio:
            self.part('Audio', 'audio/x-wav;codec=pcm;bit=16;rate=16000', 'binary', audio)
        self.chunk(('--%s--\r\n' % self.boundary).encode())
        self.write(b'0\r\n\r\n')

    def serve(self, command, request, uid):
        language = request.data.get('language', 'eng-USA')
        context_tag = request.data.get('cmdDict', {}).get('context_tag')
        if command in ('NMDP_ASR_CMD', 'NDSP_ASR_APP_CMD') and request.audio:
            pcm = bytes(request.audio)
            if request.data.get('inCodec') == 'IMA_ADPCM_16K':
                pcm = ima_adpcm_to_pcm(pcm)
            elif request.data.get('inCodec') != 'PCM_16_16K':
                return [self.error('Unsupported codec %s' % request.data.get('inCodec'))], None
            results = []
            if 'intermediate_response_mode' in request.info:
                partial = recognize(pcm[:len(pcm) // 4 * 2])
                if partial:
                    results.append(('QueryResult', self.recognition(0, 'partialRecognition', [partial])))
            text = recognize(pcm)
            if not text:
                results.append(('QueryResult', {'final_response': 1, 'result_format': 'empty_final_response',
                                                'cadence_regulatable_result': 'completeRecognition',
                                                'transcriptions': []}))
                return results, None
            remember(uid, {'heard': text})
            if command == 'NMDP_ASR_CMD':
                results.append(('QueryResult', self.recognition(1, 'completeRecognition', [text])))
                return results, None
            results.append(('QueryResult', self.recognition(0, 'completeRecognition', [text])))
            results.append(('QueryResult', self.interpretation(text, context_tag)))
            return results, None
        if command == 'NDSP_APP_CMD':
            text = request.info.get('appserver_data', {}).get('message', '')
            remember(uid, {'interpreted': text})
            return [('QueryResult', self.interpretation(text, context_tag))], None
        if command == 'NVC_TTS_CMD' and request.tts.get('tts_input'):
            ssml = request.tts.get('tts_type') == 'ssml'
            audio = synthesize(request.tts['tts_input'], language, request.data.get('cmdDict', {}).get('tts_voice'), ssml)
            remember(uid, {'spoken': request.tts['tts_input']})
            return [('QueryResult', {'TTSStatus': 'Success', 'final_response': 1, 'audio_bytes': len(audio)})], audio
        if command == 'NVC_RESET_USER_PROFILE_CMD':
            with HISTORY_LOCK:
                cleared = HISTORY.pop(uid, [])
            return [('QueryResult', {'final_response': 1, 'result_format': 'user_profile_reset',
                                     'cadence_regulatable_result': 'completeRecognition',
                                     'uId': uid, 'cleared': cleared})], None
        return [self.error('Cannot serve %s' % (command or 'a request without a command'))], None

    @staticmethod
    def recognition(final, cadence, transcriptions):
        return {'final_response': final, 'result_format': 'rec_text_results',
                'cadence_regulatable_result': cadence, 'transcriptions': transcriptions}

    @staticmethod
    def interpretation(text, context_tag):
        return {'final_response': 1, 'result_format': 'nlu_interpretation_results',
                'cadence_regulatable_result': 'completeRecognition',
                'nlu_interpretation_results': {'status': 'success', 'payload': {
                    'interpretations': interpret(text, context_tag)}}}

    @staticmethod
    def error(description):
        return ('QueryError', {'Error': '400', 'Description': description, 'reason': description})

    def part(self, name, content_type, encoding, content):
        head = ('--%s\r\nContent-Disposition: form-data; name="%s"\r\nContent-Type: %s\r\n'
                'Content-Transfer-Encoding: %s\r\n\r\n' % (self.boundary, name, content_type, encoding)).encode()
        if encoding == 'binary':  # headers, audio and the chunk's end each in a write of its own
            self.write(b'%x\r\n' % (len(head) + len(content)) + head)
            self.write(content)
            self.write(b'\r\n')
        else:
            self.chunk(head + content + b'\r\n')

    def chunk(self, data):
        self.write(b'%x\r\n' % len(data) + data + b'\r\n')

    def write(self, data):
        self.wfile.write(data)
        self.wfile.flush()
        time.sleep(PAUSE)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    if len(sys.argv) > 1:
        port = int(sys.argv[1])
    else:
        with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'config.json')) as f:
            port = int(json.load(f)['port'])
    with Server(('127.0.0.1', port), Handler) as server:
        print('speech service stand-in on 127.0.0.1:%d' % port, flush=True)
        server.serve_forever()


if __name__ == '__main__':
    main()
