CREATE TABLE IF NOT EXISTS validation_results (
    validation_job_id INTEGER NOT NULL,
    guidelines VARCHAR(255),
    rule_name VARCHAR(255) NOT NULL,
    rule_id VARCHAR(255) NOT NULL,
    rule_weight INTEGER NOT NULL,
    record_url VARCHAR(255) NOT NULL,
    requirement_level VARCHAR(255),
    description TEXT,
    fair_principles VARCHAR(255),
    link VARCHAR(255),
    internal_error TEXT,
    status VARCHAR(255),
    score DOUBLE PRECISION,
    has_errors BOOLEAN,
    has_warnings BOOLEAN,
    PRIMARY KEY (validation_job_id, rule_name, rule_id, rule_weight, record_url)
);
