// Stand-in for Sentry's ingest server, which cannot be had here: it listens on loopback, takes
// the envelopes that Sentry's Android SDK posts to /api/<project>/envelope/ (gzip or plain),
// answers as the server does so that the SDK counts them as delivered, and prints one line for
// each event it received, read from the request. Start: node stubs/sentry-ingest.js [port]
'use strict';
const http = require('http');
const zlib = require('zlib');

const port = Number(process.argv[2] || process.env.SENTRY_STUB_PORT || 8977);

// An envelope: a header line, then for each item a header line and its payload, which is
// `length` bytes long when the item header says so and runs to the next newline otherwise.
function parse(body) {
  const lineEnd = (from) => {
    const newline = body.indexOf(10, from);
    return newline < 0 ? body.length : newline;
  };
  let end = lineEnd(0);
  const header = JSON.parse(body.subarray(0, end).toString());
  const items = [];
  for (let at = end + 1; at < body.length; at = end + 1) {
    end = lineEnd(at);
    const item = JSON.parse(body.subarray(at, end).toString());
    at = end + 1;
    end = typeof item.length === 'number' ? at + item.length : lineEnd(at);
    items.push({ type: item.type, payload: body.subarray(at, end).toString() });
  }
  return { header, items };
}

function describe(project, event) {
  const message = event.message
    ? (typeof event.message === 'string' ? event.message : event.message.formatted || event.message.message)
    : ((event.exception && event.exception.values) || []).map((e) => `${e.type}: ${e.value}`).join('; ');
  return `event project=${project} level=${event.level} message=${JSON.stringify(message)}`
    + ` tags=${JSON.stringify(event.tags || {})} extra=${JSON.stringify(event.extra || {})}`
    + ` fingerprint=${JSON.stringify(event.fingerprint || [])}`;
}

http.createServer((req, res) => {
  const path = /^\/api\/([^/]+)\/envelope\/?$/.exec(req.url.split('?')[0]);
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    if (req.method !== 'POST' || !path) {
      res.writeHead(404).end();
      return;
    }
    if (!/sentry_key=/.test(req.headers['x-sentry-auth'] || '')) {
      res.writeHead(401).end();
      return;
    }
    let body = Buffer.concat(chunks);
    try {
      if (/gzip/.test(req.headers['content-encoding'] || '')) body = zlib.gunzipSync(body);
      const { header, items } = parse(body);
      for (const item of items) {
        if (item.type === 'event') console.log(describe(path[1], JSON.parse(item.payload)));
        else console.log(`${item.type} project=${path[1]}`);
      }
      res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify({ id: header.event_id || null }));
    } catch (error) {
      console.log(`rejected: ${error.message}`);
      res.writeHead(400).end();
    }
  });
}).listen(port, '127.0.0.1', () => console.log(`sentry ingest stand-in on 127.0.0.1:${port}`));
