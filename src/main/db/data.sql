-- Stops and routes of the app database, as the scrapers print them (DataObject.sqlForInsertToLegacyDB).
INSERT INTO route (area, routeid, routeno, routetype, routedir, meta) VALUES (1, '165000001', '1', '3', '송도 ~ 서창동', NULL);
INSERT INTO route (area, routeid, routeno, routetype, routedir, meta) VALUES (1, '165000010', '10', '3', '서창동 ~ 부평역', NULL);
INSERT INTO route (area, routeid, routeno, routetype, routedir, meta) VALUES (1, '165000113', '113', '1', '인천터미널 ~ 부평역', NULL);
INSERT INTO bus_stop (area, bstopid, shortbstopid, bstopnm, longitude, latitude, direction, meta) VALUES (1, '164000101', '37101', '서창동주민센터', 126.7505, 37.4288, '부평역 방면', NULL);
INSERT INTO bus_stop (area, bstopid, shortbstopid, bstopnm, longitude, latitude, direction, meta) VALUES (1, '164000102', '37102', '인천터미널', 126.7016, 37.4425, '부평역 방면', NULL);
INSERT INTO bus_stop (area, bstopid, shortbstopid, bstopnm, longitude, latitude, direction, meta) VALUES (1, '164000103', '42103', '부평역', 126.7236, 37.4894, '송도 방면', NULL);
INSERT INTO bus_stop (area, bstopid, shortbstopid, bstopnm, longitude, latitude, direction, meta) VALUES (1, '164000104', '38104', '송도', 126.6569, 37.3925, NULL, NULL);
