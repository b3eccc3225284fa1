-- Part of the stand-in host: the tables of the distributed-transaction engine (kd.bos.standin.DtxEngine).
-- t_cbs_dtx_transaction: one row a global transaction. ftx_type: 0 TCC, 1 EC, 2 MQ.
-- fstatus: 0 first phase (prepare) running, 1 committed, 2 rolled back, 3 second phase failed.
-- fsecond_status: the second phase's direction, 0 commit, 1 rollback.
-- fcompensate_status: 0 normal, 1 exception to handle, 2 repaired by the retry task, 3 repaired by hand, 4 handling failed.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_transaction (fxid VARCHAR(64) PRIMARY KEY, fscenes_tx_id BIGINT, ftx_type INT DEFAULT 0,
    fmode VARCHAR(20), fstatus INT DEFAULT 0, fsecond_status INT DEFAULT 0, fcompensate_status INT DEFAULT 0, ftx_desc VARCHAR(255),
    fparent_xid VARCHAR(64), fsecond_branch_seq INT, ftask_commit_retry_count INT DEFAULT 0, ftask_rollback_retry_count INT DEFAULT 0,
    fman_commit_retry_count INT DEFAULT 0, fman_rollback_retry_count INT DEFAULT 0, fcreate_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- archived transactions, by the day of their archiving
CREATE TABLE IF NOT EXISTS t_cbs_dtx_archive (fxid VARCHAR(64), fscenes_tx_id BIGINT, ftx_type INT DEFAULT 0, fstatus INT DEFAULT 0,
    fcompensate_status INT DEFAULT 0, fcreate_time TIMESTAMP, farchive_date DATE);
-- the log: faction_type 3 branch commit, 4 branch rollback (5, 6 for TCC); ftrigger_type 1 task, 2 by hand; fresult 1 success, 2 failure
CREATE TABLE IF NOT EXISTS t_cbs_dtx_log (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fxid VARCHAR(64), fscenes_tx_id BIGINT, ftx_type INT,
    faction_type INT, fbranch_clazz VARCHAR(255), fbranch_desc VARCHAR(255), fbranch_xid VARCHAR(64), fremark VARCHAR(500),
    ftrigger_type INT, ftx_desc VARCHAR(255), fcreate_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, fupdated_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    fresult INT, ftraceid VARCHAR(64));
-- the branches of a transaction, with their parameters as JSON bytes
CREATE TABLE IF NOT EXISTS t_cbs_dtx_branch (fbranch_id VARCHAR(64) PRIMARY KEY, fxid VARCHAR(64), fseq INT, fstatus INT,
    fcreate_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, fparas_bytes VARBINARY);
-- the business bills a transaction touched (fbranch_id ' ' for the global transaction's own), locked until it ends or is unlocked
CREATE TABLE IF NOT EXISTS t_cbs_dtx_business (fxid VARCHAR(64), fbranch_id VARCHAR(64) DEFAULT ' ', fbusiness_type VARCHAR(100),
    fbusiness_id VARCHAR(100), fcreate_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, flocked CHAR(1) DEFAULT '1');
