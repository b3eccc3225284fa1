-- Tables of the project that no entity describes.
CREATE TABLE IF NOT EXISTS t_ft_qs_dts (fid BIGINT PRIMARY KEY, fsearchid BIGINT, fdtsid BIGINT);
-- the assignments of retry strategies (kdtx) to their targets; fassign_type 0 assigns to a transaction scene
CREATE TABLE IF NOT EXISTS t_cbs_dtx_retry_assign (fid BIGINT PRIMARY KEY, fstrategy_id BIGINT, ftarget_id BIGINT, fassign_type INT);
CREATE TABLE IF NOT EXISTS t_dts_check_record (fid BIGINT PRIMARY KEY, fdts_config_id BIGINT, fcheck_result VARCHAR(200), fstatus INT, fcheck_time TIMESTAMP);
