-- Sample rows for the audit database that match the erapro stand-in in erapro.sql: the DAC
-- contact's organisation, the audit record of each archived file and the dataset, not yet released
-- (status 1). setup.sh loads it after sql/audit.sql.
INSERT INTO organisation VALUES ('Example Institute', 'EGAO00001000001');

INSERT INTO audit_file VALUES
    ('EGAR00001000001', '/ega/box1/sample1.bam.cip', 'EGAF00001000001', 1),
    ('EGAR00001000001', '/ega/box1/sample1.bam.bai.cip', 'EGAF00001000002', 1),
    ('EGAZ00001000001', '/ega/box2/calls.vcf.gz.cip', 'EGAF00001000003', 1),
    ('EGAR00001000002', '/ega/box1/sample2.bam.cip', 'EGAF00001000004', 1),
    ('EGAZ00001000002', '/ega/box2/draft.vcf.cip', 'EGAF00001000005', 1);

INSERT INTO dataset VALUES ('EGAD00001000001', 1);
