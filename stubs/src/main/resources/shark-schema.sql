-- Tables of the stand-in for the outside workflow engine (Enhydra Shark). Run once when the engine
-- is configured; every statement may run again. Times are milliseconds since 1970 (bigint).

CREATE SEQUENCE IF NOT EXISTS shk_objectid_seq;

CREATE TABLE IF NOT EXISTS processstates (
	objectid bigint PRIMARY KEY,
	objectversion integer NOT NULL DEFAULT 0,
	keyvalue varchar(100) NOT NULL,
	name varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS activitystates (
	objectid bigint PRIMARY KEY,
	objectversion integer NOT NULL DEFAULT 0,
	keyvalue varchar(100) NOT NULL,
	name varchar(100) NOT NULL
);

INSERT INTO processstates (objectid, keyvalue, name) VALUES
	(1000000, 'open.running', 'open.running'),
	(1000002, 'open.not_running.not_started', 'open.not_running.not_started'),
	(1000004, 'open.not_running.suspended', 'open.not_running.suspended'),
	(1000006, 'closed.completed', 'closed.completed'),
	(1000008, 'closed.terminated', 'closed.terminated'),
	(1000010, 'closed.aborted', 'closed.aborted')
	ON CONFLICT (objectid) DO NOTHING;

INSERT INTO activitystates (objectid, keyvalue, name) VALUES
	(1000001, 'open.running', 'open.running'),
	(1000003, 'open.not_running.not_started', 'open.not_running.not_started'),
	(1000005, 'open.not_running.suspended', 'open.not_running.suspended'),
	(1000007, 'closed.completed', 'closed.completed'),
	(1000009, 'closed.terminated', 'closed.terminated'),
	(1000011, 'closed.aborted', 'closed.aborted')
	ON CONFLICT (objectid) DO NOTHING;

CREATE TABLE IF NOT EXISTS xpdls (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	xpdlid varchar(100) NOT NULL,
	xpdlversion varchar(20) NOT NULL,
	xpdluploadtime timestamp NOT NULL,
	UNIQUE (xpdlid, xpdlversion)
);

CREATE TABLE IF NOT EXISTS xpdldata (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	xpdl bigint NOT NULL UNIQUE REFERENCES xpdls (objectid) ON DELETE CASCADE,
	xpdlcontent bytea NOT NULL,
	xpdlclasscontent bytea NOT NULL
);

CREATE TABLE IF NOT EXISTS processdefinitions (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	name varchar(254) NOT NULL UNIQUE,
	packageid varchar(100) NOT NULL,
	processdefinitionid varchar(100) NOT NULL,
	processdefinitioncreated bigint NOT NULL,
	processdefinitionversion varchar(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS processes (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	id varchar(254) NOT NULL UNIQUE,
	processdefinition bigint NOT NULL REFERENCES processdefinitions (objectid),
	pdefname varchar(254) NOT NULL,
	activityrequesterid varchar(254),
	resourcerequesterid varchar(254),
	state bigint NOT NULL REFERENCES processstates (objectid),
	name varchar(254),
	description varchar(4000),
	priority integer NOT NULL DEFAULT 3,
	created bigint NOT NULL,
	started bigint,
	laststatetime bigint NOT NULL,
	limittime bigint
);

CREATE TABLE IF NOT EXISTS processdata (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	process bigint NOT NULL REFERENCES processes (objectid) ON DELETE CASCADE,
	variabledefinitionid varchar(100) NOT NULL,
	variablevalue bytea,
	UNIQUE (process, variabledefinitionid)
);

CREATE TABLE IF NOT EXISTS activities (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	id varchar(254) NOT NULL UNIQUE,
	activitydefinitionid varchar(100) NOT NULL,
	process bigint NOT NULL REFERENCES processes (objectid) ON DELETE CASCADE,
	processid varchar(254) NOT NULL,
	pdefname varchar(254) NOT NULL,
	resourceid varchar(254),
	state bigint NOT NULL REFERENCES activitystates (objectid),
	name varchar(254),
	description varchar(4000),
	priority integer NOT NULL DEFAULT 3,
	activated bigint NOT NULL,
	accepted bigint,
	laststatetime bigint NOT NULL,
	limittime bigint
);

CREATE TABLE IF NOT EXISTS resourcestable (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	username varchar(254) NOT NULL UNIQUE,
	name varchar(254)
);

CREATE TABLE IF NOT EXISTS assignmentstable (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	activity bigint NOT NULL REFERENCES activities (objectid) ON DELETE CASCADE,
	theresource bigint NOT NULL REFERENCES resourcestable (objectid),
	activityid varchar(254) NOT NULL,
	activityprocessid varchar(254) NOT NULL,
	activityprocessdefname varchar(254) NOT NULL,
	resourceid varchar(254) NOT NULL,
	isaccepted smallint NOT NULL DEFAULT 0,
	UNIQUE (activity, theresource)
);

CREATE TABLE IF NOT EXISTS deadlines (
	objectid bigint PRIMARY KEY DEFAULT nextval('shk_objectid_seq'),
	objectversion integer NOT NULL DEFAULT 0,
	process bigint NOT NULL REFERENCES processes (objectid) ON DELETE CASCADE,
	activity bigint NOT NULL REFERENCES activities (objectid) ON DELETE CASCADE,
	timelimit bigint NOT NULL,
	exceptionname varchar(100),
	issynchronous smallint NOT NULL DEFAULT 0,
	isexecuted smallint NOT NULL DEFAULT 0
);

-- Users and groups are shared with the program's own user administration: objectid is an
-- identity column there, so the engine leaves it to the database.
CREATE TABLE IF NOT EXISTS usertable (
	objectid bigserial PRIMARY KEY,
	userid varchar(254) NOT NULL UNIQUE
);
ALTER TABLE usertable ADD COLUMN IF NOT EXISTS firstname varchar(254);
ALTER TABLE usertable ADD COLUMN IF NOT EXISTS lastname varchar(254);
ALTER TABLE usertable ADD COLUMN IF NOT EXISTS password varchar(254);
ALTER TABLE usertable ADD COLUMN IF NOT EXISTS email varchar(254);

CREATE TABLE IF NOT EXISTS grouptable (
	objectid bigserial PRIMARY KEY,
	name varchar(254) NOT NULL UNIQUE
);
ALTER TABLE grouptable ADD COLUMN IF NOT EXISTS description varchar(254);

CREATE TABLE IF NOT EXISTS groupuser (
	groupid bigint NOT NULL REFERENCES grouptable (objectid) ON DELETE CASCADE,
	userid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
	PRIMARY KEY (groupid, userid)
);

-- The engine's built-in administrator (admin / enhydra), as a new engine database has it.
INSERT INTO usertable (userid, firstname, lastname, password, email)
	SELECT 'admin', 'Administrator', '', 'XalXUbZqV8anb5sXrTuJ/fstu0ryJiHB/GDSxnamcgw=', ''
	WHERE NOT EXISTS (SELECT 1 FROM usertable WHERE userid = 'admin');
