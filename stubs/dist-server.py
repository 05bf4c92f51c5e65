#!/usr/bin/env python3
# Stand-in for the Tek distribution server and the TeamCity REST API, serving one artifact store
# folder laid out like the rsync repository: <group:name:version>/ holds an artifact's files and
# latest/<group:name:branch> names the newest artifact of a branch. Every answer is computed from
# that folder. Usage: dist-server.py STORE PORT TOKEN (binds 127.0.0.1 only).
import io, json, os, re, sys, urllib.parse, zipfile
from http.server import BaseHTTPRequestHandler, HTTPServer

STORE, PORT, TOKEN = sys.argv[1], int(sys.argv[2]), sys.argv[3]

def artifacts():
    return sorted(d for d in os.listdir(STORE) if d.count(':') == 2)

def latest(tag):
    f = os.path.join(STORE, 'latest', tag)
    return open(f).read().strip() if os.path.isfile(f) else None

def tags(artifact):
    g, n, _ = artifact.split(':')
    branches = os.listdir(os.path.join(STORE, 'latest')) if os.path.isdir(os.path.join(STORE, 'latest')) else []
    return [artifact] + [t for t in branches if t.startswith(g + ':' + n + ':') and latest(t) == artifact]

def zipped(artifact):
    buf, root = io.BytesIO(), os.path.join(STORE, artifact)
    with zipfile.ZipFile(buf, 'w') as z:
        for d, _, files in os.walk(root):
            for f in files:
                z.write(os.path.join(d, f), os.path.relpath(os.path.join(d, f), root))
    return buf.getvalue()

class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=b'', kind='text/plain'):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        path, query = urllib.parse.unquote(url.path), urllib.parse.unquote(url.query)
        base = 'http://127.0.0.1:%d' % PORT
        if path.startswith('/distributions/') or path.startswith('/zips/'):
            if self.headers.get('X-Tek-App-Token') != TOKEN:
                return self.reply(401, b'bad token')
            m = re.match(r'/distributions/latest/([^/]+)/([^/]+)/([^/]+)$', path)
            if m:
                found = latest(':'.join(m.groups()))
                return self.reply(200, found.encode()) if found else self.reply(404)
            key = path.split('/', 2)[2]
            if key not in artifacts():
                return self.reply(404)
            if path.startswith('/zips/'):
                return self.reply(200, zipped(key), 'application/zip')
            info = {'key': key, 'artifact': key, 'link': base + '/zips/' + urllib.parse.quote(key)}
            return self.reply(200, json.dumps(info).encode(), 'application/json')
        builds = artifacts()
        if path == '/guestAuth/app/rest/builds':
            m = re.search(r'tag:\(condition:\(value:\((.*)\)\)\)', query) or re.search(r'tag=([^&]*)', query)
            tag = m.group(1) if m else None
            hits = [i for i, a in enumerate(builds) if tag in tags(a)]
            xml = '<builds count="%d">%s</builds>' % (min(len(hits), 1), ''.join('<build id="%d"/>' % i for i in hits[-1:]))
            return self.reply(200, xml.encode(), 'application/xml')
        m = re.match(r'/guestAuth/app/rest/builds/id:(\d+)/(tags|artifacts/content/(.+))$', path)
        if m and int(m.group(1)) < len(builds):
            a = builds[int(m.group(1))]
            if m.group(2) == 'tags':
                xml = '<tags>%s</tags>' % ''.join('<tag name="%s"/>' % t for t in tags(a))
                return self.reply(200, xml.encode(), 'application/xml')
            if m.group(3) == '%s-%s.zip' % tuple(a.split(':')[1:]):
                return self.reply(200, zipped(a), 'application/zip')
        self.reply(404)

HTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
