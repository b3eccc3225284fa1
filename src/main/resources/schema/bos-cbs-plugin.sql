-- Tables of the project that no entity describes.
CREATE TABLE IF NOT EXISTS t_ft_qs_dts (fid BIGINT PRIMARY KEY, fsearchid BIGINT, fdtsid BIGINT);
