/*
 * Stand-in for the app's server, which can't be had here. It serves the REST API the app calls
 * (port 80, or PORT) and a Faye broker for push messages (port 9292, or FAYE_PORT, at /faye).
 * Every answer is computed from the request and the files in data/, media/, hotfix/ and plugin/,
 * read anew on each request, so editing a data file changes the next answers. Each request is
 * printed with its parameters. Registered devices and their tokens live in memory.
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const faye = require('faye');

const PORT = Number(process.env.PORT || 80);
const FAYE_PORT = Number(process.env.FAYE_PORT || 9292);
const SECRET = process.env.LOOKR_SECRET || 'lookr-dev-secret';
const DATA = path.join(__dirname, 'data');
const MEDIA = path.join(__dirname, 'media');
// The served file folders by URL prefix, with their content types.
const FILES = {
  media: [MEDIA, 'audio/mpeg'],
  hotfix: [path.join(__dirname, 'hotfix'), 'application/vnd.android.package-archive'],
  plugin: [path.join(__dirname, 'plugin'), 'application/zip'],
};

const tokens = new Map(); // access token -> uid
const owners = new Map(); // uid -> account e-mail

function readJson(file) {
  return JSON.parse(fs.readFileSync(path.join(DATA, file), 'utf8'));
}

function sha1(text) {
  return crypto.createHash('sha1').update(text, 'utf8').digest('hex');
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function account(email) {
  return readJson('accounts.json').find((a) => a.email === email);
}

// A resource of a content file ({id, name, file}) as the app reads it.
function resource(r, base) {
  return {
    id: r.id,
    name: r.name,
    original: base + '/media/' + encodeURIComponent(r.file),
    content_type: 'audio/mp3',
    file_size: fs.statSync(path.join(MEDIA, r.file)).size,
  };
}

// The device object for uid: its owner's content, or only the uid when no account owns it.
function device(uid, base) {
  const owner = owners.has(uid) ? account(owners.get(uid)) : null;
  if (!owner || !owner.content) {
    return { uid: uid, name: '' };
  }
  const content = readJson(path.join('content', owner.content + '.json'));
  const withUrls = (list) => (list || []).map((r) => resource(r, base));
  const out = Object.assign({ uid: uid }, content);
  if (content.resources) out.resources = withUrls(content.resources);
  if (content.broadcastings) {
    out.broadcastings = content.broadcastings.map((b) =>
      Object.assign({}, b, b.resources ? { resources: withUrls(b.resources) } : {}));
  }
  return out;
}

function bearer(req) {
  const auth = req.headers.authorization || '';
  return auth.startsWith('Bearer ') ? auth.slice(7) : '';
}

function issueToken(uid) {
  const token = crypto.randomBytes(16).toString('hex');
  tokens.set(token, uid);
  return token;
}

// POST api/v1/device: sign-in with e-mail and password, or registration of the uid.
function postDevice(req, res, p, base) {
  if (!p.uid || !p.timestamp || !p.platform
      || p.signature !== sha1(p.platform + p.timestamp + p.uid + SECRET)) {
    return send(res, 401, { devices: ['Invalid signature'] });
  }
  if (p.email !== undefined || p.password !== undefined) {
    const a = account(p.email);
    if (!a || a.password !== p.password) {
      return send(res, 401, { devices: ['Invalid e-mail or password'] });
    }
    owners.set(p.uid, a.email);
  }
  send(res, 201, { access_token: issueToken(p.uid), device: device(p.uid, base) });
}

// Serves a file of dir, honouring a "Range: bytes=N-" request for resumed downloads.
function serveFile(req, res, dir, name, type) {
  const file = path.join(dir, path.basename(name));
  if (!fs.existsSync(file)) return send(res, 404, { error: 'not found' });
  const size = fs.statSync(file).size;
  const range = /^bytes=(\d+)-$/.exec(req.headers.range || '');
  const start = range ? Math.min(Number(range[1]), size) : 0;
  res.writeHead(range ? 206 : 200, { 'Content-Type': type, 'Content-Length': size - start });
  fs.createReadStream(file, { start: start }).pipe(res);
}

// -1, 0 or 1 as version a ("1.0.2") is older than, the same as or newer than b.
function compareVersions(a, b) {
  const x = String(a).split('.').map(Number);
  const y = String(b).split('.').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    if ((x[i] || 0) !== (y[i] || 0)) return (x[i] || 0) < (y[i] || 0) ? -1 : 1;
  }
  return 0;
}

// GET api/v1/system/hotfix: data/hotfix.json's hotfix when it is newer than app_version.
function hotfix(res, p, base) {
  const h = readJson('hotfix.json');
  if (p.platform !== h.platform || !p.app_version || compareVersions(p.app_version, h.version) >= 0) {
    return send(res, 200, {});
  }
  send(res, 200, { version: h.version, description: h.description, download: base + '/hotfix/' + h.file });
}

function handle(req, res, body) {
  const url = new URL(req.url, 'http://' + req.headers.host);
  const p = Object.assign(Object.fromEntries(url.searchParams),
    Object.fromEntries(new URLSearchParams(body)));
  const override = req.headers['x-http-method-override'] || '';
  const method = override || req.method;
  console.log(new Date().toISOString(), method, url.pathname, JSON.stringify(p),
    bearer(req) ? 'token ' + bearer(req).slice(0, 8) : '');
  const base = 'http://' + req.headers.host;
  const uid = tokens.get(bearer(req));

  const file = /^\/(media|hotfix|plugin)\/(.+)$/.exec(url.pathname);
  if (file) {
    return serveFile(req, res, FILES[file[1]][0], decodeURIComponent(file[2]), FILES[file[1]][1]);
  }
  switch (method + ' ' + url.pathname) {
    case 'GET /api/v1/system/time':
      return send(res, 200, { data: Math.floor(Date.now() / 1000) });
    case 'GET /api/v1/system/hotfix':
      return hotfix(res, p, base);
    case 'POST /api/v1/device':
      return postDevice(req, res, p, base);
    case 'PATCH /api/v1/device':
      if (!uid) return send(res, 401, { devices: ['Unknown token'] });
      console.log('  report from device', uid, JSON.stringify(p));
      return send(res, 200, { uid: uid, received: p });
    case 'GET /api/v1/device':
      if (!uid) return send(res, 401, { devices: ['Unknown token'] });
      return send(res, 200, { device: device(uid, base) });
    case 'GET /api/v1/device/observations':
      if (!uid) return send(res, 401, { devices: ['Unknown token'] });
      return send(res, 200, { version: device(uid, base).version });
    default:
      return send(res, 404, { error: 'not found' });
  }
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    try {
      handle(req, res, body);
    } catch (e) {
      console.error(e);
      send(res, 500, { error: String(e.message) });
    }
  });
}).listen(PORT, () => console.log('REST API on port ' + PORT));

const bayeux = new faye.NodeAdapter({ mount: '/faye', timeout: 45 });
bayeux.on('subscribe', (clientId, channel) => console.log('faye subscribe', channel));
bayeux.on('publish', (clientId, channel, data) => console.log('faye publish', channel, JSON.stringify(data)));
const fayeServer = http.createServer();
bayeux.attach(fayeServer);
fayeServer.listen(FAYE_PORT, () => console.log('Faye broker on port ' + FAYE_PORT + ' at /faye'));
