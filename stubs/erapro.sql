-- Stand-in for the erapro archive database, which is Oracle and can't be had here: PostgreSQL 15
-- with orafce (for VARCHAR2), schema era, just the tables and columns that Main's queries name,
-- and sample data for dataset EGAD00001000001. Load it as the postgres superuser into the
-- database erapro; setup.sh does.
CREATE EXTENSION IF NOT EXISTS orafce;
CREATE SCHEMA era;
ALTER DATABASE erapro SET search_path = era, oracle, public;
SET search_path = era, oracle, public;

CREATE TABLE ega_dac (
    ega_dac_id VARCHAR2(64),
    ega_dac_alias VARCHAR2(512),
    ega_dac_xml XML
);

CREATE TABLE ega_policy (
    ega_policy_id VARCHAR2(64),
    ega_dac_id VARCHAR2(64)
);

CREATE TABLE ega_dataset (
    ega_dataset_id VARCHAR2(64),
    ega_policy_id VARCHAR2(64),
    ega_dataset_xml XML
);

CREATE TABLE run (
    run_id INTEGER,
    ega_id VARCHAR2(64),
    status_id INTEGER
);

CREATE TABLE run_ega_dataset (
    run_id INTEGER,
    ega_dataset_id VARCHAR2(64)
);

CREATE TABLE analysis (
    analysis_id INTEGER,
    ega_id VARCHAR2(64),
    status_id INTEGER
);

CREATE TABLE analysis_ega_dataset (
    analysis_id INTEGER,
    ega_dataset_id VARCHAR2(64)
);

CREATE TABLE ega_submission_file_archived (
    ega_file_id VARCHAR2(64),
    object_accession VARCHAR2(64),
    dir_name VARCHAR2(512),
    file_name VARCHAR2(1024)
);

INSERT INTO ega_dac VALUES ('EGAC00001000001', 'sample_dac',
    '<DAC_SET><DAC alias="sample_dac"><TITLE>Sample Data Access Committee</TITLE><CONTACTS>
    <CONTACT name="Jane Doe" email="jane.doe@example.org" organisation="Example Institute"/>
    </CONTACTS></DAC></DAC_SET>');
INSERT INTO ega_policy VALUES ('EGAP00001000001', 'EGAC00001000001');
INSERT INTO ega_dataset VALUES ('EGAD00001000001', 'EGAP00001000001',
    '<DATASETS><DATASET alias="sample_dataset"><TITLE>Sample sequencing dataset</TITLE></DATASET></DATASETS>');

-- Run 1 and analysis 1 are in status 2; run 2 and analysis 2 are not, so their files stay out.
INSERT INTO run VALUES (1, 'EGAR00001000001', 2), (2, 'EGAR00001000002', 4);
INSERT INTO run_ega_dataset VALUES (1, 'EGAD00001000001'), (2, 'EGAD00001000001');
INSERT INTO analysis VALUES (1, 'EGAZ00001000001', 2), (2, 'EGAZ00001000002', 3);
INSERT INTO analysis_ega_dataset VALUES (1, 'EGAD00001000001'), (2, 'EGAD00001000001');

INSERT INTO ega_submission_file_archived VALUES
    ('EGAF00001000001', 'EGAR00001000001', 'box1', 'sample1.bam.gpg'),
    ('EGAF00001000002', 'EGAR00001000001', 'box1', 'sample1.bam.bai.gpg'),
    ('EGAF00001000003', 'EGAZ00001000001', 'box2', 'calls.vcf.gz.gpg'),
    ('EGAF00001000004', 'EGAR00001000002', 'box1', 'sample2.bam.gpg'),
    ('EGAF00001000005', 'EGAZ00001000002', 'box2', 'draft.vcf.gpg');

GRANT USAGE ON SCHEMA era TO release;
GRANT SELECT ON ALL TABLES IN SCHEMA era TO release;
