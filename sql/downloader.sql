-- Loaded into both downloader and downloader_test.
CREATE TABLE dac (
    stable_id VARCHAR(64),
    description VARCHAR(512)
);

CREATE TABLE dataset (
    stable_id VARCHAR(64),
    description VARCHAR(512),
    dac_stable_id VARCHAR(64)
);

CREATE TABLE file (
    dataset_stable_id VARCHAR(64),
    stable_id VARCHAR(64),
    index_name VARCHAR(1024),
    status VARCHAR(64),
    packet_stable_id VARCHAR(64),
    file_name VARCHAR(1024)
);
