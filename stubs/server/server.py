#!/usr/bin/env python3
"""Syreno TV stub server: a local stand-in for the four hosts the app calls.

  https://cinema-api.example/  the API (api_tubus.php catalogue, api_auth.php, api_comments.php,
                               api_room.php, api_feedback.php, api_progress.php, api_presence.php),
                               posters, media, and the operator's /admin/ URLs
  https://api.example/         api_crash.php (crash reports); every answer carries a Date header
  https://updates.example/     update/version.json and the APK it names
  https://proxy.example/       proxy.php?url=... (fetches the stub's own URLs only, never the internet)

Two outside services are plain stand-ins inside it: the pre-roll ad server (api_ad.php, an ad whose
media is the local clip, and /ad/beacon counting impression/tracking beacons) and the Telegram bot
(a registration token that stays pending until the operator confirms it with admin.py).

Everything is computed from data.json and in-memory state (POST /admin/reset reloads it).
Python 3 standard library only; openssl and keytool are called once to make the certificates.
Start: python3 stubs/server/server.py [--state-dir DIR] [--port 443]
It writes into the state dir: ca.crt/ca.key, server.crt/server.key, truststore.p12 (password
"changeit"), hosts (for -Djdk.net.hosts.file), jvm.args (the -D options) and, once listening, ready.
media/ (a 24 s HLS clip) and update/*.apk were made once with ffmpeg and aapt; neither runs here.
The APK is package com.syreno.app, versionCode 28: data.json "update" must name the same version.
"""
import argparse, atexit, hashlib, http.cookies, json, os, re, secrets, ssl, struct, subprocess
import signal, sys, threading, time, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urljoin, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
API, CRASH, UPDATES, PROXY = "cinema-api.example", "api.example", "updates.example", "proxy.example"
HOSTS = (API, CRASH, UPDATES, PROXY)
BASE = "https://%s/" % API
CLIP = BASE + "media/clip.m3u8"
SESSION_DAYS = 30
ONLINE_S = 150          # a member counts as online this long after a presence ping or room poll
PAGE_COMMENTS = 20
ROOM_MAX = 6


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now_ms():
    return int(time.time() * 1000)


def png(w, h, rgb):
    """A solid-colour PNG, for the placeholder posters."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgb_of(css):
    return tuple(int(css[i:i + 2], 16) for i in (1, 3, 5))


# ───────────────────────────── state ─────────────────────────────

class State:
    def __init__(self, data_path):
        self.data_path = data_path
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        with open(self.data_path, encoding="utf-8") as f:
            d = json.load(f)
        self.types = d["types"]
        self.movies = {m["id"]: m for m in d["movies"]}
        self.by_collaps = {m["collaps_id"]: m for m in d["movies"]}
        self.collections = d["collections"]
        self.update = d["update"]
        self.ad = d["ad"]
        self.users = {u["id"]: dict(u, reply_seen=0, seen=0) for u in d["users"]}
        self.sessions = {}            # PHPSESSID -> user id
        self.pending = {}             # registration token -> request
        self.outbox = []              # e-mail codes "sent": {to, token, code, at}
        self.favorites = {}           # user id -> [movie ids], newest first
        self.votes = {}               # (movie id, user id) -> -1 | 1
        self.comments = {}            # id -> comment
        self.reports = []
        self.rooms, self.invites = {}, {}
        self.feedback = {}
        self.progress = {}            # user id -> {collaps id -> item}
        self.watched = {}             # user id -> {(collaps id, season, episode)}
        self.crashes = []
        self.beacons = {}             # "ad id:event" -> count
        self.presence = []            # last pings
        self.views = {}               # movie id -> player requests
        self.seq = 0
        for c in d.get("comments", []):
            parent = c.get("reply_to")
            self.add_comment(c["movie_id"], c["user_id"], c["text"],
                             None if parent is None else list(self.comments)[parent])

    def next_id(self):
        self.seq += 1
        return self.seq

    def user_by_name(self, name):
        name = (name or "").strip().lower()
        return name and next((u for u in self.users.values()
                     if name in (u["login"].lower(), u["email"].lower())), None) or None

    def add_comment(self, movie_id, user_id, text, parent_id):
        cid = self.next_id()
        self.comments[cid] = {"id": cid, "movie_id": movie_id, "user_id": user_id, "parent_id": parent_id,
                              "author": self.users[user_id]["login"], "text": text,
                              "created_at": int(time.time())}
        return self.comments[cid]


# ───────────────────────────── catalogue ─────────────────────────────

def poster_url(m):
    return BASE + "posters/%d.png" % m["id"]


def is_series(m):
    return bool(m.get("seasons"))


def rating(x):
    return "%.1f" % x if x else "--"


def card(st, m):
    return {"id": m["id"], "collaps_id": m["collaps_id"], "title": m["title"], "title_ru": m["title"],
            "description": m["description"], "poster": poster_url(m),
            "year": str(m["year"]), "genres": ", ".join(m["genres"]), "country": ", ".join(m["countries"]),
            "quality": "FHD", "url": BASE + "movie/%d" % m["id"], "kp_rating": rating(m["kp_rating"]),
            "imdb_rating": rating(m["imdb_rating"]), "video_type": st.types[str(m["type"])],
            "news_read": st.views.get(m["id"], 0)}


def details(st, m):
    c = card(st, m)
    c.update(title_en=m["title_en"], short_description=m["description"], type="series" if is_series(m) else "movie",
             collaps_id=str(m["collaps_id"]), director=m["director"], actors=m["actors"],
             duration="%d мин" % m["duration"], age_limit=m["age_limit"], mpaa_rating=m["mpaa_rating"])
    return c


def csv_param(q, *names):
    for n in names:
        if q.get(n):
            return [x.strip().lower() for x in q[n].split(",") if x.strip()]
    return []


def sort_movies(ms, sort):
    if sort == "rating":
        return sorted(ms, key=lambda m: -m["kp_rating"])
    if sort == "date":
        return sorted(ms, key=lambda m: (m["year"], m["added"]), reverse=True)
    if sort == "title":
        return sorted(ms, key=lambda m: m["title"].lower().replace("ё", "е"))
    return sorted(ms, key=lambda m: m["added"], reverse=True)  # default: recently added


def page_of(st, ms, q):
    page = max(1, int(q.get("page") or 1))
    limit = min(200, max(1, int(q.get("limit") or 100)))
    total = len(ms)
    chunk = ms[(page - 1) * limit: page * limit]
    return {"success": True, "data": [card(st, m) for m in chunk],
            "pagination": {"page": page, "limit": limit, "total": total,
                           "total_pages": max(1, -(-total // limit))}}


def find_movie(st, q):
    m = None
    if q.get("collaps_id"):
        m = st.by_collaps.get(int(q["collaps_id"]))
    elif q.get("id"):
        m = st.movies.get(int(q["id"]))
    if not m:
        raise ApiError(404, "Фильм не найден")
    return m


def player(st, m):
    seasons = []
    for s in m.get("seasons") or [{"season": 1, "episodes": 1}]:
        eps = [] if s.get("blocked") else [
            {"episode": e, "id": m["collaps_id"] * 1000 + s["season"] * 100 + e, "video_key": e,
             "hls": CLIP, "dash": "", "audio_names": ["Оригинал"], "audio_hls": None, "duration": 24,
             "title": ("Серия %d" % e) if is_series(m) else m["title"], "preview": poster_url(m)}
            for e in range(1, s["episodes"] + 1)]
        seasons.append({"season": s["season"], "blocked": bool(s.get("blocked")), "episodes": eps})
    return {"success": True, "seasons": seasons}


def api_tubus(st, req):
    q, method = req.query, req.query.get("method", "movies")
    ms = list(st.movies.values())
    if method == "movies":
        types = csv_param(q, "category", "categories")
        genres = csv_param(q, "genre", "genres")
        countries = csv_param(q, "country", "countries")
        years = csv_param(q, "year", "years")
        if q.get("collection"):
            col = next((c for c in st.collections if c["name"] == q["collection"]), None)
            if col is None:
                raise ApiError(404, "Подборка не найдена")
            ms = [st.movies[i] for i in col["movies"] if i in st.movies]
        ms = [m for m in ms if (not types or str(m["type"]) in types)
              and (not genres or set(genres) & {g.lower() for g in m["genres"]})
              and (not countries or set(countries) & {c.lower() for c in m["countries"]})
              and (not years or str(m["year"]) in years)]
        return page_of(st, sort_movies(ms, q.get("sort")), q)
    if method == "movie":
        return {"success": True, "data": details(st, find_movie(st, q))}
    if method == "by_ids":
        ids = [int(x) for x in (q.get("ids") or "").split(",") if x.strip().isdigit()]
        return {"success": True, "data": [card(st, st.movies[i]) for i in ids if i in st.movies]}
    if method == "player":
        key = int(q.get("id") or 0)
        m = st.by_collaps.get(key) or st.movies.get(key)
        if not m:
            raise ApiError(404, "Видео не найдено")
        st.views[m["id"]] = st.views.get(m["id"], 0) + 1
        return player(st, m)
    if method == "search":
        text = (q.get("q") or "").strip().lower()
        found = [m for m in ms if text and (text in m["title"].lower() or text in m["title_en"].lower())]
        found.sort(key=lambda m: (not m["title"].lower().startswith(text), -m["kp_rating"]))
        return page_of(st, found, dict(q, limit=q.get("limit") or 50))
    if method == "filters":
        return {"success": True, "genres": sorted({g for m in ms for g in m["genres"]}),
                "countries": sorted({c for m in ms for c in m["countries"]}),
                "years": sorted({m["year"] for m in ms}, reverse=True)}
    if method == "collections_with_posters":
        return {"success": True, "collections": [
            {"name": c["name"], "style": c["style"], "color": c["color"],
             "count": len(c["movies"]), "posters": [poster_url(st.movies[x]) for x in c["movies"][:3]]}
            for c in st.collections]}
    if method == "related":
        m = find_movie(st, q)
        limit = int(q.get("limit") or 12)
        others = [o for o in ms if o["id"] != m["id"]]
        others.sort(key=lambda o: (-len(set(o["genres"]) & set(m["genres"])), o["type"] != m["type"],
                                   -o["kp_rating"]))
        return {"success": True, "data": [card(st, o) for o in others[:limit]]}
    raise ApiError(400, "Неизвестный метод")


# ───────────────────────────── auth ─────────────────────────────

def auth_user(u):
    return {"id": u["id"], "name": u["login"], "email": u["email"]}


def start_session(st, req, user):
    sid = secrets.token_hex(16)
    st.sessions[sid] = user["id"]
    req.set_cookie = "PHPSESSID=%s; Path=/; Max-Age=%d; Secure; HttpOnly" % (sid, SESSION_DAYS * 86400)


def need_user(st, req):
    if req.user is None:
        raise ApiError(401, "Необходимо войти в аккаунт")
    return req.user


def vote_state(st, movie_id, user):
    vs = [v for (mid, _u), v in st.votes.items() if mid == movie_id]
    my = st.votes.get((movie_id, user["id"]), 0) if user else 0
    return {"success": True, "movie_id": movie_id, "likes": vs.count(1), "dislikes": vs.count(-1), "my": my}


def finish_registration(st, req, token):
    p = st.pending.pop(token)
    uid = max(st.users, default=0) + 1
    st.users[uid] = {"id": uid, "login": p["login"], "email": p["email"], "password": p["password"],
                     "reply_seen": 0, "seen": 0}
    start_session(st, req, st.users[uid])
    return {"success": True, "confirmed": True, "user": auth_user(st.users[uid])}


def send_code(st, p):
    p["code"] = "%06d" % secrets.randbelow(10 ** 6)
    st.outbox.append({"to": p["email"], "token": p["token"], "code": p["code"], "at": int(time.time())})


def api_auth(st, req):
    a, f = req.query.get("action"), req.form
    if a == "login":
        u = st.user_by_name(f.get("login"))
        if not u or u["password"] != f.get("password", ""):
            raise ApiError(401, "Неверный логин или пароль")
        start_session(st, req, u)
        return {"success": True, "user": auth_user(u)}
    if a == "register_methods":
        return {"success": True, "methods": ["email", "telegram"]}
    if a == "register_start":
        login, email, pw, method = (f.get("login", "").strip(), f.get("email", "").strip(),
                                    f.get("password", ""), f.get("method", "email"))
        if method not in ("email", "telegram"):
            raise ApiError(400, "Неизвестный способ регистрации")
        if not re.fullmatch(r"[A-Za-z0-9_]{3,20}", login):
            raise ApiError(400, "Логин: от 3 до 20 латинских букв, цифр или _")
        if method == "email" and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise ApiError(400, "Неверный e-mail")
        if len(pw) < 6:
            raise ApiError(400, "Пароль должен быть не короче 6 символов")
        if st.user_by_name(login) or any(p["login"].lower() == login.lower() for p in st.pending.values()):
            raise ApiError(409, "Этот логин уже занят")
        if email and st.user_by_name(email):
            raise ApiError(409, "Этот e-mail уже зарегистрирован")
        token = secrets.token_hex(12)
        p = st.pending[token] = {"token": token, "login": login, "email": email, "password": pw,
                                 "method": method, "confirmed": False}
        if method == "email":
            send_code(st, p)
        # The bot stand-in: the link is only shown as a QR code; admin.py confirm <token> plays the bot.
        link = "https://t.me/syreno_stub_bot?start=" + token if method == "telegram" else None
        return {"success": True, "token": token, "method": method, "tg_link": link}
    if a in ("register_code", "register_status"):
        src = f if a == "register_code" else req.query
        p = st.pending.get(src.get("token", ""))
        if not p:
            raise ApiError(404, "Заявка устарела, начните регистрацию заново")
        if a == "register_code":
            if p["method"] != "email":
                raise ApiError(400, "Эта заявка подтверждается через Telegram")
            if f.get("resend"):
                send_code(st, p)
                return {"success": True, "confirmed": False, "message": "Код отправлен повторно"}
            if f.get("code", "").strip() != p["code"]:
                raise ApiError(400, "Неверный код")
            return finish_registration(st, req, p["token"])
        if p["confirmed"]:
            return finish_registration(st, req, p["token"])
        return {"success": True, "confirmed": False}
    if a == "logout":
        if req.sid:
            st.sessions.pop(req.sid, None)
        req.set_cookie = "PHPSESSID=deleted; Path=/; Max-Age=0; Secure; HttpOnly"
        return {"success": True}
    if a == "vote_state":
        mid = int(req.query.get("movie_id") or 0)
        return vote_state(st, mid, req.user)
    u = need_user(st, req)
    if a == "vote":
        mid, v = int(f.get("movie_id") or 0), int(f.get("vote") or 0)
        if mid not in st.movies or v not in (-1, 0, 1):
            raise ApiError(400, "Неверный голос")
        if v:
            st.votes[(mid, u["id"])] = v
        else:
            st.votes.pop((mid, u["id"]), None)
        return vote_state(st, mid, u)
    favs = st.favorites.setdefault(u["id"], [])
    if a == "favorites":
        return {"success": True, "favorites": list(favs)}
    if a in ("add_favorite", "remove_favorite"):
        mid = int(f.get("news_id") or 0)
        if mid not in st.movies:
            raise ApiError(404, "Фильм не найден")
        if mid in favs:
            favs.remove(mid)
        if a == "add_favorite":
            favs.insert(0, mid)
        return {"success": True}
    if a == "delete_account":
        if f.get("password", "") != u["password"]:
            raise ApiError(403, "Неверный пароль")
        del st.users[u["id"]]
        for sid in [s for s, uid in st.sessions.items() if uid == u["id"]]:
            del st.sessions[sid]
        for k in [k for k in st.votes if k[1] == u["id"]]:
            del st.votes[k]
        st.favorites.pop(u["id"], None)
        st.progress.pop(u["id"], None)
        st.watched.pop(u["id"], None)
        req.set_cookie = "PHPSESSID=deleted; Path=/; Max-Age=0; Secure; HttpOnly"
        return {"success": True}
    raise ApiError(400, "Неизвестное действие")


# ───────────────────────────── comments ─────────────────────────────

def comment_json(st, c, user):
    mine = bool(user and c["user_id"] == user["id"])
    out = dict(c, is_mine=mine)
    if c["parent_id"] is None:
        out["replies"] = [comment_json(st, r, user) for r in sorted(st.comments.values(), key=lambda r: r["id"])
                          if r["parent_id"] == c["id"]]
    return out


def api_comments(st, req):
    a, f = req.query.get("action"), req.form
    if a == "list":
        mid, page = int(req.query.get("movie_id") or 0), max(1, int(req.query.get("page") or 1))
        all_c = [c for c in st.comments.values() if c["movie_id"] == mid]
        top = sorted((c for c in all_c if c["parent_id"] is None), key=lambda c: -c["id"])
        chunk = top[(page - 1) * PAGE_COMMENTS: page * PAGE_COMMENTS]
        return {"success": True, "items": [comment_json(st, c, req.user) for c in chunk],
                "total": len(top), "total_all": len(all_c)}
    u = need_user(st, req)
    if a == "add":
        mid, text = int(f.get("movie_id") or 0), f.get("text", "").strip()
        if mid not in st.movies:
            raise ApiError(404, "Фильм не найден")
        if not text:
            raise ApiError(400, "Комментарий пустой")
        if len(text) > 2000:
            raise ApiError(400, "Комментарий слишком длинный")
        parent = None
        if f.get("parent_id"):
            p = st.comments.get(int(f["parent_id"]))
            if not p or p["movie_id"] != mid:
                raise ApiError(404, "Комментарий не найден")
            parent = p["parent_id"] or p["id"]     # replies stay one level deep
        return {"success": True, "item": comment_json(st, st.add_comment(mid, u["id"], text, parent), u)}
    if a in ("delete", "report"):
        c = st.comments.get(int(f.get("id") or 0))
        if not c:
            raise ApiError(404, "Комментарий не найден")
        if a == "report":
            st.reports.append({"comment_id": c["id"], "user_id": u["id"], "reason": f.get("reason", "")})
            return {"success": True}
        if c["user_id"] != u["id"]:
            raise ApiError(403, "Можно удалить только свой комментарий")
        for cid in [k for k, r in st.comments.items() if k == c["id"] or r["parent_id"] == c["id"]]:
            del st.comments[cid]
        return {"success": True}
    if a == "replies":
        items = []
        for r in sorted(st.comments.values(), key=lambda r: r["id"]):
            p = st.comments.get(r["parent_id"]) if r["parent_id"] else None
            if p and p["user_id"] == u["id"] and r["user_id"] != u["id"] and r["id"] > u["reply_seen"]:
                m = st.movies[r["movie_id"]]
                items.append({"id": r["id"], "author": r["author"], "text": r["text"], "parent_text": p["text"],
                              "movie_id": m["id"], "title": m["title"], "poster": poster_url(m),
                              "created_at": r["created_at"]})
        return {"success": True, "items": items}
    if a == "replies_seen":
        u["reply_seen"] = max(u["reply_seen"], int(f.get("last_id") or 0))
        return {"success": True}
    raise ApiError(400, "Неизвестное действие")


# ───────────────────────────── rooms ─────────────────────────────

def room_json(st, r):
    t = time.time()
    return {"room_id": r["id"], "collaps_id": r["collaps_id"],
            "movie_id": r["movie_id"], "title": r["title"], "poster": r["poster"], "season": r["season"],
            "episode": r["episode"], "position_ms": r["position_ms"], "playing": r["playing"],
            "updated_at": r["updated_at"],
            "members": [{"id": uid, "name": st.users[uid]["login"] if uid in st.users else "?",
                         "host": uid == r["host_id"],
                         "online": uid in st.users and t - st.users[uid]["seen"] < ONLINE_S}
                        for uid in r["members"]]}


def room_for(st, rid, u, host_only=False):
    r = st.rooms.get(rid)
    if not r:
        raise ApiError(404, "Комната не найдена")
    if u["id"] not in r["members"]:
        raise ApiError(403, "Вы не в этой комнате")
    if host_only and r["host_id"] != u["id"]:
        raise ApiError(403, "Управляет только ведущий")
    return r


def closed():
    return {"success": True, "closed": True, "room": None, "events": [], "last_event": 0}


def set_playback(r, f):
    r.update(season=int(f.get("season") or 1), episode=int(f.get("episode") or 1),
             position_ms=max(0, int(f.get("position_ms") or 0)), playing=f.get("playing") == "1",
             updated_at=now_ms())


def api_room(st, req):
    a, f = req.query.get("action"), req.form
    u = need_user(st, req)
    u["seen"] = time.time()
    if a == "create":
        if not f.get("collaps_id"):
            raise ApiError(400, "Не указан фильм")
        for r in st.rooms.values():           # one room per host at a time
            if r["host_id"] == u["id"] and not r["closed"]:
                r["closed"] = True
        rid = st.next_id()
        r = st.rooms[rid] = {"id": rid, "host_id": u["id"], "collaps_id": int(f["collaps_id"]),
                             "movie_id": int(f.get("movie_id") or 0), "title": f.get("title", ""),
                             "poster": f.get("poster", ""), "members": [u["id"]], "events": [], "closed": False}
        set_playback(r, f)
        return {"success": True, "closed": False, "room": room_json(st, r), "events": [], "last_event": 0}
    if a == "invites":
        out = [{"id": i["id"], "room_id": r["id"], "from_name": st.users[r["host_id"]]["login"],
                "title": r["title"], "poster": r["poster"], "collaps_id": r["collaps_id"],
                "season": r["season"], "episode": r["episode"]}
               for i in st.invites.values() if i["user_id"] == u["id"] and i["state"] == "pending"
               for r in [st.rooms[i["room_id"]]] if not r["closed"]]
        return {"success": True, "invites": out}
    if a == "respond":
        inv = st.invites.get(int(f.get("invite_id") or 0))
        if not inv or inv["user_id"] != u["id"]:
            raise ApiError(404, "Приглашение не найдено")
        r = st.rooms[inv["room_id"]]
        inv["state"] = "accepted" if f.get("accept") == "1" else "declined"
        if inv["state"] == "declined":
            return {"success": True, "closed": r["closed"], "room": None}
        if r["closed"]:
            raise ApiError(410, "Просмотр уже закончился")
        if u["id"] not in r["members"]:
            if len(r["members"]) >= ROOM_MAX:
                raise ApiError(409, "В комнате уже %d человек" % ROOM_MAX)
            r["members"].append(u["id"])
        return {"success": True, "closed": False, "room": room_json(st, r), "events": [], "last_event": 0}
    rid = int(f.get("room_id") or req.query.get("room_id") or 0)
    if rid in st.rooms and st.rooms[rid]["closed"] and a in ("state", "update"):
        return closed()
    r = room_for(st, rid, u, host_only=(a == "update"))
    if a == "invite":
        target = st.user_by_name(f.get("username"))
        if not target:
            raise ApiError(404, "Пользователь не найден")
        if target["id"] == u["id"]:
            raise ApiError(400, "Нельзя пригласить себя")
        if target["id"] in r["members"]:
            raise ApiError(409, "Пользователь уже в комнате")
        if len(r["members"]) >= ROOM_MAX:
            raise ApiError(409, "В комнате уже %d человек" % ROOM_MAX)
        iid = st.next_id()
        st.invites[iid] = {"id": iid, "room_id": rid, "user_id": target["id"], "state": "pending"}
        return {"success": True}
    if a == "state":
        after = int(req.query.get("after") or 0)
        evs = [e for e in r["events"] if e["id"] > after]
        return {"success": True, "closed": False, "room": room_json(st, r), "events": evs,
                "last_event": r["events"][-1]["id"] if r["events"] else after}
    if a == "update":
        set_playback(r, f)
        return {"success": True, "closed": False, "room": room_json(st, r)}
    if a == "react":
        kind = f.get("kind", "")[:32]
        if not kind:
            raise ApiError(400, "Пустая реакция")
        r["events"].append({"id": st.next_id(), "user_id": u["id"], "name": u["login"], "kind": kind})
        return {"success": True}
    if a == "leave":
        if r["host_id"] == u["id"]:
            r["closed"] = True
        else:
            r["members"].remove(u["id"])
        return {"success": True}
    raise ApiError(400, "Неизвестное действие")


# ───────────────────────────── feedback, progress, presence, crash ─────────────────────────────

def feedback_json(st, fb):
    m = st.movies.get(fb["movie_id"] or 0)
    return {"id": fb["id"], "category": fb["category"], "message": fb["message"],
            "movie_title": m["title"] if m else None, "season": fb["season"], "episode": fb["episode"],
            "status": "answered" if fb["reply"] else "new",
            "status_label": "Есть ответ" if fb["reply"] else "Принято", "reply": fb["reply"],
            "replied_at": fb["replied_at"], "reply_read": fb["reply_read"], "created_at": fb["created_at"]}


def int_or_none(v):
    return int(v) if v not in (None, "") else None


def api_feedback(st, req):
    a, f = req.query.get("action"), req.form
    cid = f.get("client_id") or req.query.get("client_id") or ""
    if not cid:
        raise ApiError(400, "Не указан client_id")
    if a == "send":
        cat = f.get("category") or f.get("type")
        if not cat:
            raise ApiError(400, "Выберите тему обращения")
        fid = st.next_id()
        st.feedback[fid] = {"id": fid, "client_id": cid, "category": cat, "message": f.get("message") or None,
                            "movie_id": int_or_none(f.get("movie_id")), "season": int_or_none(f.get("season")),
                            "episode": int_or_none(f.get("episode")), "app_version": f.get("app_version"),
                            "device": f.get("device"), "user_id": req.user and req.user["id"],
                            "reply": None, "replied_at": None, "reply_read": False,
                            "created_at": int(time.time())}
        return {"success": True, "id": fid}
    if a == "list":
        mine = sorted((x for x in st.feedback.values() if x["client_id"] == cid), key=lambda x: -x["id"])
        return {"success": True, "items": [feedback_json(st, x) for x in mine]}
    if a == "mark_read":
        for i in (f.get("ids") or "").split(","):
            fb = st.feedback.get(int(i)) if i.strip().isdigit() else None
            if fb and fb["client_id"] == cid and fb["reply"]:
                fb["reply_read"] = True
        return {"success": True}
    raise ApiError(400, "Неизвестное действие")


def api_progress(st, req):
    a, f = req.query.get("action"), req.form
    u = need_user(st, req)
    items, watched = st.progress.setdefault(u["id"], {}), st.watched.setdefault(u["id"], set())
    if a == "list":
        return {"success": True, "items": sorted(items.values(), key=lambda x: -x["updated_at"]),
                "watched": [list(w) for w in sorted(watched)]}
    if a == "push":
        try:
            new = json.loads(f.get("items") or f.get("progress") or "[]")
            marks = json.loads(f.get("watched") or "[]")
        except ValueError:
            raise ApiError(400, "Неверный формат данных")
        for it in new:
            c = int(it.get("collaps_id") or 0)
            if c > 0 and int(it.get("updated_at") or 0) >= items.get(c, {}).get("updated_at", 0):
                items[c] = it
        watched.update(tuple(int(x) for x in w) for w in marks if len(w) == 3)
        return {"success": True, "saved": len(new)}
    if a == "remove":
        if f.get("all") == "1":
            items.clear()
            watched.clear()
        elif f.get("collaps_id"):
            items.pop(int(f["collaps_id"]), None)
        else:
            raise ApiError(400, "Не указано, что удалить")
        return {"success": True}
    raise ApiError(400, "Неизвестное действие")


def api_presence(st, req):
    f = dict(req.query, **req.form)
    if req.user:
        req.user["seen"] = time.time()
    st.presence = (st.presence + [{"user_id": req.user and req.user["id"], "client_id": f.get("client_id"),
                                   "activity": f.get("activity"), "at": int(time.time())}])[-100:]
    return {"success": True, "server_time": now_ms()}


def api_crash(st, req):
    if not req.form.get("stack"):
        raise ApiError(400, "Пустой отчёт")
    st.crashes.append(dict(req.form, received_at=int(time.time())))
    return {"success": True, "id": len(st.crashes)}


# ───────────────────────────── ad server stand-in ─────────────────────────────

def api_ad(st, req):
    a, ad = req.query.get("action", "ad"), st.ad
    if a == "config":
        return {"success": True, "enabled": True, "interval_min": ad["interval_min"],
                "ad_url": BASE + "api_ad.php?action=ad"}
    beacon = BASE + "ad/beacon?id=%d&e=" % ad["id"]
    return {"success": True, "ad": {
        "id": ad["id"], "media_url": CLIP, "duration_ms": 24000, "skip_after_ms": ad["skip_after_ms"],
        "external": ad["external"], "click_url": ad["click_url"], "impressions": [beacon + "impression"],
        "tracking": {e: [beacon + e] for e in ("start", "firstQuartile", "midpoint", "thirdQuartile",
                                               "complete", "skip", "click")}}}


# ───────────────────────────── HTTP plumbing ─────────────────────────────

class Req:
    def __init__(self, method, host, url, body, cookie_header, st):
        parts = urlsplit(url)
        self.method, self.host, self.path = method, host, parts.path
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.form = {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"),
                                                   keep_blank_values=True).items()}
        self.set_cookie = None
        jar = http.cookies.SimpleCookie()
        try:
            jar.load(cookie_header or "")
        except http.cookies.CookieError:
            pass
        self.sid = jar["PHPSESSID"].value if "PHPSESSID" in jar else None
        self.user = st.users.get(st.sessions.get(self.sid))


API_ROUTES = {"/api_tubus.php": api_tubus, "/api_auth.php": api_auth, "/api_comments.php": api_comments,
              "/api_room.php": api_room, "/api_feedback.php": api_feedback, "/api_progress.php": api_progress,
              "/api_presence.php": api_presence, "/api_ad.php": api_ad}
TYPES = {".m3u8": "application/vnd.apple.mpegurl", ".ts": "video/mp2t", ".png": "image/png",
         ".apk": "application/vnd.android.package-archive", ".json": "application/json"}


class Server:
    def __init__(self, st):
        self.st = st
        self.posters = {}
        up = st.update
        self.apk_path = os.path.join(HERE, up["apk_file"])
        with open(self.apk_path, "rb") as fh:
            self.apk_sha = hashlib.sha256(fh.read()).hexdigest()

    def json(self, obj, status=200):
        return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode(), {}

    def file(self, path):
        real = os.path.realpath(path)
        if not real.startswith(HERE + os.sep) or not os.path.isfile(real):
            return self.json({"success": False, "message": "Не найдено"}, 404)
        with open(real, "rb") as fh:
            return 200, TYPES.get(os.path.splitext(real)[1], "application/octet-stream"), fh.read(), {}

    def handle(self, method, host, url, body=b"", cookie=None):
        """Returns (status, content type, body, extra headers)."""
        st = self.st
        with st.lock:
            req = Req(method, host, url, body, cookie, st)
            try:
                res = self.route(req)
            except ApiError as e:
                res = self.json({"success": False, "message": e.message}, e.status)
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                res = self.json({"success": False, "message": "Неверный запрос (%s)" % e}, 400)
            except Exception:
                traceback.print_exc()
                res = self.json({"success": False, "message": "Ошибка сервера"}, 500)
            if req.set_cookie:
                res[3]["Set-Cookie"] = req.set_cookie
            return res

    def route(self, req):
        st, p = self.st, req.path
        if req.host == API:
            if p in API_ROUTES:
                return self.json(API_ROUTES[p](st, req))
            if p.startswith("/media/"):
                return self.file(os.path.join(HERE, "media", p[len("/media/"):]))
            m = re.fullmatch(r"/posters/(\d+)\.png", p)
            if m and int(m.group(1)) in st.movies:
                mid = int(m.group(1))
                if mid not in self.posters:
                    self.posters[mid] = png(40, 60, rgb_of(st.movies[mid]["color"]))
                return 200, "image/png", self.posters[mid], {"Cache-Control": "max-age=86400"}
            if p == "/ad/beacon":
                key = "%s:%s" % (req.query.get("id", "?"), req.query.get("e", "?"))
                st.beacons[key] = st.beacons.get(key, 0) + 1
                return 204, "text/plain", b"", {}
            if p == "/ad/click":
                return 200, "text/html; charset=utf-8", "<h1>Реклама</h1>".encode(), {}
            if p.startswith("/admin/"):
                return self.json(admin(self, req))
        elif req.host == CRASH and p == "/api_crash.php":
            return self.json(api_crash(st, req))
        elif req.host == UPDATES:
            if p == "/update/version.json":
                up = st.update
                url = "https://%s/update/%s" % (UPDATES, os.path.basename(up["apk_file"]))
                return self.json({"version_code": up["version_code"], "version_name": up["version_name"],
                                  "apk": url, "sha256": self.apk_sha, "mandatory": up["mandatory"],
                                  "notes": up["notes"], "site": up["site"],
                                  "size": os.path.getsize(self.apk_path)})
            if p == "/update/" + os.path.basename(st.update["apk_file"]):
                return self.file(self.apk_path)
        elif req.host == PROXY and p == "/proxy.php":
            return self.proxy(req.query.get("url", ""))
        return self.json({"success": False, "message": "Не найдено"}, 404)

    def proxy(self, target):
        """Fetches one of the stub's own URLs and passes it on; playlists get proxied segment URLs."""
        u = urlsplit(target)
        if u.scheme != "https" or u.hostname not in HOSTS or u.hostname == PROXY:
            return self.json({"success": False, "message": "Источник недоступен"}, 502)
        status, ctype, body, _h = self.handle("GET", u.hostname, u.path + ("?" + u.query if u.query else ""))
        if status == 200 and (u.path.endswith(".m3u8") or "mpegurl" in ctype):
            def prox(ref):
                return "https://%s/proxy.php?url=%s" % (PROXY, quote(urljoin(target, ref), safe=""))
            lines = []
            for line in body.decode("utf-8").splitlines():
                if line and not line.startswith("#"):
                    line = prox(line.strip())
                else:
                    line = re.sub(r'URI="([^"]+)"', lambda m: 'URI="%s"' % prox(m.group(1)), line)
                lines.append(line)
            body = ("\n".join(lines) + "\n").encode()
        return status, ctype, body, {}


# ───────────────────────────── operator (admin) ─────────────────────────────

def admin(server, req):
    """Operator commands for the tester; admin.py calls these. Local only (the server binds 127.0.0.1)."""
    st, cmd, q = server.st, req.path[len("/admin/"):], dict(req.query, **req.form)
    if cmd == "reset":
        st.reset()
        return {"success": True}
    if cmd == "code":                       # the last e-mail code "sent" to an address or token
        who = q.get("to", "")
        sent = [m for m in st.outbox if who in (m["to"], m["token"])]
        if not sent:
            raise ApiError(404, "Кодов для %s не отправлялось" % who)
        return dict(sent[-1], success=True)
    if cmd == "confirm":                    # the Telegram bot stand-in: the user pressed Start
        p = st.pending.get(q.get("token", ""))
        if not p or p["method"] != "telegram":
            raise ApiError(404, "Нет такой заявки через Telegram")
        p["confirmed"] = True
        return {"success": True}
    if cmd == "feedback":
        return {"success": True, "items": [dict(x, **feedback_json(st, x)) for x in st.feedback.values()]}
    if cmd == "reply":
        fb = st.feedback.get(int(q.get("id") or 0))
        if not fb:
            raise ApiError(404, "Обращение не найдено")
        fb.update(reply=q.get("text", ""), replied_at=int(time.time()), reply_read=False)
        return {"success": True, "item": feedback_json(st, fb)}
    if cmd == "as":                         # act as another user: any API call with that user's session
        u = st.user_by_name(q.pop("user", ""))
        if not u:
            raise ApiError(404, "Пользователь не найден")
        target = q.pop("path", "")
        sid = next((s for s, uid in st.sessions.items() if uid == u["id"]), None)
        if sid is None:
            sid = secrets.token_hex(16)
            st.sessions[sid] = u["id"]
        body = "&".join("%s=%s" % (quote(k), quote(v)) for k, v in q.items()).encode()
        status, _c, out, _h = server.handle("POST", API, "/" + target.lstrip("/"), body, "PHPSESSID=" + sid)
        return {"success": status < 400, "status": status, "answer": json.loads(out)}
    if cmd == "beacons":
        return {"success": True, "beacons": st.beacons}
    if cmd == "crashes":
        return {"success": True, "crashes": st.crashes}
    if cmd == "state":
        return {"success": True, "users": [auth_user(u) for u in st.users.values()],
                "rooms": [dict(room_json(st, r), closed=r["closed"]) for r in st.rooms.values()],
                "invites": list(st.invites.values()), "reports": st.reports, "presence": st.presence[-10:],
                "pending": list(st.pending.values())}
    raise ApiError(404, "Неизвестная команда")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "SyrenoStub/1.0"

    def serve(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = (self.headers.get("Host") or API).split(":")[0].lower()
        if host in ("localhost", "127.0.0.1"):
            host = API
        status, ctype, out, extra = self.server.app.handle(self.command, host, self.path, body,
                                                           self.headers.get("Cookie"))
        self.send_response(status)            # adds the Date header
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(out)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(out)

    do_GET = do_POST = do_HEAD = serve

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-",
                                      fmt % args))


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        request.do_handshake()               # in the worker thread, not in accept()
        super().finish_request(request, client_address)

    def handle_error(self, request, client_address):
        err = sys.exc_info()[1]
        if not isinstance(err, (ssl.SSLError, ConnectionError, TimeoutError)):
            super().handle_error(request, client_address)


# ───────────────────────────── certificates and start ─────────────────────────────

def run(cmd, cwd):
    subprocess.run(cmd, cwd=cwd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def make_tls(sd):
    """A CA, a server certificate for the four host names, a PKCS12 trust store and a hosts file."""
    if not os.path.exists(os.path.join(sd, "server.crt")):
        run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.crt",
             "-days", "3650", "-subj", "/CN=Syreno stub CA", "-addext", "basicConstraints=critical,CA:TRUE",
             "-addext", "keyUsage=critical,keyCertSign,cRLSign"], sd)
        with open(os.path.join(sd, "server.ext"), "w") as fh:
            fh.write("basicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n"
                     "keyUsage=critical,digitalSignature,keyEncipherment\nsubjectAltName=%s,DNS:localhost,"
                     "IP:127.0.0.1\n" % ",".join("DNS:" + h for h in HOSTS))
        run(["openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "server.key", "-out", "server.csr",
             "-subj", "/CN=" + API], sd)
        run(["openssl", "x509", "-req", "-in", "server.csr", "-CA", "ca.crt", "-CAkey", "ca.key", "-set_serial",
             str(secrets.randbits(63)), "-days", "825", "-extfile", "server.ext", "-out", "server.crt"], sd)
        if os.path.exists(os.path.join(sd, "truststore.p12")):
            os.remove(os.path.join(sd, "truststore.p12"))
    if not os.path.exists(os.path.join(sd, "truststore.p12")):
        run(["keytool", "-importcert", "-noprompt", "-alias", "syreno-stub-ca", "-file", "ca.crt", "-keystore",
             "truststore.p12", "-storetype", "PKCS12", "-storepass", "changeit"], sd)
    with open(os.path.join(sd, "hosts"), "w") as fh:
        fh.write("127.0.0.1 localhost\n127.0.0.1 %s\n" % " ".join(HOSTS))
    with open(os.path.join(sd, "jvm.args"), "w") as fh:
        fh.write("-Djdk.net.hosts.file=%s/hosts -Djavax.net.ssl.trustStore=%s/truststore.p12 "
                 "-Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12\n" % (sd, sd))


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--state-dir", default=os.path.join(HERE, "run"))
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--quiet", action="store_true", help="no per-request log lines")
    args = ap.parse_args()
    sd = os.path.abspath(args.state_dir)
    os.makedirs(sd, exist_ok=True)
    ready = os.path.join(sd, "ready")
    if os.path.exists(ready):
        os.remove(ready)
    make_tls(sd)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(sd, "server.crt"), os.path.join(sd, "server.key"))
    httpd = TLSServer((args.bind, args.port), Handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    httpd.app = Server(State(args.data))
    if args.quiet:
        Handler.log_message = lambda *a: None
    with open(ready, "w") as fh:
        fh.write("https://%s:%d pid %d\n" % (args.bind, args.port, os.getpid()))
    atexit.register(lambda: os.path.exists(ready) and os.remove(ready))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("stub server listening on https://%s:%d (state dir %s)" % (args.bind, args.port, sd), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
