-- ASSIST: HST proposals, visits, cycles, parallel opportunities and plan windows.
SET DATABASE SQL SYNTAX MSS TRUE;

-- Boundaries as day-of-year text, yyyy.DDD:HH:mm:ss
CREATE TABLE cycle_boundary (cycle_number INT PRIMARY KEY, start_boundary VARCHAR(20) NOT NULL,
  end_boundary VARCHAR(20) NOT NULL, cycle_completed CHAR(1) NOT NULL);

-- init_submit is ISO text: the given SQL compares it with the text '01/01/1980'.
CREATE TABLE prop_track (prop_id INT PRIMARY KEY, cont_id INT, cycle INT, init_submit VARCHAR(30),
  belsavel_edit_number INT, curr_external_orbits INT, curr_internal_orbits INT,
  curr_parallel_orbits INT, pc_id VARCHAR(20));
CREATE TABLE su_track (prop_id INT NOT NULL, visit_id VARCHAR(2) NOT NULL, status VARCHAR(20),
  est_orbits INT, PRIMARY KEY (prop_id, visit_id));
CREATE TABLE failed_visits (prop_id INT NOT NULL, visit_id VARCHAR(2) NOT NULL, orbits_approved INT);
CREATE TABLE restricted_visit (prop_id INT NOT NULL, visit_id VARCHAR(2) NOT NULL, usage VARCHAR(20));

-- Plan windows as yyyy.DDD:kk:mm:ss text
CREATE TABLE plan_windows (sunit_id VARCHAR(10) NOT NULL, lrp_name VARCHAR(40) NOT NULL,
  window_begin VARCHAR(20) NOT NULL, window_end VARCHAR(20) NOT NULL);
CREATE TABLE lrp_released_cat (lrp_name VARCHAR(40) NOT NULL, base_time TIMESTAMP NOT NULL);
CREATE TABLE user_constants (calendar_t_minus INT);

CREATE TABLE approved_special_requirements (prop_id INT NOT NULL, special_requirement VARCHAR(200));

CREATE TABLE par_set (par_set_id VARCHAR(20) PRIMARY KEY, base_date TIMESTAMP, baselined CHAR(1));
CREATE TABLE par_opportunity (opp_id VARCHAR(20) NOT NULL, par_set_id VARCHAR(20) NOT NULL,
  target_descrip VARCHAR(200), target_ra VARCHAR(20), target_dec VARCHAR(20), status VARCHAR(20),
  show_in_apt CHAR(1), cycle INT);
CREATE TABLE parallel_visit (opp_id VARCHAR(20) NOT NULL, obs_id VARCHAR(20) NOT NULL);
CREATE TABLE opportunity_orbit (opp_id VARCHAR(20) NOT NULL, par_set_id VARCHAR(20) NOT NULL,
  orbit_num INT NOT NULL, avail_vis_dur INT, status VARCHAR(20));
CREATE TABLE par_orb_match (opp_id VARCHAR(20) NOT NULL, par_set_id VARCHAR(20) NOT NULL,
  orbit_num INT NOT NULL, obs_id VARCHAR(20) NOT NULL);
CREATE TABLE opportunity_readout (opp_id VARCHAR(20) NOT NULL, par_set_id VARCHAR(20) NOT NULL,
  orbit_num INT NOT NULL, readout_start INT, readout_end INT);
