-- Schema of the IOS_CM_TAGS asset, the tag database that TaggingRequest copies on first use.
-- Make the asset from it with: python3 -c "import sqlite3,sys; sqlite3.connect(sys.argv[1]).executescript(open(sys.argv[2]).read())" IOS_CM_TAGS IOS_CM_TAGS.sql
CREATE TABLE cm_cjuid (cjuid_id INTEGER PRIMARY KEY, cjuid_string TEXT, cjsid_string TEXT, udid_string TEXT, cmTPset INTEGER NOT NULL DEFAULT 0);
CREATE TABLE cm_tags (tag_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_string TEXT);
CREATE TABLE cm_tagSet (tag_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_string TEXT);
PRAGMA user_version = 3;
