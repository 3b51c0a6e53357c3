-- The app database (src/main/res/raw/db.zip) as manager/DatabaseManager.kt reads it; consonant
-- holds the searchable name (routeNo or bstopnm) in the form the app's search keyword takes.
CREATE TABLE route (_id INTEGER PRIMARY KEY, area INTEGER, routeId TEXT, routeNo TEXT, routeType TEXT, routeDir TEXT, meta TEXT, consonant TEXT);
CREATE TABLE bus_stop (_id INTEGER PRIMARY KEY, area INTEGER, bstopid TEXT, shortBstopid TEXT, bstopnm TEXT, direction TEXT, latitude REAL, longitude REAL, meta TEXT, consonant TEXT);
