-- Run at every start after Hibernate's schema update: the tables that only raw SQL names, and the first
-- administrator's rights (the whole rights tree), the virtual-table column types.
CREATE TABLE IF NOT EXISTS pm_activatedtimes (
	activityid varchar(254) PRIMARY KEY,
	activatedtime bigint NOT NULL
);

INSERT INTO pm_rights (rightlevel, resourcename, isgroup)
	SELECT 'system', 'admin', false
	WHERE NOT EXISTS (SELECT 1 FROM pm_rights WHERE rightlevel = 'system' AND resourcename = 'admin');

INSERT INTO pm_vt_column_types (id, name)
	SELECT t.id, t.name FROM (VALUES ('java.lang.String', 'String'), ('java.lang.Boolean', 'Boolean'),
		('java.lang.Integer', 'Integer'), ('java.lang.Long', 'Long'), ('java.lang.Short', 'Short'),
		('java.math.BigInteger', 'BigInteger'), ('java.lang.Double', 'Double'), ('java.lang.Float', 'Float'),
		('java.math.BigDecimal', 'BigDecimal'), ('java.util.Date', 'data')) AS t (id, name)
	WHERE NOT EXISTS (SELECT 1 FROM pm_vt_column_types c WHERE c.id = t.id);
