-- Sample rows for the APTDB stand-in
INSERT INTO hst_proposal_id VALUES (17000, 90000);
INSERT INTO jwst_proposal_id VALUES (5000, 80000);
INSERT INTO hst_submission_counters VALUES (17001, 1, FALSE, 2, 1);
INSERT INTO submission_counters VALUES (5001, FALSE, 1, 1);
INSERT INTO roman_submission_counters VALUES (101, FALSE, 3, 3);
