#!/usr/bin/env python3
"""Builds the bundled template database (the asset INVITATIONMAKER_DB.db) from its SQL source."""
import os
import sqlite3
import sys

src, out = sys.argv[1], sys.argv[2]
if os.path.exists(out):
    os.remove(out)
con = sqlite3.connect(out)
with open(src, encoding="utf-8") as f:
    con.executescript(f.read())
con.commit()
con.close()
