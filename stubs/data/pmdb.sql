-- Sample rows for the PMDB stand-in: visit 17001:02 is on the flight calendar
INSERT INTO pm_constants VALUES ('GLOBAL');
INSERT INTO wbase_cat VALUES ('GLOBAL', 'CCL1', '1');
INSERT INTO wistat_sunit VALUES ('1700101', 'CCL1', '1', 3, 1400000000, '123.5', 'Y');
INSERT INTO wistat_sunit VALUES ('1700102', 'CCL1', '1', 2, 1500000000, '45.0', 'N');
