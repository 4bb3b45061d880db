-- Run at every start after Hibernate's schema update: the tables that only raw SQL names, and the first
-- administrator's rights (the whole rights tree).
CREATE TABLE IF NOT EXISTS pm_activatedtimes (
	activityid varchar(254) PRIMARY KEY,
	activatedtime bigint NOT NULL
);

INSERT INTO pm_rights (rightlevel, resourcename, isgroup)
	SELECT 'system', 'admin', false
	WHERE NOT EXISTS (SELECT 1 FROM pm_rights WHERE rightlevel = 'system' AND resourcename = 'admin');
