#!/usr/bin/env python3
"""Operator (tester) commands for the stub server (server.py); each calls https://cinema-api.example/admin/...

  admin.py code <e-mail|token>          the last e-mail code the stub "sent"
  admin.py confirm <token>              the Telegram bot stand-in: confirm a registration token
  admin.py feedback                     all feedback items
  admin.py reply <feedback id> <text>   answer a feedback item
  admin.py as <user> <api path?action=...> [field=value ...]
                                        any API call as that user, e.g.
      admin.py as friend 'api_room.php?action=create' collaps_id=5101 movie_id=101 title=X season=1 episode=1
      admin.py as friend 'api_room.php?action=invite' room_id=7 username=demo
      admin.py as friend 'api_comments.php?action=add' movie_id=101 text=Привет parent_id=2
  admin.py beacons | crashes | state    ad beacon counts, crash reports, users/rooms/invites/registrations
  admin.py reset                        reload data.json and drop all state
Options: --state-dir DIR (default stubs/server/run, for ca.crt), --port 443.
"""
import argparse, http.client, json, os, socket, ssl, sys
from urllib.parse import quote, urlencode

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = "cinema-api.example"


def main():
    ap = argparse.ArgumentParser(usage=__doc__)
    ap.add_argument("--state-dir", default=os.path.join(HERE, "run"))
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("cmd")
    ap.add_argument("args", nargs="*")
    a = ap.parse_args()
    c, x = a.cmd, a.args
    if c == "code" and len(x) == 1:
        path, form = "code?to=" + quote(x[0]), None
    elif c == "confirm" and len(x) == 1:
        path, form = "confirm", {"token": x[0]}
    elif c == "reply" and len(x) >= 2:
        path, form = "reply", {"id": x[0], "text": " ".join(x[1:])}
    elif c == "as" and len(x) >= 2:
        path, form = "as", dict([("user", x[0]), ("path", x[1])] + [kv.split("=", 1) for kv in x[2:]])
    elif c in ("feedback", "beacons", "crashes", "state", "reset") and not x:
        path, form = c, ({} if c == "reset" else None)
    else:
        sys.exit(__doc__)
    ctx = ssl.create_default_context(cafile=os.path.join(a.state_dir, "ca.crt"))
    conn = http.client.HTTPSConnection(HOST, a.port, context=ctx)
    # The name is not in /etc/hosts: connect to 127.0.0.1 but keep the host name for TLS and Host.
    conn.sock = ctx.wrap_socket(socket.create_connection(("127.0.0.1", a.port)), server_hostname=HOST)
    body = None if form is None else urlencode(form)
    conn.request("GET" if form is None else "POST", "/admin/" + path, body,
                 {"Content-Type": "application/x-www-form-urlencoded"} if body is not None else {})
    r = conn.getresponse()
    print(json.dumps(json.loads(r.read()), ensure_ascii=False, indent=2))
    sys.exit(0 if r.status < 400 else 1)


if __name__ == "__main__":
    main()
