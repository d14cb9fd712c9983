-- Schema and seed data of the app's local database. The asset parts
-- src/main/assets/13cabs.sqlite.1 to .5 are made from this script (see README.md).

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE sys_parameter (parameter_name TEXT PRIMARY KEY, parameter_value TEXT);
INSERT INTO sys_parameter VALUES ('version', '1');
INSERT INTO sys_parameter VALUES ('build', '5');
INSERT INTO sys_parameter VALUES ('user', '');
INSERT INTO sys_parameter VALUES ('pwd', '');
INSERT INTO sys_parameter VALUES ('phone', '');
INSERT INTO sys_parameter VALUES ('contact_name', '');

CREATE TABLE sys_remark (remark TEXT);
INSERT INTO sys_remark VALUES ('Please ring on arrival');
INSERT INTO sys_remark VALUES ('Wait out the front');
INSERT INTO sys_remark VALUES ('Passenger has luggage');

CREATE TABLE sys_rank (rank_name TEXT, rank_suburb TEXT, latitude REAL, longitude REAL);
INSERT INTO sys_rank VALUES ('ASHGROVE STATION RANK', 'ASHGROVE', -37.9035, 145.0955);
INSERT INTO sys_rank VALUES ('BAYVIEW BEACH RANK', 'BAYVIEW', -37.9225, 145.1155);
INSERT INTO sys_rank VALUES ('EASTWOOD PARK RANK', 'EASTWOOD', -37.8905, 145.1205);

CREATE TABLE sys_suburb (suburb_id INTEGER PRIMARY KEY, suburb_name TEXT, is_pickup_suburb INTEGER);
INSERT INTO sys_suburb VALUES (101, 'ASHGROVE', 1);
INSERT INTO sys_suburb VALUES (102, 'BAYVIEW', 1);
INSERT INTO sys_suburb VALUES (103, 'CEDAR HILLS', 1);
INSERT INTO sys_suburb VALUES (104, 'DOCKLANDS', 0);
INSERT INTO sys_suburb VALUES (105, 'EASTWOOD', 1);

CREATE TABLE sys_street (street_id INTEGER, street_name TEXT, designation_id INTEGER, designation_name TEXT, suburb_id INTEGER,
	PRIMARY KEY (suburb_id, street_id, designation_id));
INSERT INTO sys_street VALUES (1001, 'MAIN', 1, 'ST', 101);
INSERT INTO sys_street VALUES (1002, 'STATION', 2, 'RD', 101);
INSERT INTO sys_street VALUES (1003, 'ASH', 3, 'AVE', 101);
INSERT INTO sys_street VALUES (1001, 'MAIN', 1, 'ST', 102);
INSERT INTO sys_street VALUES (1004, 'BEACH', 2, 'RD', 102);
INSERT INTO sys_street VALUES (1005, 'OCEAN', 4, 'PDE', 102);
INSERT INTO sys_street VALUES (1006, 'HILL', 1, 'ST', 103);
INSERT INTO sys_street VALUES (1007, 'CEDAR', 5, 'CRT', 103);
INSERT INTO sys_street VALUES (1008, 'WHARF', 1, 'ST', 104);
INSERT INTO sys_street VALUES (1009, 'QUAY', 2, 'RD', 104);
INSERT INTO sys_street VALUES (1010, 'PARK', 2, 'RD', 105);
INSERT INTO sys_street VALUES (1011, 'CHURCH', 1, 'ST', 105);

CREATE TABLE t_booking (booking_id INTEGER PRIMARY KEY, contact_name TEXT, contact_number TEXT,
	pu_unit_number TEXT, pu_street_number TEXT, pu_street_id INTEGER, pu_designation_id INTEGER, pu_suburb_id INTEGER,
	pu_building_type TEXT, pu_business_name TEXT, pu_remark_text TEXT, request_type TEXT, pu_datetime TEXT,
	dest_unit_number TEXT, dest_street_number TEXT, dest_street_id INTEGER, dest_designation_id INTEGER, dest_suburb_id INTEGER,
	dest_building_type TEXT, dest_business_name TEXT, dest_remark_text TEXT,
	car_type TEXT, status TEXT, pax INTEGER, one_wheelchair INTEGER, two_wheelchairs INTEGER, scooter INTEGER);

CREATE TABLE t_location (building_type TEXT, business_name TEXT, unit_number TEXT, street_number TEXT,
	street_id INTEGER, designation_id INTEGER, suburb_id INTEGER);

CREATE TABLE t_favourite (favourite_id INTEGER PRIMARY KEY, favourite_name TEXT,
	pu_unit_number TEXT, pu_street_number TEXT, pu_street_id INTEGER, pu_designation_id INTEGER, pu_suburb_id INTEGER,
	pu_building_type TEXT, pu_business_name TEXT, pu_remark_text TEXT,
	dest_unit_number TEXT, dest_street_number TEXT, dest_street_id INTEGER, dest_designation_id INTEGER, dest_suburb_id INTEGER,
	dest_building_type TEXT, dest_business_name TEXT, dest_remark_text TEXT, car_type TEXT);
