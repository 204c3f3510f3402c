-- PPS: JWST programs, visits and their scheduling.
SET DATABASE SQL SYNTAX MSS TRUE;

CREATE TABLE cycle_boundary (observing_cycle INT PRIMARY KEY, start_time TIMESTAMP NOT NULL,
  end_time TIMESTAMP NOT NULL, complete CHAR(1) NOT NULL);

CREATE TABLE program_track (program INT PRIMARY KEY, observing_cycle INT, belsavel_edit_number INT,
  target_allocation INT, external_allocation DECIMAL(10,3), internal_allocation DECIMAL(10,3),
  parallel_allocation DECIMAL(10,3), pc_id VARCHAR(20), publish CHAR(1), pc VARCHAR(20));
CREATE TABLE failed_visit (repeat_program INT NOT NULL, repeat_duration DECIMAL(10,3), wopr_decision VARCHAR(20));
CREATE TABLE limited_access_permission (program INT NOT NULL, entity VARCHAR(40), parameter VARCHAR(40), value VARCHAR(200));
CREATE TABLE gto_allocation (investigator INT NOT NULL, benefactor INT);

CREATE TABLE visit_track (program INT NOT NULL, visit_id VARCHAR(20) NOT NULL, visit_status VARCHAR(20));
CREATE TABLE visit (program INT NOT NULL, visit_id VARCHAR(20) PRIMARY KEY, oss_version VARCHAR(20),
  apt_prd_name VARCHAR(40), miri_grating_wheel_a_positions VARCHAR(40));
CREATE TABLE exposures (visit_id VARCHAR(20) NOT NULL, pointing_type VARCHAR(20), visit_file_sequence INT);
CREATE TABLE link (program INT NOT NULL, link_id VARCHAR(20) NOT NULL);
CREATE TABLE scheduling_reservation (program INT NOT NULL, visit_id VARCHAR(20) NOT NULL);
CREATE TABLE visit_overheads (visit_id VARCHAR(20) PRIMARY KEY, science_duration INT, overhead_duration INT,
  slew_duration INT, scheduling_duration INT, charged_duration INT, initial_overhead_duration INT,
  realtime_handoff_duration INT, direct_scheduling_overhead_duration INT);
CREATE TABLE nirspec_msa_selected_angle (program INT NOT NULL, visit_id VARCHAR(20) NOT NULL, angle REAL);

-- A plain table in place of the view
CREATE TABLE baseline_visits_view (program INT NOT NULL, visit_id VARCHAR(20) NOT NULL, baseline VARCHAR(20),
  scheduled_start_time TIMESTAMP, v3_position_angle_at_target DOUBLE);
CREATE TABLE visit_execution (program INT NOT NULL, visit_id VARCHAR(20) NOT NULL, baseline VARCHAR(20),
  executed_start_time TIMESTAMP);

CREATE TABLE lrp_publication (lrp_name VARCHAR(40) NOT NULL, publication_type VARCHAR(20),
  publish_time TIMESTAMP, miri_grating_wheel_plan_name VARCHAR(40));
CREATE TABLE miri_grating_wheel_domain (plan_name VARCHAR(40) NOT NULL, domain_index INT NOT NULL, direction VARCHAR(20));
CREATE TABLE miri_grating_wheel_visit_assignment (plan_name VARCHAR(40) NOT NULL, domain_index INT NOT NULL,
  program INT NOT NULL, visit_id VARCHAR(20) NOT NULL);

CREATE TABLE association_candidates (program INT NOT NULL, apt_id VARCHAR(40), association_candidate_id VARCHAR(40));
