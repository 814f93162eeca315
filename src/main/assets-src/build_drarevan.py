#!/usr/bin/env python3
"""Builds src/main/assets/drarevan.mp3 (a zip with one entry, drarevan_3.db) from drarevan.sql.
Run from anywhere: python3 src/main/assets-src/build_drarevan.py"""
import os, sqlite3, tempfile, zipfile
here = os.path.dirname(os.path.abspath(__file__))
with tempfile.TemporaryDirectory() as tmp:
    db = os.path.join(tmp, "drarevan_3.db")
    con = sqlite3.connect(db)
    con.executescript(open(os.path.join(here, "drarevan.sql"), encoding="utf-8").read())
    con.commit()
    con.close()
    with zipfile.ZipFile(os.path.join(here, "..", "assets", "drarevan.mp3"), "w", zipfile.ZIP_DEFLATED) as z:
        z.write(db, "drarevan_3.db")
