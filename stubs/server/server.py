#!/usr/bin/env python3
"""Stand-in for the Garveto chat server (stub, not the real product): what data/Api.kt and the
realtime socket call, plus the rooms of the LiveKit SDK stand-in. Python 3 stdlib + libsodium.

    python3 stubs/server/server.py --port 0 --data DIR [--seed stubs/server/seed.json] [--token-ttl SEC]

One port on 127.0.0.1: HTTP under /api/, public files (/avatars/, /api/stickers/file/,
/api/voice-sounds/), /downloads/ (update manifest + APK from DIR/downloads/), WebSockets /ws
(realtime events) and /rtc (rooms). Prints `listening on http://127.0.0.1:PORT` once started.
State lives in memory and is saved to DIR/state.pickle on SIGTERM (a restart on DIR goes on from it);
blobs, uploads and the crash log go to DIR.
For tests: POST /api/users/me/key-requests/{id}/approve|decline|expire, GET /api/users/me/key-requests?status=,
POST /api/users/me/token/expire (the bearer expires, refresh still takes it),
the captcha answer in `debug_answer`, sticker import by link from stickers/<name>/, --token-ttl to let tokens expire.
"""
import argparse, base64, ctypes, hashlib, html.parser, io, json, math, os, pickle, random, re
import secrets, shutil, signal, threading, time, urllib.parse, urllib.request, uuid, wave
from collections import defaultdict, deque
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))

# ── libsodium (X25519 public key, secretbox for the password backup) ──
_na = ctypes.CDLL("libsodium.so.23")
_na.sodium_init()
_na.crypto_secretbox_easy.argtypes = [ctypes.c_char_p, ctypes.c_char_p, ctypes.c_ulonglong,
                                      ctypes.c_char_p, ctypes.c_char_p]

def scalarmult_base(sk):
    out = ctypes.create_string_buffer(32)
    _na.crypto_scalarmult_base(out, sk)
    return out.raw

def secretbox(msg, nonce, key):
    out = ctypes.create_string_buffer(len(msg) + 16)
    _na.crypto_secretbox_easy(out, msg, len(msg), nonce, key)
    return out.raw

def b64(b):
    return base64.b64encode(b).decode()

# ── helpers ──
class Err(Exception):
    def __init__(self, code, detail):
        self.code, self.detail = code, detail

class Raw:
    def __init__(self, body, ctype="application/octet-stream", code=200, headers=None):
        self.body, self.ctype, self.code, self.headers = body, ctype, code, headers or {}

_last_ts = [datetime.now(timezone.utc)]

def ts():
    """ISO-8601 UTC with Z; strictly increasing across calls."""
    now = datetime.now(timezone.utc)
    if now <= _last_ts[0]:
        now = _last_ts[0] + timedelta(microseconds=1)
    _last_ts[0] = now
    return now.strftime("%Y-%m-%dT%H:%M:%S.%fZ")

def new_id():
    return uuid.uuid4().hex

def pw_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 10000)

def wav_bytes(freq, sec, rate=16000):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
        w.writeframes(b"".join(int(8000 * math.sin(2 * math.pi * freq * i / rate)).to_bytes(2, "little", signed=True)
                               for i in range(int(rate * sec))))
    return buf.getvalue()

def local_url(url):
    """Only pages on this machine are fetched (no outside network)."""
    u = urllib.parse.urlsplit(url or "")
    if u.scheme not in ("http", "https") or u.hostname not in ("127.0.0.1", "localhost"):
        raise Err(422, "Ссылка недоступна")
    return u

def fetch(url, headers=None, limit=50 << 20):
    opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
    req = urllib.request.Request(url, headers=headers or {})
    with opener.open(req, timeout=10) as r:
        return r.status, r.headers, r.read(limit)

# ── state (one coarse lock; handlers that fetch URLs run without it) ──
LOCK = threading.RLock()
CFG = {}
USERS, BY_NAME, TOKENS = {}, {}, {}        # id -> user; username -> id; token -> {uid, exp, dead}
CONVS, MSGS, MEDIA = {}, {}, {}
SEQ = [0]
KEYREQ, CAPTCHAS, RESETS, INVITES, BOTS, DEVICE_TOKENS = {}, {}, {}, {}, {}, {}
STICKER_SETS, MY_SETS = {}, defaultdict(list)   # set id -> set; uid -> [set ids]
SOUNDS, COLLECTIONS, PLAYBACKS = {}, {}, {}
RINGTONES, ACTIVE_RINGTONE = {}, {}
FETCH_JOBS = {}
SOCKS, PENDING, ALL_WS = defaultdict(set), defaultdict(lambda: deque(maxlen=100)), set()
RTC_TOKENS, ROOMS, VIEWERS = {}, defaultdict(dict), defaultdict(set)

def data_path(*parts):
    p = os.path.join(CFG["data"], *parts)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p

def upub(u):
    d = {"id": u["id"], "username": u["username"], "display_name": u["display_name"],
         "is_bot": u["is_bot"], "online": bool(SOCKS.get(u["id"]))}
    for k in ("e2e_public_key", "avatar_url", "email", "public_slug", "last_seen_at", "status_text", "bio",
              "contact_phone", "contact_email", "contact_city", "contact_website"):
        if u.get(k) is not None:
            d[k] = u[k]
    return d

def make_user(username, display_name, password=None, email=None, uid=None, is_bot=False):
    salt = os.urandom(16)
    u = {"id": uid or new_id(), "username": username, "display_name": display_name, "email": email,
         "is_bot": is_bot, "salt": salt, "pw": pw_hash(password, salt) if password else None,
         "public_slug": username, "avatar_v": 0}
    USERS[u["id"]] = u
    BY_NAME[username.lower()] = u["id"]
    return u

def mint_token(uid):
    t = secrets.token_urlsafe(24)
    TOKENS[t] = {"uid": uid, "exp": time.time() + CFG["token_ttl"], "dead": None}
    return t

def token_out(uid):
    return {"access_token": mint_token(uid), "token_type": "bearer", "user": upub(USERS[uid])}

# ── conversations ──
def make_conv(kind, members, title=None, owner=None, cid=None, secret=False):
    c = {"id": cid or new_id(), "kind": kind, "title": title, "owner_user_id": owner, "created_at": ts(),
         "is_secret": secret, "members": {}, "msgs": [], "panel": None, "live": None, "ever": set()}
    for uid in members:
        add_member(c, uid)
    CONVS[c["id"]] = c
    return c

def add_member(c, uid):
    c["members"].setdefault(uid, {"joined_at": ts(), "read_seq": SEQ[0], "read_id": None, "read_at": None,
                                  "hidden": False, "cleared_seq": 0})

def visible(c, uid):
    m = c["members"][uid]
    return [x for x in c["msgs"] if x["seq"] > m["cleared_seq"] and uid not in x["hidden_for"]]

def conv_out(c, uid):
    m = c["members"].get(uid)
    vis = visible(c, uid) if m else []
    d = {"id": c["id"], "kind": c["kind"], "members": [upub(USERS[x]) for x in c["members"]],
         "created_at": c["created_at"],
         "unread_count": sum(1 for x in vis if x["seq"] > m["read_seq"] and x["sender_id"] != uid)}
    peers = [p["read_at"] for k, p in c["members"].items() if k != uid and p["read_at"]]
    for k, v in (("title", c["title"]), ("avatar_url", c.get("avatar_url")), ("owner_user_id", c["owner_user_id"]),
                 ("last_message_at", vis[-1]["created_at"] if vis else None),
                 ("my_last_read_message_id", m and m["read_id"]), ("peer_last_read_at", max(peers) if peers else None)):
        if v is not None:
            d[k] = v
    return d

def msg_out(x):
    d = {"id": x["id"], "conversation_id": x["conversation_id"], "sender": upub(USERS[x["sender_id"]]),
         "message_type": x["message_type"], "meta": x["meta"], "created_at": x["created_at"]}
    for k in ("ciphertext", "nonce"):
        if x[k] is not None:
            d[k] = x[k]
    return d

def conv_for(req, cid, kinds=None):
    c = CONVS.get(cid)
    if not c or req.uid not in c["members"]:
        raise Err(404, "Чат не найден")
    if kinds and c["kind"] not in kinds:
        raise Err(400, "Недоступно для этого чата")
    return c

def emit_conv(c, uids):
    for uid in uids:
        emit([uid], "conversation_updated", {"conversation_id": c["id"], "conversation": conv_out(c, uid)})

def shared_peers(uid):
    return {k for c in CONVS.values() if uid in c["members"] for k in c["members"]} - {uid}

# ── realtime ──
def emit(uids, etype, payload, actor=None, queue=True):
    """Every socket of every addressed user; users with no socket get it queued (not the actor)."""
    frame = json.dumps({"event_type": etype, "payload": payload}, ensure_ascii=False).encode()
    for uid in dict.fromkeys(uids):
        socks = SOCKS.get(uid)
        if socks:
            for ws in list(socks):
                ws.send(1, frame)
        elif queue and uid != actor:
            PENDING[uid].append((time.time(), {"event_type": etype, "payload": payload}))

def presence_changed(uid):
    u = USERS[uid]
    emit(shared_peers(uid), "presence", {"user_id": uid, "username": u["username"], "display_name": u["display_name"],
                                         "online": bool(SOCKS.get(uid)), "last_seen_at": u.get("last_seen_at") or ts()},
         queue=False)

def voice_presence(c):
    ids = [p["uid"] for p in ROOMS.get("conv-" + c["id"], {}).values()]
    return {"conversation_id": c["id"], "count": len(ids), "user_ids": ids,
            "participants": [upub(USERS[i]) for i in ids]}

class WS:
    """Server side of RFC 6455 over the handler's socket."""

    def __init__(self, h):
        self.h, self.lock = h, threading.Lock()

    def send(self, opcode, data):
        n = len(data)
        hdr = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else bytes([126]) + n.to_bytes(2, "big")
                                        if n < 65536 else bytes([127]) + n.to_bytes(8, "big"))
        with self.lock:
            try:
                self.h.wfile.write(hdr + data)
            except OSError:
                pass

    def send_json(self, obj):
        self.send(1, json.dumps(obj, ensure_ascii=False).encode())

    def _read(self, n):
        data = self.h.rfile.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def recv(self):
        """Next text message, or None once closed."""
        buf = b""
        try:
            while True:
                b0, b1 = self._read(2)
                n = b1 & 0x7F
                if n >= 126:
                    n = int.from_bytes(self._read(2 if n == 126 else 8), "big")
                mask = self._read(4) if b1 & 0x80 else None
                data = self._read(n)
                if mask and n:
                    data = (int.from_bytes(data, "big") ^ int.from_bytes((mask * (n // 4 + 1))[:n], "big")).to_bytes(n, "big")
                op = b0 & 0x0F
                if op == 8:
                    self.send(8, data[:2])
                    return None
                if op == 9:
                    self.send(10, data)
                elif op in (0, 1, 2):
                    buf += data
                    if b0 & 0x80:
                        return buf.decode("utf-8", "replace")
        except (EOFError, OSError, ValueError):
            return None

def pinger():
    while True:
        time.sleep(20)
        for ws in list(ALL_WS):
            ws.send(9, b"")

# ── HTTP plumbing ──
ROUTES = []

def route(method, pattern, auth=True, locked=True):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), auth, locked, fn))
        return fn
    return deco

class Req:
    def __init__(self, h, path, query, body):
        self.h, self.path, self.query, self.body, self.headers = h, path, query, body, h.headers
        self.uid = None
        self.origin = "http://" + (h.headers.get("Host") or "127.0.0.1:%d" % CFG["port"])

    def json(self):
        try:
            return json.loads(self.body or b"{}") or {}
        except ValueError:
            raise Err(400, "Некорректный JSON")

    @property
    def user(self):
        return USERS[self.uid]

    def parts(self):
        m = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type", ""))
        if not m:
            raise Err(400, "Ожидалась форма multipart")
        out = {}
        for chunk in self.body.split(b"--" + m.group(1).encode())[1:]:
            if chunk.startswith(b"--"):
                break
            head, _, data = chunk[2:].partition(b"\r\n\r\n")
            hd = head.decode("utf-8", "replace")
            name, fn = re.search(r'name="([^"]*)"', hd), re.search(r'filename="([^"]*)"', hd)
            ct = re.search(r"Content-Type:\s*([^\r\n;]+)", hd, re.I)
            if name:
                out[name.group(1)] = {"data": data[:-2], "filename": fn and fn.group(1),
                                      "type": ct and ct.group(1).strip()}
        return out

    def file(self, name="file"):
        f = self.parts().get(name)
        if not f:
            raise Err(400, "Нет файла")
        return f

def bearer_uid(token):
    t = TOKENS.get(token or "")
    if not t or t["exp"] < time.time() or (t["dead"] and t["dead"] < time.time()):
        return None
    return t["uid"]

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_PUT(self): self.dispatch("PUT")
    def do_PATCH(self): self.dispatch("PATCH")
    def do_DELETE(self): self.dispatch("DELETE")

    def token(self, query):
        a = self.headers.get("Authorization", "")
        return a[7:].strip() if a.lower().startswith("bearer ") else query.get("token") or query.get("access_token")

    def dispatch(self, method):
        u = urllib.parse.urlsplit(self.path)
        path, query = urllib.parse.unquote(u.path), dict(urllib.parse.parse_qsl(u.query))
        if path in ("/ws", "/rtc") and "websocket" in self.headers.get("Upgrade", "").lower():
            return self.websocket(path, query)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        req = Req(self, path, query, body)
        try:
            for m, rx, auth, locked, fn in ROUTES:
                mt = rx.match(path)
                if mt and m == method:
                    break
            else:
                raise Err(404, "Не найдено")
            if auth:
                req.uid = bearer_uid(self.token({}))
                if not req.uid:
                    raise Err(401, "Не авторизован")
            if locked:
                with LOCK:
                    out = fn(req, *mt.groups())
            else:
                out = fn(req, *mt.groups())
        except ValueError:
            out = Raw(json.dumps({"detail": "Некорректный запрос"}, ensure_ascii=False).encode(), "application/json", 400)
        except Err as e:
            out = Raw(json.dumps({"detail": e.detail}, ensure_ascii=False).encode(), "application/json", e.code)
        except Exception as e:  # a bug in a route: say so, keep serving
            import traceback; traceback.print_exc()
            out = Raw(json.dumps({"detail": "Ошибка сервера: %s" % e}, ensure_ascii=False).encode(), "application/json", 500)
        if not isinstance(out, Raw):
            out = Raw(json.dumps({} if out is None else out, ensure_ascii=False).encode(), "application/json")
        self.send_response(out.code)
        self.send_header("Content-Type", out.ctype)
        self.send_header("Content-Length", str(len(out.body)))
        for k, v in out.headers.items():
            self.send_header(k, v)
        self.end_headers()
        if method != "HEAD":
            self.wfile.write(out.body)

    def websocket(self, path, query):
        with LOCK:
            if path == "/ws":
                uid, room = bearer_uid(self.token(query)), None
            else:
                room = RTC_TOKENS.get(query.get("access_token", ""))
                uid = room and room["uid"]
        if not uid:
            self.send_response(401)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = b64(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        self.close_connection = True
        ws = WS(self)
        ALL_WS.add(ws)
        try:
            (self.realtime if room is None else self.rtc)(ws, uid, room)
        finally:
            ALL_WS.discard(ws)

    def realtime(self, ws, uid, _):
        with LOCK:
            first = not SOCKS[uid]
            SOCKS[uid].add(ws)
            if first:
                presence_changed(uid)
        try:
            while (text := ws.recv()) is not None:
                try:
                    f = json.loads(text)
                except ValueError:
                    continue
                etype = f.get("event_type") or f.get("type")
                p = f.get("payload") or f
                with LOCK:
                    if etype == "ping":
                        ws.send_json({"event_type": "pong", "payload": {}})
                    elif etype == "typing" and p.get("conversation_id") in CONVS:
                        c, u = CONVS[p["conversation_id"]], USERS[uid]
                        if uid in c["members"]:
                            emit([k for k in c["members"] if k != uid], "typing",
                                 {"conversation_id": c["id"], "user_id": uid, "username": u["username"],
                                  "display_name": u["display_name"]}, queue=False)
        finally:
            with LOCK:
                SOCKS[uid].discard(ws)
                if not SOCKS[uid]:
                    USERS[uid]["last_seen_at"] = ts()
                    presence_changed(uid)

    def rtc(self, ws, uid, room):
        """LiveKit stand-in room: participants and their track publications, no media."""
        name, ident = room["room"], "user:" + uid
        track_ev = {"publish": "track_published", "unpublish": "track_unpublished", "mute": "track_muted"}
        with LOCK:
            members = ROOMS[name]
            old = members.pop(ident, None)
            if old:  # the same user again (reconnect): the old one leaves first
                old["ws"].send(8, b"")
                self.room_send(name, ident, {"type": "participant_disconnected", "identity": ident})
            others = [{"identity": i, "name": p["name"], "tracks": list(p["tracks"].values())} for i, p in members.items()]
            me = {"uid": uid, "ws": ws, "name": USERS[uid]["display_name"], "tracks": {}}
            members[ident] = me
            ws.send_json({"type": "joined", "room": name, "identity": ident, "name": me["name"], "participants": others})
            self.room_send(name, ident, {"type": "participant_connected",
                                         "participant": {"identity": ident, "name": me["name"], "tracks": []}})
            self.room_changed(room, uid)
        try:
            while (text := ws.recv()) is not None:
                try:
                    f = json.loads(text)
                except ValueError:
                    continue
                t = f.get("type")
                if t == "leave":
                    break
                with LOCK:
                    if t == "publish" and isinstance(f.get("track"), dict) and f["track"].get("sid"):
                        me["tracks"][f["track"]["sid"]] = f["track"]
                        self.room_send(name, ident, {"type": track_ev[t], "identity": ident, "track": f["track"]})
                    elif t in ("unpublish", "mute") and f.get("sid") in me["tracks"]:
                        ev = {"type": track_ev[t], "identity": ident, "sid": f["sid"]}
                        if t == "unpublish":
                            del me["tracks"][f["sid"]]
                        else:
                            me["tracks"][f["sid"]]["muted"] = ev["muted"] = bool(f.get("muted"))
                        self.room_send(name, ident, ev)
        finally:
            with LOCK:
                if ROOMS[name].get(ident) is me:
                    del ROOMS[name][ident]
                    self.room_send(name, ident, {"type": "participant_disconnected", "identity": ident})
                    self.room_changed(room, uid)

    @staticmethod
    def room_send(name, ident, obj):
        for i, p in list(ROOMS[name].items()):
            if i != ident:
                p["ws"].send_json(obj)

    @staticmethod
    def room_changed(room, uid):
        c = CONVS.get(room["conv"])
        if c and c["kind"] == "voice":
            c["ever"].add(uid)
            emit(list(c["members"]), "voice_presence", voice_presence(c), queue=False)

# ── auth ──
@route("POST", "/api/auth/login", auth=False)
def login(req):
    b = req.json()
    who = str(b.get("login") or "").strip().lower()
    uid = BY_NAME.get(who) or next((u["id"] for u in USERS.values() if (u.get("email") or "").lower() == who), None)
    u = USERS.get(uid)
    if not u or not u["pw"] or pw_hash(str(b.get("password") or ""), u["salt"]) != u["pw"]:
        raise Err(401, "Неверный логин или пароль")
    return token_out(uid)

@route("POST", "/api/auth/refresh", auth=False)
def refresh(req):
    t = TOKENS.get(req.h.token({}) or "")
    if not t or (t["dead"] and t["dead"] < time.time()):
        raise Err(401, "Сессия истекла")
    t["dead"] = t["dead"] or time.time() + 60       # the old token keeps working for a minute
    return token_out(t["uid"])

@route("GET", "/api/auth/password-reset/captcha", auth=False)
def captcha(req):
    a, b = random.randint(2, 9), random.randint(2, 9)
    cid = new_id()
    CAPTCHAS[cid] = str(a + b)
    return {"captcha_id": cid, "prompt": "Сколько будет %d + %d?" % (a, b), "debug_answer": str(a + b)}

@route("POST", "/api/auth/password-reset/request", auth=False)
def reset_request(req):
    b = req.json()
    if CAPTCHAS.pop(str(b.get("captcha_id")), None) != str(b.get("captcha_answer") or "").strip():
        raise Err(400, "Неверный ответ на капчу")
    email = str(b.get("email") or "").strip().lower()
    u = next((u for u in USERS.values() if (u.get("email") or "").lower() == email and email), None)
    out = {"message": "Если адрес зарегистрирован, мы отправили письмо со ссылкой"}
    if u:
        code = secrets.token_urlsafe(16)
        RESETS[code] = u["id"]
        out["debug_reset_url"] = req.origin + "/reset-password/" + code
    return out

# ── users ──
@route("GET", "/api/users/me")
def me(req):
    return upub(req.user)

@route("PATCH", "/api/users/me/profile")
def profile(req):
    b, u = req.json(), req.user
    email = str(b.get("email") or "").strip()
    if email and any((o.get("email") or "").lower() == email.lower() for o in USERS.values() if o is not u):
        raise Err(409, "Этот email уже занят")
    for k in ("display_name", "status_text", "bio", "contact_phone", "contact_email", "contact_city", "contact_website"):
        if k in b and b[k] is not None:
            u[k] = str(b[k])
    u["email"] = email or None
    return upub(u)

@route("POST", "/api/users/me/avatar")
def avatar(req):
    f, u = req.file(), req.user
    u["avatar_v"] += 1
    name = "%s-%d.jpg" % (u["id"], u["avatar_v"])
    with open(data_path("avatars", name), "wb") as out:
        out.write(f["data"])
    u["avatar_url"] = "/avatars/" + name
    return upub(u)

@route("GET", "/avatars/([A-Za-z0-9_.-]+)", auth=False)
def avatar_file(req, name):
    return file_out(os.path.join(CFG["data"], "avatars", name), "image/jpeg")

@route("GET", "/api/users/me/e2e-backup")
def e2e_backup(req):
    if not req.user.get("backup"):
        raise Err(404, "Резервной копии ключа нет")
    return req.user["backup"]

@route("POST", "/api/users/me/key-requests")
def key_request_create(req):
    b = req.json()
    if not b.get("public_key"):
        raise Err(400, "Нет публичного ключа")
    k = {"id": new_id(), "uid": req.uid, "public_key": b["public_key"], "device_label": b.get("device_label") or "",
         "status": "pending", "expires": time.time() + 600}
    KEYREQ[k["id"]] = k
    emit([req.uid], "key_request", {"id": k["id"], "public_key": k["public_key"], "device_label": k["device_label"]},
         actor=req.uid)
    return keyreq_out(k)

def keyreq_out(k):
    return {x: k[x] for x in ("id", "public_key", "status", "device_label", "ciphertext", "nonce", "sender_public_key")
            if k.get(x) is not None}

def my_keyreq(req, kid):
    k = KEYREQ.get(kid)
    if not k or k["uid"] != req.uid or k["status"] == "expired" or k["expires"] < time.time():
        raise Err(404, "Запрос не найден или истёк")
    return k

@route("GET", "/api/users/me/key-requests/([A-Za-z0-9_-]+)")
def key_request_get(req, kid):
    return keyreq_out(my_keyreq(req, kid))

@route("GET", "/api/users/me/key-requests")
def key_requests_list(req):
    st = req.query.get("status")
    return [keyreq_out(k) for k in KEYREQ.values() if k["uid"] == req.uid and k["expires"] >= time.time()
            and k["status"] != "expired" and (not st or k["status"] == st)]

@route("POST", "/api/users/me/key-requests/([A-Za-z0-9_-]+)/(approve|decline|expire)")
def key_request_answer(req, kid, action):
    k, b = my_keyreq(req, kid), req.json()
    if action == "approve":
        if not all(b.get(x) for x in ("ciphertext", "nonce", "sender_public_key")):
            raise Err(400, "Нужны ciphertext, nonce и sender_public_key")
        k.update(status="approved", ciphertext=b["ciphertext"], nonce=b["nonce"], sender_public_key=b["sender_public_key"])
    else:
        k["status"] = {"decline": "declined", "expire": "expired"}[action]
    return keyreq_out(k)

@route("POST", "/api/users/me/token/expire")
def token_expire(req):
    # test extension: the bearer stops working at once, but auth/refresh still takes it
    TOKENS[req.h.token({})]["exp"] = time.time()
    return {"ok": True}

# ── ringtones ──
def sounds_out(uid):
    act = ACTIVE_RINGTONE.get(uid)
    return {"ringtone_presets": [{"id": r["id"], "name": r["name"], "active": r["id"] == act,
                                  "sound": {"label": r["name"], "download_url": "/api/ringtones/%s" % r["id"]}}
                                 for r in RINGTONES.values() if r["uid"] == uid],
            **({"active_ringtone_preset_id": act} if act else {})}

def add_ringtone(uid, name, data, ext="wav"):
    r = {"id": new_id(), "uid": uid, "name": name, "file": data_path("ringtones", new_id() + "." + ext)}
    with open(r["file"], "wb") as f:
        f.write(data)
    RINGTONES[r["id"]] = r
    return r

@route("GET", "/api/users/me/notification-sounds")
def notification_sounds(req):
    return sounds_out(req.uid)

@route("POST", "/api/users/me/notification-sounds/ringtone/presets")
def ringtone_create(req):
    parts = req.parts()
    if "file" not in parts:
        raise Err(400, "Нет файла")
    name = parts.get("name", {}).get("data", b"").decode("utf-8", "replace").strip() or "Рингтон"
    r = add_ringtone(req.uid, name, parts["file"]["data"])
    ACTIVE_RINGTONE[req.uid] = r["id"]
    return sounds_out(req.uid)

def my_ringtone(req, rid):
    r = RINGTONES.get(rid)
    if not r or r["uid"] != req.uid:
        raise Err(404, "Рингтон не найден")
    return r

@route("POST", "/api/users/me/notification-sounds/ringtone/presets/([A-Za-z0-9_-]+)/activate")
def ringtone_activate(req, rid):
    ACTIVE_RINGTONE[req.uid] = my_ringtone(req, rid)["id"]
    return sounds_out(req.uid)

@route("DELETE", "/api/users/me/notification-sounds/ringtone/presets/([A-Za-z0-9_-]+)")
def ringtone_delete(req, rid):
    del RINGTONES[my_ringtone(req, rid)["id"]]
    if ACTIVE_RINGTONE.get(req.uid) == rid:
        del ACTIVE_RINGTONE[req.uid]
    return sounds_out(req.uid)

@route("GET", "/api/ringtones/([A-Za-z0-9_-]+)")
def ringtone_file(req, rid):
    return file_out(my_ringtone(req, rid)["file"], "audio/wav")

# ── bots, invites, devices, diagnostics ──
def bot_out(b, token=False):
    d = {"id": b["id"], "name": b["name"], "username": USERS[b["id"]]["username"], "created_at": b["created_at"]}
    if b["webhook_url"]:
        d["webhook_url"] = b["webhook_url"]
    if token:
        d["token"] = b["token"]
    return d

@route("GET", "/api/bots")
def bots(req):
    return [bot_out(b) for b in BOTS.values() if b["owner"] == req.uid]

@route("POST", "/api/bots")
def bot_create(req):
    b = req.json()
    name = str(b.get("name") or "").strip()
    if not name:
        raise Err(400, "Укажите имя бота")
    stem = re.sub(r"_?bot$", "", re.sub(r"[^a-z0-9]+", "_", name.lower()).strip("_")) or "bot" + new_id()[:6]
    username, n = stem + "_bot", 1
    while username in BY_NAME:
        n += 1
        username = "%s%d_bot" % (stem, n)
    u = make_user(username, name, is_bot=True)
    bot = {"id": u["id"], "owner": req.uid, "name": name, "webhook_url": b.get("webhook_url"),
           "created_at": ts(), "token": mint_token(u["id"])}
    BOTS[u["id"]] = bot
    return bot_out(bot, token=True)

@route("POST", "/api/bots/([A-Za-z0-9_-]+)/rotate-token")
def bot_rotate(req, bid):
    b = BOTS.get(bid)
    if not b or b["owner"] != req.uid:
        raise Err(404, "Бот не найден")
    TOKENS.pop(b["token"], None)
    b["token"] = mint_token(bid)
    return {"token": b["token"]}

@route("POST", "/api/invites")
def invite(req):
    b = req.json()
    code = secrets.token_urlsafe(9)
    INVITES[code] = {"creator": req.uid, "max_uses": b.get("max_uses"), "uses": 0, "note": b.get("note"),
                     "expires_at": time.time() + 3600 * float(b.get("expires_hours") or 168)}
    return {"link": req.origin + "/invite/" + code, "code": code}

@route("POST", "/api/device-tokens")
def device_token(req):
    b = req.json()
    DEVICE_TOKENS[(req.uid, b.get("device_id"))] = {"token": b.get("token"), "platform": b.get("platform"),
                                                   "app_version": b.get("app_version")}
    return {"ok": True}

@route("POST", "/api/diagnostics/native-crash")
def crash(req):
    b = req.json()
    with open(data_path("crash-reports.log"), "a", encoding="utf-8") as f:
        f.write(json.dumps({"at": ts(), "user_id": req.uid, "build": str(b.get("build", ""))[:120],
                            "text": b.get("text", "")}, ensure_ascii=False) + "\n")
    return {"ok": True}

# ── conversations and messages ──
@route("GET", "/api/conversations")
def conversations(req):
    return [conv_out(c, req.uid) for c in CONVS.values()
            if req.uid in c["members"] and not c["members"][req.uid]["hidden"]]

@route("GET", "/api/conversations/previews")
def previews(req):
    limit = int(req.query.get("limit") or 1)
    out = []
    for cid in filter(None, req.query.get("ids", "").split(",")):
        c = CONVS.get(cid)
        if c and req.uid in c["members"]:
            out.append({"conversation_id": cid, "messages": [msg_out(x) for x in visible(c, req.uid)[-limit:]]})
    return out

@route("POST", "/api/conversations/direct")
def direct(req):
    peer = BY_NAME.get(str(req.json().get("peer_username") or "").strip().lstrip("@").lower())
    if not peer:
        raise Err(404, "Пользователь не найден")
    if peer == req.uid:
        raise Err(400, "Нельзя открыть диалог с собой")
    c = next((c for c in CONVS.values() if c["kind"] == "direct" and set(c["members"]) == {req.uid, peer}), None)
    if c:
        c["members"][req.uid]["hidden"] = False
    else:
        c = make_conv("direct", [req.uid, peer])
    emit_conv(c, [req.uid, peer])
    return conv_out(c, req.uid)

@route("DELETE", "/api/conversations/([A-Za-z0-9_-]+)")
def conv_delete(req, cid):
    c = conv_for(req, cid)
    scope = req.query.get("scope", "me")
    if c["kind"] == "saved":
        raise Err(400, "Избранное удалить нельзя")
    if c["kind"] != "direct" and c["owner_user_id"] != req.uid:
        raise Err(403, "Удалить может только владелец — можно выйти")
    if scope == "all":
        del CONVS[cid]
        emit(list(c["members"]), "conversation_removed", {"conversation_id": cid})
    else:
        m = c["members"][req.uid]
        m.update(hidden=True, cleared_seq=SEQ[0], read_seq=SEQ[0])
        emit([req.uid], "conversation_removed", {"conversation_id": cid})
    return {"ok": True}

@route("POST", "/api/conversations/([A-Za-z0-9_-]+)/leave")
def conv_leave(req, cid):
    c = conv_for(req, cid, ("group", "voice", "public"))
    del c["members"][req.uid]
    emit([req.uid], "conversation_removed", {"conversation_id": cid})
    emit_conv(c, list(c["members"]))
    return {"ok": True}

@route("GET", "/api/conversations/([A-Za-z0-9_-]+)/participants")
def participants(req, cid):
    return [upub(USERS[k]) for k in conv_for(req, cid)["members"]]

@route("POST", "/api/conversations/([A-Za-z0-9_-]+)/members")
def add_members(req, cid):
    c = conv_for(req, cid, ("group", "voice", "public"))
    uid = BY_NAME.get(str(req.json().get("username") or "").strip().lstrip("@").lower())
    if not uid:
        raise Err(404, "Пользователь не найден")
    add_member(c, uid)
    emit_conv(c, list(c["members"]))
    return {"ok": True}

@route("GET", "/api/conversations/([A-Za-z0-9_-]+)/messages")
def messages(req, cid):
    vis = visible(conv_for(req, cid), req.uid)
    before = req.query.get("before_message_id")
    if before:
        x = MSGS.get(before)
        vis = [m for m in vis if x and m["seq"] < x["seq"]]
    return [msg_out(m) for m in vis[-max(1, min(int(req.query.get("limit") or 50), 500)):]]

@route("POST", "/api/conversations/([A-Za-z0-9_-]+)/messages")
def send(req, cid):
    c, b = conv_for(req, cid), req.json()
    return post_message(c, req.uid, b.get("ciphertext"), b.get("nonce"), b.get("message_type") or "text",
                        b.get("meta") or {})

def post_message(c, uid, ciphertext, nonce, mtype, meta):
    SEQ[0] += 1
    x = {"id": new_id(), "seq": SEQ[0], "conversation_id": c["id"], "sender_id": uid, "ciphertext": ciphertext,
         "nonce": nonce, "message_type": mtype, "meta": meta, "created_at": ts(), "hidden_for": set()}
    MSGS[x["id"]] = x
    c["msgs"].append(x)
    me = c["members"][uid]
    me.update(read_seq=x["seq"], read_id=x["id"], read_at=x["created_at"])
    back = [k for k, m in c["members"].items() if m["hidden"]]
    for k in back:
        c["members"][k]["hidden"] = False
    emit_conv(c, back)
    emit(list(c["members"]), "message_created", msg_out(x), actor=uid)
    return msg_out(x)

def my_message(req, cid, mid):
    c = conv_for(req, cid)
    x = MSGS.get(mid)
    if not x or x["conversation_id"] != cid:
        raise Err(404, "Сообщение не найдено")
    return c, x

@route("PATCH", "/api/conversations/([A-Za-z0-9_-]+)/messages/([A-Za-z0-9_-]+)")
def edit(req, cid, mid):
    c, x = my_message(req, cid, mid)
    if x["sender_id"] != req.uid or x["meta"].get("deleted"):
        raise Err(403, "Можно изменить только своё сообщение")
    b = req.json()
    x["ciphertext"], x["nonce"] = b.get("ciphertext"), b.get("nonce")
    if b.get("meta") is not None:
        x["meta"] = b["meta"]
    x["meta"] = dict(x["meta"], edited_at=ts())
    emit(list(c["members"]), "message_updated", msg_out(x), actor=req.uid)
    return msg_out(x)

@route("POST", "/api/conversations/([A-Za-z0-9_-]+)/messages/delete")
def delete_messages(req, cid):
    c, b = conv_for(req, cid), req.json()
    scope, ids = b.get("scope", "me"), [i for i in b.get("message_ids") or [] if i in MSGS]
    xs = [MSGS[i] for i in ids if MSGS[i]["conversation_id"] == cid]
    if scope == "all":
        if any(x["sender_id"] != req.uid for x in xs) and c["kind"] not in ("direct", "saved") \
                and c["owner_user_id"] != req.uid:
            raise Err(403, "Чужие сообщения может удалить только владелец")
        for x in xs:
            x.update(ciphertext=None, nonce=None, meta={"deleted": True})
        emit(list(c["members"]), "messages_deleted",
             {"conversation_id": cid, "message_ids": [x["id"] for x in xs], "scope": "all"}, actor=req.uid)
    else:
        for x in xs:
            x["hidden_for"].add(req.uid)
        emit([req.uid], "messages_deleted", {"conversation_id": cid, "message_ids": [x["id"] for x in xs],
                                             "scope": "me"}, actor=req.uid)
    return {"ok": True}

@route("GET", "/api/conversations/([A-Za-z0-9_-]+)/messages/([A-Za-z0-9_-]+)/readers")
def readers(req, cid, mid):
    c, x = my_message(req, cid, mid)
    return [{"user": upub(USERS[k]), "read_at": m["read_at"]} for k, m in c["members"].items()
            if k != x["sender_id"] and m["read_seq"] >= x["seq"]]

@route("POST", "/api/conversations/([A-Za-z0-9_-]+)/read")
def mark_read(req, cid):
    c = conv_for(req, cid)
    mid = req.json().get("message_id")
    vis = visible(c, req.uid)
    x = MSGS.get(mid) if mid else (vis[-1] if vis else None)
    m = c["members"][req.uid]
    if x and x["conversation_id"] == cid and x["seq"] > m["read_seq"]:
        m.update(read_seq=x["seq"], read_id=x["id"], read_at=ts())
        emit(list(c["members"]), "conversation_read", {"conversation_id": cid, "user_id": req.uid,
                                                       "message_id": x["id"], "read_at": m["read_at"]}, actor=req.uid)
    return {"ok": True}

@route("POST", "/api/conversations/([A-Za-z0-9_-]+)/upload")
def upload(req, cid):
    conv_for(req, cid)
    f = req.file()
    mid = new_id()
    with open(data_path("media", mid), "wb") as out:
        out.write(f["data"])
    MEDIA[mid] = {"conversation_id": cid, "uploader": req.uid, "size": len(f["data"]),
                  "original_name": f["filename"] or "file", "mime_type": f["type"] or "application/octet-stream"}
    return {"id": mid, "media_id": mid, "size": len(f["data"]), "original_name": MEDIA[mid]["original_name"],
            "mime_type": MEDIA[mid]["mime_type"]}

@route("GET", "/api/media/([A-Za-z0-9_-]+)")
def media(req, mid):
    if mid not in MEDIA:
        raise Err(404, "Файл не найден")
    return file_out(os.path.join(CFG["data"], "media", mid), MEDIA[mid]["mime_type"], req.headers.get("Range"))

def file_out(path, ctype, rng=None):
    if not os.path.isfile(path):
        raise Err(404, "Файл не найден")
    with open(path, "rb") as f:
        return ranged(f.read(), ctype, rng)

def ranged(data, ctype, rng=None):
    """200 with the whole body, or 206 with exactly the asked slice of `Range: bytes=a-b`."""
    total, m = len(data), re.match(r"bytes=(\d*)-(\d*)$", (rng or "").strip())
    if not m or m.group(1) == m.group(2) == "":
        return Raw(data, ctype, headers={"Accept-Ranges": "bytes"})
    if m.group(1) == "":
        a, b = max(0, total - int(m.group(2))), total - 1
    else:
        a, b = int(m.group(1)), min(int(m.group(2) or total - 1), total - 1)
    if a >= total or a > b:
        return Raw(b"", ctype, 416, {"Content-Range": "bytes */%d" % total})
    return Raw(data[a:b + 1], ctype, 206, {"Content-Range": "bytes %d-%d/%d" % (a, b, total), "Accept-Ranges": "bytes"})

@route("GET", "/api/search")
def search(req):
    q = req.query.get("q", "").strip().lstrip("@").lower()
    limit = int(req.query.get("limit") or 30)
    if not q:
        return []
    out = [{"item_type": "user", "id": u["id"], "title": u["display_name"], "subtitle": "@" + u["username"],
            "username": u["username"], "online": bool(SOCKS.get(u["id"])),
            **({"avatar_url": u["avatar_url"]} if u.get("avatar_url") else {})}
           for u in USERS.values() if q in u["username"].lower() or q in (u["display_name"] or "").lower()]
    out += [{"item_type": c["kind"], "id": c["id"], "title": c["title"], "conversation_id": c["id"],
             "subtitle": "%d участн." % len(c["members"])}
            for c in CONVS.values() if c["kind"] in ("group", "public", "voice") and c["title"]
            and q in c["title"].lower() and (req.uid in c["members"] or c["kind"] == "public")]
    return out[:limit]

# ── link preview, link stream, media fetch, prepare-trim (local inputs only) ──
class _Meta(html.parser.HTMLParser):
    def __init__(self):
        super().__init__()
        self.meta, self.title, self._in_title = {}, "", False

    def handle_starttag(self, tag, attrs):
        a = dict(attrs)
        if tag == "title":
            self._in_title = True
        elif tag == "meta" and (a.get("property") or a.get("name")) and a.get("content") is not None:
            self.meta.setdefault((a.get("property") or a.get("name")).lower(), a["content"])

    def handle_endtag(self, tag):
        if tag == "title":
            self._in_title = False

    def handle_data(self, data):
        if self._in_title:
            self.title += data

def server_path(req, url):
    """A path on this server for a local URL: its own path if it is ours, else the link proxy."""
    u = urllib.parse.urlsplit(url)
    if u.netloc == req.origin.split("//", 1)[1]:
        return u.path + ("?" + u.query if u.query else "")
    return "/api/link-proxy?" + urllib.parse.urlencode({"url": url})

def page_meta(url):
    """The title and meta tags of a page on this machine."""
    local_url(url)
    try:
        status, headers, body = fetch(url, limit=2 << 20)
    except Exception:
        raise Err(422, "Страница недоступна")
    p = _Meta()
    p.feed(body.decode(headers.get_content_charset() or "utf-8", "replace"))
    return p

def page_video(url):
    """A link to a page stands for the page's own video (its og:video); a link to a video file for itself."""
    if os.path.splitext(urllib.parse.urlsplit(url).path)[1].lower() in (".mp4", ".m3u8", ".webm", ".mov"):
        return url
    meta = page_meta(url).meta
    video = meta.get("og:video:url") or meta.get("og:video")
    return urllib.parse.urljoin(url, video) if video else url

@route("POST", "/api/link-preview", locked=False)
def link_preview(req):
    url = str(req.json().get("url") or "")
    p = page_meta(url)
    title = (p.meta.get("og:title") or p.title).strip()
    if not title:
        return {"ok": False, "error": "Нет заголовка"}
    image = p.meta.get("og:image")
    return {"ok": True, "title": title, "description": p.meta.get("og:description") or p.meta.get("description") or "",
            "site": p.meta.get("og:site_name") or urllib.parse.urlsplit(url).netloc,
            "image_url": server_path(req, urllib.parse.urljoin(url, image)) if image else "",
            "video": bool(p.meta.get("og:video") or p.meta.get("og:type", "").startswith("video"))}

@route("GET", "/api/link-proxy", auth=False, locked=False)
def link_proxy(req):
    url = req.query.get("url", "")
    local_url(url)
    try:
        status, headers, body = fetch(url, {"Range": req.headers["Range"]} if req.headers.get("Range") else {}, 1 << 30)
    except Exception:
        raise Err(502, "Источник недоступен")
    ctype = headers.get("Content-Type", "application/octet-stream")
    if status == 206:
        return Raw(body, ctype, 206, {k: headers[k] for k in ("Content-Range", "Accept-Ranges") if headers.get(k)})
    return ranged(body, ctype, req.headers.get("Range"))

@route("POST", "/api/link-stream", locked=False)
def link_stream(req):
    url = page_video(str(req.json().get("url") or ""))
    u = local_url(url)
    ext = os.path.splitext(u.path)[1].lower()
    if ext not in (".mp4", ".m3u8", ".webm", ".mov"):
        raise Err(422, "Это видео нельзя смотреть потоком")
    try:
        fetch(url, {"Range": "bytes=0-0"}, 1)
    except Exception:
        raise Err(422, "Видео недоступно")
    return {"ok": True, "stream_url": server_path(req, url), "hls": ext == ".m3u8"}

@route("GET", "/api/media-fetch/state")
def media_fetch_state(req):
    return {"allowed": True}

@route("POST", "/api/media-fetch/jobs", locked=False)
def media_fetch_start(req):
    b = req.json()
    url = str(b.get("url") or "")
    url = page_video(url) if b.get("mode") == "video" else url
    local_url(url)
    try:
        status, headers, body = fetch(url, limit=200 << 20)
    except Exception as e:
        raise Err(422, "Не удалось скачать: %s" % e)
    jid = new_id()
    with open(data_path("fetch", jid), "wb") as f:
        f.write(body)
    name = os.path.basename(urllib.parse.urlsplit(url).path) or "media"
    job = {"id": jid, "uid": req.uid, "url": url, "mode": b.get("mode") or "audio", "status": "done",
           "file_name": name, "size": len(body), "mime": headers.get("Content-Type", "application/octet-stream")}
    with LOCK:
        FETCH_JOBS[jid] = job
    return {k: v for k, v in job.items() if k != "uid"}

def my_job(req, jid):
    j = FETCH_JOBS.get(jid)
    if not j or j["uid"] != req.uid:
        raise Err(404, "Задача не найдена")
    return j

@route("GET", "/api/media-fetch/jobs/([A-Za-z0-9_-]+)")
def media_fetch_job(req, jid):
    return {k: v for k, v in my_job(req, jid).items() if k != "uid"}

@route("GET", "/api/media-fetch/jobs/([A-Za-z0-9_-]+)/file")
def media_fetch_file(req, jid):
    j = my_job(req, jid)
    return file_out(os.path.join(CFG["data"], "fetch", jid), j["mime"])

@route("POST", "/api/media-fetch/jobs/([A-Za-z0-9_-]+)/sound")
def media_fetch_sound(req, jid):
    j = my_job(req, jid)
    out = file_out(os.path.join(CFG["data"], "fetch", jid), j["mime"])
    out.headers["X-Sound-Name"] = urllib.parse.quote(os.path.splitext(j["file_name"])[0])
    return out

@route("POST", "/api/voice-sounds/prepare-trim", locked=False)
def prepare_trim(req):
    """Decodes a WAV of any PCM width to 16-bit PCM WAV, which the trim screen reads."""
    data = req.file()["data"]
    try:
        with wave.open(io.BytesIO(data)) as w:
            ch, width, rate, frames = w.getnchannels(), w.getsampwidth(), w.getframerate(), w.readframes(w.getnframes())
    except (wave.Error, EOFError):
        raise Err(415, "Поддерживается только WAV")
    if width == 1:  # unsigned 8-bit -> signed 16-bit
        frames = b"".join(((x - 128) << 8).to_bytes(2, "little", signed=True) for x in frames)
    elif width > 2:  # keep the two most significant bytes of each little-endian sample
        frames = b"".join(frames[i + width - 2:i + width] for i in range(0, len(frames), width))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(ch); w.setsampwidth(2); w.setframerate(rate); w.writeframes(frames)
    return Raw(buf.getvalue(), "audio/wav")

# ── voice channels, rooms, calls ──
@route("POST", "/api/voice-channels")
def voice_create(req):
    b = req.json()
    title = str(b.get("title") or "").strip()
    if not title:
        raise Err(400, "Укажите название")
    members = [req.uid] + [BY_NAME[n.lower()] for n in b.get("member_usernames") or [] if n.lower() in BY_NAME]
    c = make_conv("voice", members, title=title, owner=req.uid, secret=bool(b.get("is_secret")))
    emit_conv(c, list(c["members"]))
    return conv_out(c, req.uid)

def voice_conv(req, cid):
    c = CONVS.get(cid)
    if not c or c["kind"] != "voice":
        raise Err(404, "Канал не найден")
    if req.uid not in c["members"]:
        raise Err(403, "Вы не участник канала")
    return c

@route("POST", "/api/voice-channels/([A-Za-z0-9_-]+)/join")
def voice_join(req, cid):
    c = CONVS.get(cid)
    if not c or c["kind"] != "voice":
        raise Err(404, "Канал не найден")
    if c["is_secret"] and req.uid not in c["members"]:
        raise Err(403, "Канал закрытый")
    if req.uid not in c["members"]:
        add_member(c, req.uid)
        emit_conv(c, list(c["members"]))
    return {"ok": True}

@route("GET", "/api/voice-channels/([A-Za-z0-9_-]+)/presence")
def voice_presence_get(req, cid):
    return voice_presence(voice_conv(req, cid))

@route("POST", "/api/rtc/session")
def rtc_session(req):
    b = req.json()
    c = CONVS.get(str(b.get("conversation_id")))
    if not c or req.uid not in c["members"]:
        raise Err(403, "Нет доступа к комнате")
    token = "rtc.%s.%s.%s" % (req.uid, c["id"], secrets.token_urlsafe(12))
    RTC_TOKENS[token] = {"uid": req.uid, "room": "conv-" + c["id"], "conv": c["id"]}
    return {"url": "ws://%s/rtc" % req.origin.split("//", 1)[1], "token": token, "room_name": "conv-" + c["id"]}

@route("POST", "/api/realtime/call-signal")
def call_signal(req):
    b = req.json()
    if b.get("event_type") not in ("call_offer", "call_answer", "call_reject", "call_hangup"):
        raise Err(400, "Неизвестный сигнал")
    c = conv_for(req, str(b.get("conversation_id")))
    if b.get("target_user_id") not in c["members"]:
        raise Err(404, "Собеседник не найден")
    p = dict(b, from_user_id=req.uid, from_username=req.user["username"], at=ts())
    emit([b["target_user_id"], req.uid], b["event_type"], p, actor=req.uid)
    return {"ok": True}

@route("GET", "/api/realtime/pending-events")
def pending_events(req):
    q, now = PENDING.pop(req.uid, []), time.time()
    return {"events": [e for t, e in q if not (e["event_type"] == "call_offer" and now - t > 45)]}

@route("POST", "/api/voice-channels/([A-Za-z0-9_-]+)/stream-viewers")
def stream_viewers(req, cid):
    c, b = voice_conv(req, cid), req.json()
    key = str(b.get("stream_key") or "")
    (VIEWERS[key].add if b.get("action") == "join" else VIEWERS[key].discard)(req.uid)
    if b.get("publisher_id") in USERS:
        emit([b["publisher_id"]], "voice_stream_viewers", {"conversation_id": cid, "publisher_id": b["publisher_id"],
                                                           "stream_key": key, "viewer_ids": sorted(VIEWERS[key])},
             queue=False)
    return {"ok": True}

@route("POST", "/api/voice-channels/([A-Za-z0-9_-]+)/stream-requests")
def stream_request(req, cid):
    c, target = voice_conv(req, cid), req.json().get("target_user_id")
    if target not in c["members"]:
        raise Err(404, "Участник не найден")
    emit([target], "voice_stream_request", {"conversation_id": cid, "from_user_id": req.uid,
                                            "from_username": req.user["username"],
                                            "display_name": req.user["display_name"]}, queue=False)
    return {"ok": True}

@route("GET", "/api/voice-channels/([A-Za-z0-9_-]+)/invite-candidates")
def invite_candidates(req, cid):
    c = voice_conv(req, cid)
    joined = set(voice_presence(c)["user_ids"])
    return [{"id": k, "username": USERS[k]["username"], "display_name": USERS[k]["display_name"],
             "online": bool(SOCKS.get(k)), "currently_joined": k in joined, "previously_joined": k in c["ever"],
             **({"avatar_url": USERS[k]["avatar_url"]} if USERS[k].get("avatar_url") else {})}
            for k in sorted(shared_peers(req.uid) | set(c["members"])) if k != req.uid and not USERS[k]["is_bot"]]

@route("POST", "/api/voice-channels/([A-Za-z0-9_-]+)/invites/(call|text)")
def voice_invite(req, cid, mode):
    c, b = voice_conv(req, cid), req.json()
    targets = [t for t in b.get("target_user_ids") or [] if t in USERS and t != req.uid]
    emit(targets, "voice_invite", {"conversation_id": cid, "from_user_id": req.uid, "from_username": req.user["username"],
                                   "mode": mode, "text": b.get("text") or "", "title": c["title"], "at": ts()})
    return {"sent": len(targets), "delivered": sum(1 for t in targets if SOCKS.get(t))}

# ── sound pad ──
def sound_item(s, uid):
    d = {"key": s["key"], "label": s["label"], "library_key": s["key"], "builtin": s["builtin"],
         "collection_ids": [k for k, col in COLLECTIONS.items() if col["owner"] == uid and s["key"] in col["keys"]]}
    if not s["builtin"]:
        d.update(uploader_display_name=s.get("uploader") or "", original_name=s["file"], size_bytes=s["size"])
    return d

def sound_url(s):
    return None if s["builtin"] else "/api/voice-sounds/%s?v=1" % s["file"]

def panel(c):
    if c["panel"] is None:
        c["panel"] = list(SOUNDS)
    return c["panel"]

@route("GET", "/api/voice-channels/([A-Za-z0-9_-]+)/sound-alerts")
def sound_catalog(req, cid):
    c = voice_conv(req, cid)
    keys = list(panel(c))
    if c["live"] in COLLECTIONS:
        keys += [k for k in COLLECTIONS[c["live"]]["keys"] if k not in keys]
    mine = [col for col in COLLECTIONS.values() if col["owner"] == req.uid]
    return {"items": [sound_item(SOUNDS[k], req.uid) for k in keys if k in SOUNDS],
            "library_items": [sound_item(s, req.uid) for s in SOUNDS.values()],
            "collections": [{"id": col["id"], "name": col["name"], "item_count": len(col["keys"])} for col in mine],
            "shared_collections": [{"id": col["id"], "title": col["name"],
                                    "publisher_name": USERS[col["owner"]]["display_name"],
                                    "items": [sound_item(SOUNDS[k], req.uid) for k in col["keys"] if k in SOUNDS]}
                                   for col in COLLECTIONS.values() if col["shared"] and col["owner"] != req.uid],
            **({"live_collection_id": c["live"]} if c["live"] else {})}

@route("POST", "/api/voice-channels/([A-Za-z0-9_-]+)/sound-alerts")
def sound_play(req, cid):
    c, b = voice_conv(req, cid), req.json()
    key = str(b.get("sound_key") or b.get("source_key") or "").lower()
    if key not in SOUNDS:
        raise Err(404, "Звук не найден")
    p = {"conversation_id": cid, "sound_key": key, "sender_id": req.uid, "sent_at": ts(),
         "volume": max(0.0, min(1.0, float(b.get("volume", 1.0))))}
    if sound_url(SOUNDS[key]):
        p["sound_url"] = sound_url(SOUNDS[key])
    if b.get("source_kind"):
        p.update(source_kind=b["source_kind"], source_key=key, playback_id=new_id())
        PLAYBACKS[p["playback_id"]] = p
    emit(list(c["members"]), "voice_sound_alert", p, queue=False)
    return {"ok": True, **({"playback_id": p["playback_id"]} if "playback_id" in p else {})}

@route("POST", "/api/voice-channels/([A-Za-z0-9_-]+)/sound-alerts/stop")
def sound_stop(req, cid):
    c, b = voice_conv(req, cid), req.json()
    p = {"conversation_id": cid, "sender_id": req.uid}
    if b.get("playback_id"):
        pb = PLAYBACKS.pop(b["playback_id"], None)
        p["playback_id"] = b["playback_id"]
        if pb and pb.get("sound_url"):
            p["sound_url"] = pb["sound_url"]
    elif str(b.get("sound_key") or "").lower() in SOUNDS:
        s = SOUNDS[b["sound_key"].lower()]
        p["sound_key"] = s["key"]
        if sound_url(s):
            p["sound_url"] = sound_url(s)
    else:
        raise Err(404, "Звук не найден")
    emit(list(c["members"]), "voice_sound_alert_stop", p, queue=False)
    return {"ok": True}

@route("POST", "/api/voice-channels/([A-Za-z0-9_-]+)/sound-alerts/volume")
def sound_volume(req, cid):
    c = voice_conv(req, cid)
    vol = max(0.0, min(1.0, float(req.json().get("volume", 1.0))))
    emit(list(c["members"]), "voice_sound_alert_volume", {"conversation_id": cid, "sender_id": req.uid,
                                                          "volume": vol}, queue=False)
    return {"ok": True}

@route("PUT", "/api/voice-channels/([A-Za-z0-9_-]+)/sound-alerts/live-collection")
def live_collection(req, cid):
    c, col = voice_conv(req, cid), req.json().get("collection_id")
    if col is not None and col not in COLLECTIONS:
        raise Err(404, "Подборка не найдена")
    c["live"] = col
    return {"ok": True}

@route("PATCH", "/api/voice-channels/([A-Za-z0-9_-]+)/sound-alerts/panel")
def panel_edit(req, cid):
    c, b = voice_conv(req, cid), req.json()
    if b.get("operation") != "remove":
        raise Err(400, "Неизвестная операция")
    drop = {k.lower() for k in b.get("sound_keys") or []}
    c["panel"] = [k for k in panel(c) if k not in drop]
    return {"ok": True}

@route("PATCH", "/api/voice-channels/([A-Za-z0-9_-]+)/sound-alerts/collections/([A-Za-z0-9_-]+)/members")
def collection_edit(req, cid, col_id):
    voice_conv(req, cid)
    col, b = COLLECTIONS.get(col_id), req.json()
    if not col or col["owner"] != req.uid:
        raise Err(404, "Подборка не найдена")
    if b.get("operation") != "remove":
        raise Err(400, "Неизвестная операция")
    drop = {k.lower() for k in b.get("library_keys") or []}
    col["keys"] = [k for k in col["keys"] if k not in drop]
    return {"ok": True}

@route("GET", "/api/voice-sounds/([A-Za-z0-9_.-]+)", auth=False)
def voice_sound_file(req, name):
    return file_out(os.path.join(CFG["data"], "sounds", name), "audio/wav")

# ── stickers ──
def set_out(s, uid):
    d = {"id": s["id"], "name": s["name"], "title": s["title"], "status": s["status"], "stickers": s["stickers"],
         "mine": s["id"] in MY_SETS[uid]}
    if s.get("error"):
        d["error"] = s["error"]
    return d

def load_set_folder(name, sid=None):
    """A set from stubs/server/stickers/<name>/: set.json {title, emoji{file: emoji}} and the files."""
    folder = os.path.join(HERE, "stickers", name)
    info = json.load(open(os.path.join(folder, "set.json"), encoding="utf-8"))
    s = {"id": sid or new_id(), "name": name, "title": info["title"], "status": "ready", "stickers": [], "owner": None}
    for fn in sorted(os.listdir(folder)):
        stem, ext = os.path.splitext(fn)
        if ext[1:] in ("webp", "webm", "tgs") and "." not in stem:
            st = str(uuid.uuid4())
            shutil.copy(os.path.join(folder, fn), data_path("stickers", st + ext))
            poster = os.path.join(folder, stem + ".poster.webp")
            shutil.copy(poster if os.path.exists(poster) else os.path.join(folder, fn) if ext == ".webp"
                        else os.path.join(HERE, "stickers", "poster.webp"), data_path("stickers", st + ".poster.webp"))
            s["stickers"].append({"id": st, "format": ext[1:], "width": 512, "height": 512,
                                  "emoji": info.get("emoji", {}).get(fn, "")})
    STICKER_SETS[s["id"]] = s
    return s

def find_set(key):
    s = STICKER_SETS.get(key) or next((s for s in STICKER_SETS.values() if any(x["id"] == key for x in s["stickers"])), None)
    if not s:
        raise Err(404, "Набор не найден")
    return s

@route("GET", "/api/stickers/sets")
def sticker_sets(req):
    return [set_out(STICKER_SETS[i], req.uid) for i in MY_SETS[req.uid] if i in STICKER_SETS]

@route("POST", "/api/stickers/sets")
def sticker_set_create(req):
    title = str(req.json().get("title") or "").strip()
    if not title:
        raise Err(400, "Укажите название набора")
    s = {"id": new_id(), "name": "user_" + new_id()[:8], "title": title, "status": "ready", "stickers": [],
         "owner": req.uid}
    STICKER_SETS[s["id"]] = s
    MY_SETS[req.uid].append(s["id"])
    return set_out(s, req.uid)

@route("GET", "/api/stickers/sets/([A-Za-z0-9_-]+)")
def sticker_set_get(req, sid):
    return set_out(find_set(sid), req.uid)

@route("DELETE", "/api/stickers/sets/([A-Za-z0-9_-]+)")
def sticker_set_remove(req, sid):
    if sid in MY_SETS[req.uid]:
        MY_SETS[req.uid].remove(sid)
    return {"ok": True}

@route("GET", "/api/stickers/of/([A-Za-z0-9_-]+)")
def sticker_of(req, key):
    return set_out(find_set(key), req.uid)

@route("POST", "/api/stickers/sets/([A-Za-z0-9_-]+)/add")
def sticker_set_add(req, sid):
    s = find_set(sid)
    if s["id"] not in MY_SETS[req.uid]:
        MY_SETS[req.uid].append(s["id"])
    return set_out(s, req.uid)

@route("POST", "/api/stickers/sets/import")
def sticker_import(req):
    """The set is named by the link's last path segment (…/addstickers/<name>); it is read from
    stubs/server/stickers/<name>/ after a short 'importing' phase."""
    link = str(req.json().get("link") or "").strip()
    name = urllib.parse.urlsplit(link).path.rstrip("/").rsplit("/", 1)[-1] or link
    if not re.fullmatch(r"[A-Za-z0-9_-]+", name) or not os.path.isfile(os.path.join(HERE, "stickers", name, "set.json")):
        raise Err(422, "Набор по ссылке не найден")
    s = next((s for s in STICKER_SETS.values() if s["name"] == name and s["owner"] is None), None)
    if not s:
        s = {"id": new_id(), "name": name, "title": name, "status": "importing", "stickers": [], "owner": None}
        STICKER_SETS[s["id"]] = s

        def finish():
            time.sleep(1)
            with LOCK:
                load_set_folder(name, s["id"])
        threading.Thread(target=finish, daemon=True).start()
    if s["id"] not in MY_SETS[req.uid]:
        MY_SETS[req.uid].append(s["id"])
    return set_out(s, req.uid)

@route("GET", r"/api/stickers/file/([0-9a-f-]{36})(?:\.(poster|small))?\.(webp|webm|tgs)", auth=False)
def sticker_file(req, sid, variant, ext):
    ctype = {"webp": "image/webp", "webm": "video/webm", "tgs": "application/x-tgsticker"}[ext]
    name = sid + (".poster.webp" if variant == "poster" else "." + ext)
    return file_out(os.path.join(CFG["data"], "stickers", name), ctype)

# ── self-update ──
@route("GET", "/downloads/([A-Za-z0-9_.-]+)", auth=False)
def downloads(req, name):
    d = os.path.join(CFG["data"], "downloads")
    apks = sorted(f for f in os.listdir(d) if f.endswith(".apk")) if os.path.isdir(d) else []
    apk = os.path.join(d, "Garveto-Test.apk" if "Garveto-Test.apk" in apks else apks[0]) if apks else None
    if name == "garveto-test-version.json":
        src = os.path.join(d, name)
        if not os.path.isfile(src) or not apk:
            raise Err(404, "Обновлений нет")
        m = json.load(open(src, encoding="utf-8"))
        # a manifest file may pin its own size or digest (a test of a mismatching download)
        m.setdefault("sizeBytes", os.path.getsize(apk))
        m.setdefault("sha256", hashlib.sha256(open(apk, "rb").read()).hexdigest())
        return m
    if name.endswith(".apk") and apk:
        return file_out(apk, "application/vnd.android.package-archive", req.headers.get("Range"))
    return file_out(os.path.join(d, name), "application/octet-stream", req.headers.get("Range"))

# ── seed and start ──
BUILTIN_SOUNDS = [("spark", "Искра"), ("tada", "Тада"), ("knock", "Тук-тук")]

def seed(path):
    s = json.load(open(path, encoding="utf-8"))
    iters = int(s.get("kdf_iterations", 250000))
    for x in s["users"]:
        u = make_user(x["username"], x["display_name"], x["password"], x.get("email"), x.get("id"))
        sk = base64.b64decode(x["secret_key"])
        u["e2e_public_key"] = b64(scalarmult_base(sk))
        if x.get("backup", True):
            salt, nonce = os.urandom(16), os.urandom(24)
            key = hashlib.pbkdf2_hmac("sha256", x["password"].encode(), salt, iters, 32)
            u["backup"] = {"exists": True, "encrypted_secret_key": b64(secretbox(sk, nonce, key)), "nonce": b64(nonce),
                           "salt": b64(salt), "public_key": u["e2e_public_key"], "kdf": "PBKDF2-SHA256",
                           "kdf_iterations": iters}
        make_conv("saved", [u["id"]], cid="saved-" + u["id"], owner=u["id"])
        add_ringtone(u["id"], "Классика", wav_bytes(660, 0.6))
    for x in s["conversations"]:
        make_conv(x["kind"], [BY_NAME[n] for n in x["members"]], x["title"], BY_NAME[x["owner"]], x.get("id"))
    for key, label in BUILTIN_SOUNDS:
        SOUNDS[key] = {"key": key, "label": label, "builtin": True}
    for x in s.get("sounds", []):
        data = wav_bytes(x["freq"], x["seconds"])
        with open(data_path("sounds", x["key"] + ".wav"), "wb") as f:
            f.write(data)
        SOUNDS[x["key"]] = {"key": x["key"], "label": x["label"], "builtin": False, "file": x["key"] + ".wav",
                            "size": len(data), "uploader": USERS[BY_NAME[x["uploader"]]]["display_name"]}
    for x in s.get("collections", []):
        COLLECTIONS[x["id"]] = {"id": x["id"], "owner": BY_NAME[x["owner"]], "name": x["name"], "keys": x["keys"],
                                "shared": x.get("shared", False)}
    for name in s.get("sticker_sets", []):
        st = load_set_folder(name)
        for uid in list(USERS):
            MY_SETS[uid].append(st["id"])
    src = os.path.join(HERE, "downloads")
    for fn in os.listdir(src):
        if not os.path.exists(os.path.join(CFG["data"], "downloads", fn)):
            shutil.copy(os.path.join(src, fn), data_path("downloads", fn))

KEEP = ("USERS BY_NAME TOKENS CONVS MSGS MEDIA SEQ KEYREQ CAPTCHAS RESETS INVITES BOTS DEVICE_TOKENS "
        "STICKER_SETS MY_SETS SOUNDS COLLECTIONS RINGTONES ACTIVE_RINGTONE").split()

def save_state(*_):
    with LOCK, open(data_path("state.pickle"), "wb") as f:
        pickle.dump({k: globals()[k] for k in KEEP}, f)
    os._exit(0)

def main():
    ap = argparse.ArgumentParser(description="Garveto chat server stand-in")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", required=True)
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    ap.add_argument("--token-ttl", type=float, default=30 * 86400, help="access token lifetime, seconds")
    a = ap.parse_args()
    CFG.update(data=os.path.abspath(a.data), token_ttl=a.token_ttl)
    os.makedirs(CFG["data"], exist_ok=True)
    saved = os.path.join(CFG["data"], "state.pickle")
    if os.path.exists(saved):
        with open(saved, "rb") as f:
            globals().update(pickle.load(f))
    else:
        seed(a.seed)
    signal.signal(signal.SIGTERM, save_state)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    CFG["port"] = srv.server_address[1]
    threading.Thread(target=pinger, daemon=True).start()
    print("listening on http://127.0.0.1:%d" % CFG["port"], flush=True)
    srv.serve_forever()

if __name__ == "__main__":
    main()
