#!/usr/bin/env python3
"""Stand-in for the translation endpoint GoogleTranslate.startTranslate calls
(GET /translate_a/single?client=gtx&sl=..&tl=..&dt=t&q=..), for runs and tests on this machine.
The text is translated by Debian's apertium for the pairs installed (eng-spa and spa-eng), and
answered as the nested JSON array startTranslate reads; a pair it lacks gets status 400.

Usage: python3 stubs/translate_service.py [PORT [CERT KEY]]
Listens on 127.0.0.1, port 443 by default; over TLS when a PEM certificate and key are given.
"""
import http.server
import json
import ssl
import subprocess
import sys
import urllib.parse

APERTIUM = {'en': 'eng', 'es': 'spa'}


class Handler(http.server.BaseHTTPRequestHandler):

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        source = APERTIUM.get(query.get('sl', [''])[0])
        target = APERTIUM.get(query.get('tl', [''])[0])
        text = query.get('q', [''])[0]
        if url.path != '/translate_a/single' or not source or not target or source == target:
            self.send_error(400, 'No translation for this pair')
            return
        run = subprocess.run(['apertium', '-u', '%s-%s' % (source, target)], input=text,
                             capture_output=True, text=True)
        if run.returncode != 0:
            self.send_error(500, run.stderr.strip())
            return
        body = json.dumps([[[run.stdout.strip(), text, None, None]], None, query['sl'][0]]).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler)
    if len(sys.argv) > 3:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(sys.argv[2], sys.argv[3])
        server.socket = context.wrap_socket(server.socket, server_side=True)
    print('translate stand-in on 127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
