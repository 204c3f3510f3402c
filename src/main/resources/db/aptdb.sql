-- APTDB: proposal IDs, submission counters and the submission rejection window.
-- HSQLDB, in SQL Server syntax; a procedure ends at a line "END;".
SET DATABASE SQL SYNTAX MSS TRUE;

CREATE TABLE hst_proposal_id (next_operational_id INT NOT NULL, next_test_id INT NOT NULL);
CREATE TABLE jwst_proposal_id (next_operational_id INT NOT NULL, next_test_id INT NOT NULL);

-- With a null id, hands out the mode's next id and advances it; with an id, makes it the next one.
CREATE PROCEDURE NextHstProposal(IN mode VARCHAR(20), IN id INT, OUT next_id INT)
MODIFIES SQL DATA
BEGIN ATOMIC
  IF id IS NULL THEN
    IF mode = 'operational' THEN
      SELECT next_operational_id INTO next_id FROM hst_proposal_id;
      UPDATE hst_proposal_id SET next_operational_id = next_operational_id + 1;
    ELSE
      SELECT next_test_id INTO next_id FROM hst_proposal_id;
      UPDATE hst_proposal_id SET next_test_id = next_test_id + 1;
    END IF;
  ELSE
    IF mode = 'operational' THEN
      UPDATE hst_proposal_id SET next_operational_id = id;
    ELSE
      UPDATE hst_proposal_id SET next_test_id = id;
    END IF;
    SET next_id = id;
  END IF;
END;

CREATE PROCEDURE NextJwstProposal(IN mode VARCHAR(20), IN id INT, OUT next_id INT)
MODIFIES SQL DATA
BEGIN ATOMIC
  IF id IS NULL THEN
    IF mode = 'operational' THEN
      SELECT next_operational_id INTO next_id FROM jwst_proposal_id;
      UPDATE jwst_proposal_id SET next_operational_id = next_operational_id + 1;
    ELSE
      SELECT next_test_id INTO next_id FROM jwst_proposal_id;
      UPDATE jwst_proposal_id SET next_test_id = next_test_id + 1;
    END IF;
  ELSE
    IF mode = 'operational' THEN
      UPDATE jwst_proposal_id SET next_operational_id = id;
    ELSE
      UPDATE jwst_proposal_id SET next_test_id = id;
    END IF;
    SET next_id = id;
  END IF;
END;

CREATE TABLE hst_submission_counters (program INT NOT NULL, phase INT NOT NULL, test BOOLEAN NOT NULL,
  attempts INT NOT NULL, successes INT NOT NULL, PRIMARY KEY (program, phase, test));
CREATE TABLE submission_counters (program INT NOT NULL, test BOOLEAN NOT NULL,
  attempts INT NOT NULL, successes INT NOT NULL, PRIMARY KEY (program, test));
CREATE TABLE roman_submission_counters (program INT NOT NULL, test BOOLEAN NOT NULL,
  attempts INT NOT NULL, successes INT NOT NULL, PRIMARY KEY (program, test));

CREATE TABLE submission_rejection_window (id INT PRIMARY KEY, enabled BOOLEAN NOT NULL,
  start_time TIMESTAMP, end_time TIMESTAMP, rejection_message VARCHAR(2000));
