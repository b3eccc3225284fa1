-- Tables of the project that no entity describes.
CREATE TABLE IF NOT EXISTS t_ft_qs_dts (fid BIGINT PRIMARY KEY, fsearchid BIGINT, fdtsid BIGINT);
CREATE TABLE IF NOT EXISTS t_dts_check_record (fid BIGINT PRIMARY KEY, fdts_config_id BIGINT, fcheck_result VARCHAR(200), fstatus INT, fcheck_time TIMESTAMP);
