#!/usr/bin/env python3
"""Local stand-in for the vendor's servers (http://www.vendor.example) that Galretia talks to.

It stands in for:
  * the file server: software updates (version.txt, update.xml, last/..., install/...), firmware,
    podcast / RSS / radio catalogues and feeds, regpartners.xml ... any file under --root is served
    (byte ranges honoured, for resumed downloads);
  * register.php, the registration server: it ALWAYS refuses. Activation requests (cmd=activate)
    get "GALRETIA,-3,refused", registration requests get "GALRETIA,-2,refused", whatever they hold;
  * check.php, the phone-home script: empty answer;
  * cddb.cgi, the CD database (CDDB protocol over HTTP: "cddb query" then "cddb read"), answered
    from <root>/cddb.json;
  * onca/xml and search, the album-art web service (ItemSearch answer with Small/Medium/LargeImage
    URLs) and its search page, answered from <root>/albumart.json;
  * podstat.php, the podcast statistics: accepted and logged;
  * the KapServer pages of the Kapsys devices (<KapServer>action/...): isregistered.php, synclogin.php
    and login.php check the device number (KN) and the id Base64(md5(KN + password)) sent against the
    accounts of <root>/kapserver.json; synctree.php compares the tree of the device posted with the
    files of <KapServer>devices/<KN>/ under --root and answers those the device lacks (or holds with
    another size or older); the logout page answers HTML. The device registration page stays refused.
Dynamic services are found by the last part of the path, whatever the folders before it.

Usage: python3 stubs/vendor-server/vendor_server.py --port 8089 --root <folder>
It binds 127.0.0.1 only. Start Galretia with -DVENDOR_SERVER=http://127.0.0.1:8089 so that the
http://www.vendor.example addresses of its settings go to this server.
Python 3 standard library only.
"""

import argparse
import base64
import hashlib
import html
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit, unquote


def log(message):
    sys.stderr.write(message + "\n")
    sys.stderr.flush()


def load_json(root, name, key):
    """List `key` of the JSON data file `name` in the root folder ([] if missing or invalid)."""
    path = os.path.join(root, name)
    try:
        with open(path, encoding="utf-8") as data:
            return json.load(data).get(key, [])
    except (OSError, ValueError) as error:
        log("cannot read %s: %s" % (path, error))
        return []


# ---------------------------------------------------------------------------------------------
# CDDB

def xmcd_entry(disc):
    """The CDDB database entry (xmcd format) of a disc of cddb.json."""
    lines = ["# xmcd", "#"]
    if disc.get("offsets"):
        lines.append("# Track frame offsets:")
        lines += ["#\t%d" % offset for offset in disc["offsets"]]
        lines.append("#")
    if disc.get("length"):
        lines += ["# Disc length: %d seconds" % disc["length"], "#"]
    lines.append("DISCID=%s" % disc["discid"])
    lines.append("DTITLE=%s / %s" % (disc.get("artist", ""), disc.get("album", "")))
    lines.append("DYEAR=%s" % disc.get("year", ""))
    lines.append("DGENRE=%s" % disc.get("genre", ""))
    for number, title in enumerate(disc.get("tracks", [])):
        lines.append("TTITLE%d=%s" % (number, title))
    lines.append("EXTD=")
    for number in range(len(disc.get("tracks", []))):
        lines.append("EXTT%d=" % number)
    lines.append("PLAYORDER=")
    return lines


def dtitle(disc):
    return "%s / %s" % (disc.get("artist", ""), disc.get("album", ""))


def cddb_answer(root, command):
    """Lines answering a CDDB command ("cddb query ..." / "cddb read ...")."""
    words = command.split()
    discs = load_json(root, "cddb.json", "discs")
    if len(words) >= 3 and words[0].lower() == "cddb" and words[1].lower() == "query":
        disc_id = words[2].lower()
        found = [d for d in discs if str(d.get("discid", "")).lower() == disc_id]
        if not found:
            return ["202 No match for disc ID %s." % disc_id]
        if len(found) == 1:
            disc = found[0]
            return ["200 %s %s %s" % (disc["category"], disc["discid"], dtitle(disc))]
        return (["210 Found exact matches, list follows (until terminating `.')"]
                + ["%s %s %s" % (d["category"], d["discid"], dtitle(d)) for d in found] + ["."])
    if len(words) >= 4 and words[0].lower() == "cddb" and words[1].lower() == "read":
        category, disc_id = words[2].lower(), words[3].lower()
        for disc in discs:
            if str(disc.get("discid", "")).lower() == disc_id and disc.get("category", "").lower() == category:
                return (["210 %s %s CD database entry follows (until terminating `.')" % (category, disc_id)]
                        + xmcd_entry(disc) + ["."])
        return ["401 %s %s No such CD entry in database." % (category, disc_id)]
    return ["500 Unrecognized command."]


# ---------------------------------------------------------------------------------------------
# Album art

def matching_albums(root, artist, album, keywords):
    """Albums of albumart.json matching the words asked (case ignored, parts of names accepted)."""
    artist, album, keywords = artist.lower().strip(), album.lower().strip(), keywords.lower().strip()
    if not (artist or album or keywords):
        return []
    found = []
    for entry in load_json(root, "albumart.json", "albums"):
        entry_artist = entry.get("artist", "").lower()
        entry_album = entry.get("album", "").lower()
        if artist and artist not in entry_artist:
            continue
        if album and album not in entry_album:
            continue
        if keywords and not all(word in entry_artist + " " + entry_album for word in keywords.split()):
            continue
        found.append(entry)
    return found


def absolute_url(host, url):
    """Image addresses of the data file may be relative to this server."""
    if url.startswith("http://") or url.startswith("https://"):
        return url
    return "http://%s/%s" % (host, url.lstrip("/"))


def album_art_xml(host, albums):
    """ItemSearch answer listing the pictures of the albums."""
    parts = ['<?xml version="1.0" encoding="UTF-8"?>', "<ItemSearchResponse>", "<Items>",
             "<Request><IsValid>True</IsValid></Request>",
             "<TotalResults>%d</TotalResults>" % len(albums)]
    for number, entry in enumerate(albums):
        parts.append("<Item><ASIN>STANDIN%04d</ASIN>" % number)
        for tag, key, size in (("SmallImage", "small", 75), ("MediumImage", "medium", 160),
                               ("LargeImage", "large", 500)):
            if entry.get(key):
                parts.append('<%s><URL>%s</URL><Height Units="pixels">%d</Height>'
                             '<Width Units="pixels">%d</Width></%s>'
                             % (tag, html.escape(absolute_url(host, entry[key])), size, size, tag))
        parts.append("<ItemAttributes><Artist>%s</Artist><Title>%s</Title></ItemAttributes></Item>"
                     % (html.escape(entry.get("artist", "")), html.escape(entry.get("album", ""))))
    parts += ["</Items>", "</ItemSearchResponse>"]
    return "\n".join(parts) + "\n"


def album_search_page(host, keywords, albums):
    """Search page opened in a browser: the albums matching the keywords, with their pictures."""
    rows = []
    for entry in albums:
        picture = entry.get("large") or entry.get("medium") or entry.get("small") or ""
        rows.append('<li>%s - %s<br><a href="%s"><img src="%s" alt="" height="160"></a></li>'
                    % (html.escape(entry.get("artist", "")), html.escape(entry.get("album", "")),
                       html.escape(absolute_url(host, picture)), html.escape(absolute_url(host, picture))))
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Album art</title></head><body>"
            "<h1>Album art: %s</h1><ul>%s</ul></body></html>\n"
            % (html.escape(keywords), "".join(rows) or "<li>No album found</li>"))


# ---------------------------------------------------------------------------------------------
# KapServer

def kapsys_id(kn, password):
    """The id the program sends for a device and a password: Base64(md5 hex(KN + password)), no '='."""
    digest = hashlib.md5((kn + password).encode("utf-8")).hexdigest()
    return base64.b64encode(digest.encode("ascii")).decode("ascii").rstrip("=")


def kapsys_account(root, kn=None, user_id=None):
    """The account of kapserver.json with this KN (and this id when given), or None."""
    for account in load_json(root, "kapserver.json", "accounts"):
        account_kn = str(account.get("kn", ""))
        if kn is not None and account_kn != kn:
            continue
        if user_id is not None and kapsys_id(account_kn, str(account.get("password", ""))) != user_id:
            continue
        return account
    return None


def kapsys_login(root, kn, user_id):
    """Answer of synclogin.php."""
    if kapsys_account(root, kn) is None:
        return "NEWUSER"
    if kapsys_account(root, kn, user_id) is None:
        return "BADPASSWORD"
    return "OK"


def kapsys_files_to_send(root, server_path, kn, tree):
    """(path on the server, path on the device) of the device's files of the server the tree lacks."""
    held = {}
    for line in tree.splitlines():
        item = line.split("\t")
        if len(item) == 3 and item[1].isdigit() and item[2].isdigit():
            held[item[0]] = (int(item[1]), int(item[2]))
    folder = os.path.join(root, server_path.strip("/"), "devices", kn)
    found = []
    for parent, _, names in os.walk(folder):
        for name in sorted(names):
            path = os.path.join(parent, name)
            relative = os.path.relpath(path, folder).replace(os.sep, "/")
            size, modified = os.path.getsize(path), int(os.path.getmtime(path) * 1000)
            if relative not in held or held[relative][0] != size or held[relative][1] < modified:
                found.append(("%s/devices/%s/%s" % (server_path.rstrip("/"), kn, relative), relative))
    return sorted(found, key=lambda item: item[1])


def kapsys_page(title, text):
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>"
            "<h1>%s</h1><p>%s</p></body></html>\n" % (html.escape(title), html.escape(title), html.escape(text)))


# ---------------------------------------------------------------------------------------------
# HTTP

class VendorHandler(BaseHTTPRequestHandler):
    server_version = "VendorStandIn/1.0"
    root = "."

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))

    # -- helpers --------------------------------------------------------------------------------

    def send_text(self, text, content_type="text/plain; charset=utf-8", status=200):
        body = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def params(self):
        """Parameters of the query string (and of a form body for POST)."""
        values = parse_qs(urlsplit(self.path).query, keep_blank_values=True)
        if self.command == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
            for key, value in parse_qs(body, keep_blank_values=True).items():
                values.setdefault(key, []).extend(value)
        return {key: value[0] for key, value in values.items()}

    def host(self):
        return self.headers.get("Host") or "%s:%d" % self.server.server_address

    # -- routing --------------------------------------------------------------------------------

    def do_GET(self):
        self.route()

    def do_HEAD(self):
        self.route()

    def do_POST(self):
        if not self.route_service():
            self.send_error(404)

    def route(self):
        if not self.route_service():
            self.serve_file()

    def route_service(self):
        """Answers the dynamic services; False when the path is none of them."""
        path = unquote(urlsplit(self.path).path)
        if path.endswith("register.php"):
            params = self.params()
            if params.get("cmd", "").lower() == "activate":
                answer = "GALRETIA,-3,refused\n"
            else:
                answer = "GALRETIA,-2,refused\n"
            log("register.php refused: %s" % params)
            self.send_text(answer)
        elif path.endswith("check.php"):
            log("check.php: %s" % self.params())
            self.send_text("")
        elif path.endswith("cddb.cgi"):
            command = self.params().get("cmd", "")
            lines = cddb_answer(self.root, command)
            log("cddb %r -> %s" % (command, lines[0]))
            self.send_text("\n".join(lines) + "\n")
        elif path.endswith("onca/xml"):
            params = self.params()
            albums = matching_albums(self.root, params.get("Artist", ""), params.get("Title", ""),
                                     params.get("Keywords", ""))
            log("album art %s -> %d album(s)" % (params, len(albums)))
            self.send_text(album_art_xml(self.host(), albums), "text/xml; charset=utf-8")
        elif path.rstrip("/").endswith("/search"):
            keywords = self.params().get("field-keywords", "")
            albums = matching_albums(self.root, "", "", keywords)
            self.send_text(album_search_page(self.host(), keywords, albums), "text/html; charset=utf-8")
        elif path.endswith("podstat.php"):
            log("STATISTICS %s" % self.params())
            self.send_text("")
        elif path.endswith("/action/isregistered.php"):
            kn = self.params().get("kn", "")
            self.send_text("1" if kapsys_account(self.root, kn) is not None else "0")
        elif path.endswith("/action/synclogin.php"):
            params = self.params()
            answer = kapsys_login(self.root, params.get("kn", ""), params.get("id", ""))
            log("KapServer login %s -> %s" % (params.get("kn", ""), answer))
            self.send_text(answer)
        elif path.endswith("/action/synctree.php"):
            params = self.params()
            kn = params.get("kn", "")
            answer = kapsys_login(self.root, kn, params.get("id", ""))
            if answer != "OK":
                self.send_text(answer)
                return True
            server_path = path[:-len("action/synctree.php")]
            files = kapsys_files_to_send(self.root, server_path, kn, params.get("tree", ""))
            log("KapServer tree of %s: %d file(s) to send" % (kn, len(files)))
            self.send_text("".join(["OK\n"] + ["%s\t%s\n" % (absolute_url(self.host(), quote(url)), relative)
                                               for url, relative in files]))
        elif path.endswith("/action/login.php"):
            account = kapsys_account(self.root, user_id=self.params().get("id", ""))
            if account is None:
                self.send_text(kapsys_page("My Kapsys", "Login failed: unknown device or password."),
                               "text/html; charset=utf-8")
            else:
                self.send_text(kapsys_page("My Kapsys", "Logged in: device %s." % account.get("kn", "")),
                               "text/html; charset=utf-8")
        elif path.endswith("/index.php") and self.params().get("fuseAction", "") == "logout":
            self.send_text(kapsys_page("My Kapsys", "Logged out."), "text/html; charset=utf-8")
        else:
            return False
        return True

    def serve_file(self):
        """Sends a file of the root folder (byte ranges honoured)."""
        relative = unquote(urlsplit(self.path).path).lstrip("/")
        root = os.path.realpath(self.root)
        path = os.path.realpath(os.path.join(root, relative))
        if path != root and not path.startswith(root + os.sep):
            self.send_error(403)
            return
        if os.path.isdir(path):
            path = os.path.join(path, "index.html")
        if not os.path.isfile(path):
            self.send_error(404)
            return
        size = os.path.getsize(path)
        start, end = 0, size - 1
        ranged = self.headers.get("Range", "")
        if ranged.startswith("bytes="):
            first, _, last = ranged[len("bytes="):].split(",")[0].partition("-")
            try:
                if first:
                    start = int(first)
                    end = int(last) if last else size - 1
                else:
                    start = max(0, size - int(last))
            except ValueError:
                start, end, ranged = 0, size - 1, ""
            if ranged and start >= size:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            end = min(end, size - 1)
        self.send_response(206 if ranged.startswith("bytes=") else 200)
        if path.endswith(".php"):
            content_type = "text/html; charset=utf-8"
        else:
            content_type = mimetypes.guess_type(path)[0] or "application/octet-stream"
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        if ranged.startswith("bytes="):
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.send_header("Last-Modified", self.date_time_string(int(os.path.getmtime(path))))
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(path, "rb") as data:
            data.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = data.read(min(65536, left))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)


def main():
    parser = argparse.ArgumentParser(description="Local stand-in for the vendor's servers used by Galretia.")
    parser.add_argument("--port", type=int, default=8089, help="port to listen on (default 8089)")
    parser.add_argument("--root", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"),
                        help="folder served, holding cddb.json and albumart.json (default: data/ next to this file)")
    args = parser.parse_args()
    VendorHandler.root = os.path.abspath(args.root)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), VendorHandler)
    log("vendor stand-in serving %s on http://127.0.0.1:%d/" % (VendorHandler.root, args.port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
