-- PMDB: the SOGS scheduling tables.
SET DATABASE SQL SYNTAX MSS TRUE;

-- beg_tim counts seconds from 1980-01-01
CREATE TABLE wistat_sunit (sunit_id VARCHAR(10) NOT NULL, cc_or_sms_na VARCHAR(20), cc_or_sms_vn VARCHAR(10),
  sunit_status INT, beg_tim BIGINT, sched_roll VARCHAR(20), offbase CHAR(1));
CREATE TABLE wbase_cat (base_name VARCHAR(20) NOT NULL, ccl_name VARCHAR(20), ccl_vers VARCHAR(10));
CREATE TABLE pm_constants (global_name VARCHAR(20));
CREATE TABLE qsched_pool (sunit_id VARCHAR(10) NOT NULL, week_id VARCHAR(10));
