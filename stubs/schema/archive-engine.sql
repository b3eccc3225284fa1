-- Tables of the host's scheduler and archive engine that no entity describes.
CREATE TABLE IF NOT EXISTS t_sch_schedule_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_cbs_archi_split_task (fid BIGINT PRIMARY KEY, ftaskid BIGINT, frowcount BIGINT, ftaskstatus VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_cbs_archi_sub_task (fid BIGINT PRIMARY KEY, ftaskid BIGINT, ftablename VARCHAR(100), ftaskstatus VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_cbs_archi_log (fid BIGINT PRIMARY KEY, ftaskid BIGINT, fentitynumber VARCHAR(100), fmessage VARCHAR(2000), flogtype VARCHAR(50), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_cbs_archi_cross_info (fid BIGINT PRIMARY KEY, ftaskid BIGINT, fentitynumber VARCHAR(100), farchiveroute VARCHAR(100), ftasktype VARCHAR(20), fcleanstatus VARCHAR(1), frowcount BIGINT, fcreatetime TIMESTAMP);
