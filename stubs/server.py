#!/usr/bin/env python3
"""Stand-in for the app's backend (heaven-api), Python standard library only: call statuses kept per user, and
the WebSocket myWS that pushes {"onLineNumber": n}, the sockets open now, to every socket when one opens or closes.
Usage: python3 stubs/server.py [port]   (8080, the port of TwjfApi.serviceUrl, by default)
"""
import base64
import hashlib
import json
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API = '/heaven-api/api/'
WS_GUID = '258EAFA5-E914-47DA-95CA-C5AB0DC85B11'
statuses = {}
sockets = set()
lock = threading.Lock()


def text_frame(text):
    data = text.encode()
    head = struct.pack('!BB', 0x81, len(data)) if len(data) < 126 else struct.pack('!BBH', 0x81, 126, len(data))
    return head + data


def push_count():
    with lock:
        frame = text_frame(json.dumps({'onLineNumber': len(sockets)}))
        for sock in list(sockets):
            try:
                sock.sendall(frame)
            except OSError:
                sockets.discard(sock)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def route(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        return url.path, query

    def reply(self, text):
        body = text.encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path, query = self.route()
        if path == API + 'getIMStatus' and 'userId' in query:
            with lock:
                status = statuses.get(query['userId'], '0')
            self.reply(status)
        elif path == API + 'myWS' and self.headers.get('Upgrade', '').lower() == 'websocket':
            self.websocket()
        else:
            self.send_error(404)

    def do_POST(self):
        self.rfile.read(int(self.headers.get('Content-Length', 0)))
        path, query = self.route()
        if 'userId' not in query:
            return self.send_error(400)
        with lock:
            if path == API + 'saveIMStatus' and 'status' in query:
                statuses[query['userId']] = query['status']
            elif path == API + 'delIMStatus':
                statuses.pop(query['userId'], None)
            else:
                return self.send_error(404)
        self.reply('ok')

    def websocket(self):
        digest = hashlib.sha1((self.headers['Sec-WebSocket-Key'] + WS_GUID).encode()).digest()
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', base64.b64encode(digest).decode())
        self.end_headers()
        sock = self.connection
        with lock:
            sockets.add(sock)
        push_count()
        try:
            while True:  # read the client's frames until it closes
                head = self.rfile.read(2)
                if len(head) < 2:
                    break
                size = head[1] & 0x7F
                if size == 126:
                    size = struct.unpack('!H', self.rfile.read(2))[0]
                elif size == 127:
                    size = struct.unpack('!Q', self.rfile.read(8))[0]
                self.rfile.read((4 if head[1] & 0x80 else 0) + size)
                if head[0] & 0x0F == 0x8:
                    with lock:
                        sock.sendall(b'\x88\x00')
                    break
        except OSError:
            pass
        with lock:
            sockets.discard(sock)
        push_count()
        self.close_connection = True


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print('backend stand-in on http://localhost:%d/' % port, flush=True)
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
