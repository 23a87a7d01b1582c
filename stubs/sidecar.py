#!/usr/bin/env python3
"""Stand-in for the services Arvix talks to, which can't be had here: the sidecar (catalog, detail,
play sources, search, HLS proxy, media and images), the translation endpoint and the speed-test
host. It serves the data in stubs/catalog.json and the files in stubs/media and stubs/img, and
translates English into Spanish word by word from stubs/words.json.

Run: python3 stubs/sidecar.py  (listens on 127.0.0.1:$ARVIX_SIDECAR_PORT, default 7823)
"""
import json
import os
import re
import unicodedata
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(os.environ.get("ARVIX_SIDECAR_PORT", "7823"))
BASE = f"http://127.0.0.1:{PORT}"

with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)
with open(os.path.join(HERE, "words.json"), encoding="utf-8") as f:
    WORDS = json.load(f)

MOVIES = {m["id"]: m for m in CATALOG["movies"]}
SERIES = {s["id"]: s for s in CATALOG["series"]}
TITLES = {**MOVIES, **SERIES}
CHANNELS = {c["id"]: c for c in CATALOG["channels"]}


def fold(text):
    """Lower case without accents, for search."""
    return "".join(ch for ch in unicodedata.normalize("NFD", text.lower()) if unicodedata.category(ch) != "Mn")


def item(t):
    """A title in the short keys the app parses."""
    o = {"id": t["id"], "t": t["t"], "k": "movie" if t["id"] in MOVIES else "series", "y": t["y"],
         "p": f"{BASE}/img/{t['id']}-p.png", "b": f"{BASE}/img/{t['id']}-b.png", "d": t["d"],
         "g": t["g"], "s": t["s"], "r": t["r"]}
    if t["id"] in MOVIES:
        o["du"] = t["du"]
    else:
        o["sn"] = len({e["s"] for e in t["episodes"] if e["s"] > 0})
    return o


def channel(c):
    return {"id": c["id"], "n": c["n"], "num": c["num"], "c": c["c"], "l": f"{BASE}/img/{c['id']}.png"}


def episode_id(sid, e):
    return f"{sid}-s{e['s']}e{e['n']}"


def by_score(ts):
    return [t["id"] for t in sorted(ts, key=lambda t: -t["s"])]


def genre_rows(ts, prefix):
    genres = []
    for t in ts:
        genres += [g for g in t["g"] if g not in genres]
    return [{"key": f"{prefix}-{fold(g)}", "title": g, "type": "poster",
             "ids": [t["id"] for t in ts if g in t["g"]]} for g in genres]


def home():
    movies, series = list(MOVIES.values()), list(SERIES.values())
    rows = {
        "home": [{"key": "live", "title": "TV en vivo", "type": "live", "ids": list(CHANNELS)},
                 {"key": "continue", "title": "Seguir viendo", "type": "continue", "ids": []},
                 {"key": "popular", "title": "Populares", "type": "poster", "ids": by_score(movies + series)},
                 {"key": "movies", "title": "Películas", "type": "poster", "ids": list(MOVIES)},
                 {"key": "series", "title": "Series", "type": "poster", "ids": list(SERIES)}],
        "movies": genre_rows(movies, "movies"),
        "series": genre_rows(series, "series"),
    }
    hero = {"home": by_score(movies + series)[:3], "movies": by_score(movies)[:3], "series": by_score(series)[:3]}
    return {"ready": True, "items": [item(t) for t in TITLES.values()], "rows": rows, "hero": hero,
            "popular": by_score(movies + series), "channels": [channel(c) for c in CHANNELS.values()]}


def detail(q):
    t = TITLES.get(q.get("id", ""))
    if t is None:
        return {"error": "not found"}
    same_kind = MOVIES if t["id"] in MOVIES else SERIES
    similar = [o for o in TITLES.values() if o is not t and set(o["g"]) & set(t["g"])]
    recommended = [o for o in same_kind.values() if o is not t and o not in similar]
    out = {"item": item(t), "similar": [item(o) for o in similar], "recommended": [item(o) for o in recommended],
           "cast": t["cast"]}
    if t["id"] in SERIES:
        out["episodes"] = [{"id": episode_id(t["id"], e), "s": e["s"], "n": e["n"], "t": e["t"], "d": e["d"],
                            "m": e["m"], "th": f"{BASE}/img/{t['id']}-b.png"} for e in t["episodes"]]
        out["seasons"] = sorted({e["s"] for e in t["episodes"]})
    return out


def sources(broken):
    hls = f"{BASE}/media/clip.m3u8"
    servers = [{"url": hls, "label": "HD", "lang": "es"},
               {"url": f"{BASE}/media/clip.mp4", "label": "MP4", "lang": "es"},
               {"url": f"{BASE}/api/hls-proxy?url=" + urllib.parse.quote(hls, safe=""), "label": "Proxy", "lang": "en"}]
    if broken:
        servers.insert(0, {"url": f"{BASE}/media/gone.m3u8", "label": "Caído", "lang": "es"})
    return servers


def play(q):
    id_ = q.get("id", "")
    if id_ in CHANNELS:
        return {"title": CHANNELS[id_]["n"], "servers": sources(False)[:1]}
    t = TITLES.get(id_)
    if t is None:
        return {"error": "not found"}
    title = t["t"]
    if id_ in SERIES and "season" in q:
        season, number = int(q["season"]), int(q.get("episode", "0"))
        if not any(e["s"] == season and e["n"] == number for e in t["episodes"]):
            return {"error": "no episode"}
        title = f"{t['t']} · T{season}:E{number}"
    return {"title": title, "servers": sources(t.get("broken", False))}


def search(q):
    needle = fold(q.get("q", "").strip())
    items = [item(t) for t in TITLES.values()
             if needle and (needle in fold(t["t"]) or any(needle in fold(g) for g in t["g"]))]
    chans = [channel(c) for c in CHANNELS.values() if needle and needle in fold(c["n"])]
    return {"q": q.get("q", ""), "items": items, "channels": chans}


def translate_line(line):
    if re.fullmatch(r"\s*@@\s*\d+\s*@@\s*", line):
        return line

    def word(m):
        w = m.group(0)
        es = WORDS.get(w.lower())
        if es is None:
            return w
        return es[0].upper() + es[1:] if w[0].isupper() else es
    return re.sub(r"[A-Za-z]+", word, line)


def translate(text):
    """Google-style answer: element 0 holds [translated, original] segments, one a line."""
    lines = text.split("\n")
    segs = [[translate_line(l) + ("\n" if i < len(lines) - 1 else ""), l] for i, l in enumerate(lines)]
    return [segs, None, "en"]


def proxied_playlist(text, base):
    """The HLS playlist [text] with each entry (segments, keys, maps, variant lists) resolved against
    [base] and sent through this proxy, so that a player asks the proxy for every part."""
    def through(uri):
        return f"{BASE}/api/hls-proxy?url=" + urllib.parse.quote(urllib.parse.urljoin(base, uri), safe="")
    lines = []
    for line in text.splitlines():
        if line.startswith("#"):
            line = re.sub(r'URI="([^"]*)"', lambda m: f'URI="{through(m.group(1))}"', line)
        elif line.strip():
            line = through(line.strip())
        lines.append(line)
    return "\n".join(lines) + "\n"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("ARVIX_DEBUG"):
            super().log_message(fmt, *args)

    def send(self, status, body, ctype="application/json", extra=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def file(self, folder, name):
        path = os.path.join(HERE, folder, os.path.basename(name))
        if not os.path.isfile(path):
            return self.send(404, b"not found", "text/plain")
        with open(path, "rb") as f:
            data = f.read()
        ctype = {".png": "image/png", ".mp4": "video/mp4", ".ts": "video/mp2t",
                 ".m3u8": "application/vnd.apple.mpegurl"}.get(os.path.splitext(path)[1], "application/octet-stream")
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start, end = int(m.group(1)), int(m.group(2) or len(data) - 1)
            else:
                start, end = max(0, len(data) - int(m.group(2))), len(data) - 1
            end = min(end, len(data) - 1)
            if start > end:
                return self.send(416, b"", ctype, {"Content-Range": f"bytes */{len(data)}"})
            return self.send(206, data[start:end + 1], ctype,
                             {"Content-Range": f"bytes {start}-{end}/{len(data)}", "Accept-Ranges": "bytes"})
        self.send(200, data, ctype, {"Accept-Ranges": "bytes"})

    def proxy(self, q):
        url = q.get("url", "")
        parts = urllib.parse.urlparse(url)
        if parts.scheme != "http" or parts.hostname not in ("127.0.0.1", "localhost"):
            return self.send(403, b"http on this machine only", "text/plain")
        try:
            with urllib.request.urlopen(url, timeout=10) as r:
                body = r.read()
                if body.lstrip(b"\xef\xbb\xbf \r\n").startswith(b"#EXTM3U"):
                    body = proxied_playlist(body.decode("utf-8"), r.geturl()).encode("utf-8")
                self.send(200, body, r.headers.get("Content-Type", "application/octet-stream"))
        except Exception as e:
            self.send(502, str(e).encode(), "text/plain")

    def down(self, q):
        n = int(q.get("bytes", "0") or 0)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(n))
        self.end_headers()
        chunk = bytes(65536)
        while n > 0:
            self.wfile.write(chunk[:min(n, len(chunk))])
            n -= len(chunk)

    def do_GET(self):
        u = urllib.parse.urlparse(self.path)
        q = dict(urllib.parse.parse_qsl(u.query))
        routes = {"/api/roareoz-home": lambda: self.json(home()),
                  "/api/roareoz-detail": lambda: self.json(detail(q)),
                  "/api/roareoz-play": lambda: self.json(play(q)),
                  "/api/roareoz-search": lambda: self.json(search(q)),
                  "/api/hls-proxy": lambda: self.proxy(q),
                  "/__down": lambda: self.down(q),
                  "/": lambda: self.json({"ok": True})}
        if u.path in routes:
            return routes[u.path]()
        if u.path.startswith("/media/"):
            return self.file("media", u.path[len("/media/"):])
        if u.path.startswith("/img/"):
            return self.file("img", u.path[len("/img/"):])
        self.send(404, b"not found", "text/plain")

    do_HEAD = do_GET

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0)).decode("utf-8")
        if urllib.parse.urlparse(self.path).path != "/translate_a/single":
            return self.send(404, b"not found", "text/plain")
        q = urllib.parse.parse_qs(body).get("q", [""])[0]
        self.json(translate(q))


if __name__ == "__main__":
    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
