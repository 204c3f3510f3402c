-- RPS: Roman programs, visits and segments.
SET DATABASE SQL SYNTAX MSS TRUE;

CREATE TABLE cycle_boundary (observing_cycle INT PRIMARY KEY, start_time TIMESTAMP NOT NULL,
  end_time TIMESTAMP NOT NULL, complete CHAR(1) NOT NULL);

CREATE TABLE program_track (program INT PRIMARY KEY, observing_cycle INT, belsavel_edit_number INT,
  external_allocation DECIMAL(10,3), internal_allocation DECIMAL(10,3), parallel_allocation DECIMAL(10,3));
CREATE TABLE failed_visits (repeat_program INT NOT NULL, repeat_duration DECIMAL(10,3), ropr_decision VARCHAR(20));

-- Visit and segment ids start with the zero-padded program number
CREATE TABLE visit_track (visit_id VARCHAR(30) PRIMARY KEY, visit_status VARCHAR(20));
CREATE TABLE segment_track (segment_id VARCHAR(30) PRIMARY KEY, segment_status VARCHAR(20));

CREATE TABLE region_target_assigned_angle (program INT NOT NULL, stable_pass_id VARCHAR(40),
  initial_execution_plan INT, initial_pass INT, angle DOUBLE);
