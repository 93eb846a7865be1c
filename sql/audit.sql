CREATE TABLE organisation (
    name VARCHAR(512),
    stable_id VARCHAR(64)
);

CREATE TABLE audit_file (
    run_analysis_accession VARCHAR(64),
    file_name VARCHAR(1024),
    stable_id VARCHAR(64),
    archive_status_id INT
);

CREATE TABLE dataset (
    stable_id VARCHAR(64),
    released INT
);
