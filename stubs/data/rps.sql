-- Sample rows for the RPS stand-in: cycle 1, program 101
INSERT INTO cycle_boundary VALUES (1, '2027-01-01 00:00:00', '2027-12-31 23:59:59', 'N');
INSERT INTO program_track VALUES (101, 1, 2, 100.0, 0, 5.5);
INSERT INTO failed_visits VALUES (101, 1.5, 'APPROVED');
INSERT INTO visit_track VALUES ('00101001001', 'SCHEDULABLE');
INSERT INTO segment_track VALUES ('00101001', 'FLIGHT_READY');
INSERT INTO region_target_assigned_angle VALUES (101, 'SP1', 1, 2, 45.5);
