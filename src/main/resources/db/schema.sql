-- Schema of the program's database; every statement may run again on an existing database.
CREATE TABLE IF NOT EXISTS machines (
    machine_id INT AUTO_INCREMENT PRIMARY KEY,
    machine_name VARCHAR(255) NOT NULL,
    serial_number VARCHAR(255) DEFAULT '',
    file_path VARCHAR(1024) DEFAULT '',
    transmission_type VARCHAR(64) DEFAULT '',
    ipaddress VARCHAR(1024) DEFAULT '',
    port VARCHAR(32) DEFAULT '',
    connection_type VARCHAR(64) DEFAULT '',
    comport VARCHAR(255) DEFAULT '',
    baudrate VARCHAR(32) DEFAULT '',
    stopbits VARCHAR(32) DEFAULT '',
    databits VARCHAR(32) DEFAULT '',
    parity VARCHAR(32) DEFAULT ''
);

-- upload_status: PENDING (not yet queued for the LIS), QUEUED (in lis_queue row queue_id), UPLOADED.
CREATE TABLE IF NOT EXISTS results (
    result_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    test_code VARCHAR(255),
    sys_test_code VARCHAR(255),
    parameter_id VARCHAR(64) DEFAULT '',
    test_result VARCHAR(1024),
    test_units VARCHAR(64) DEFAULT '',
    measure_range VARCHAR(255) DEFAULT '',
    test_date VARCHAR(32),
    machine_id VARCHAR(32),
    patient_id VARCHAR(255),
    serial VARCHAR(255) DEFAULT '',
    uploaded VARCHAR(16) DEFAULT '',
    flags VARCHAR(255) DEFAULT '',
    resultstatus VARCHAR(64) DEFAULT '',
    facility VARCHAR(255) DEFAULT '',
    upload_status VARCHAR(16) DEFAULT 'PENDING' NOT NULL,
    queue_id BIGINT
);

CREATE TABLE IF NOT EXISTS machine_test_codes (
    machine_id VARCHAR(32) NOT NULL,
    test_code VARCHAR(255) NOT NULL,
    PRIMARY KEY (machine_id, test_code)
);

CREATE TABLE IF NOT EXISTS test_mappings (
    mapping_id INT AUTO_INCREMENT PRIMARY KEY,
    machine_id VARCHAR(32) NOT NULL,
    list_id VARCHAR(32) DEFAULT '',
    test_id VARCHAR(32) DEFAULT '',
    parameter_id VARCHAR(32) NOT NULL,
    parameter_name VARCHAR(255) DEFAULT '',
    system_code VARCHAR(255) DEFAULT '',
    facility_id VARCHAR(64) DEFAULT ''
);

CREATE TABLE IF NOT EXISTS settings (
    name VARCHAR(64) PRIMARY KEY,
    setting_value VARCHAR(1024)
);

-- The LIS address starts at the LIS on this machine; the window changes it.
MERGE INTO settings (name, setting_value) KEY (name)
    SELECT 'ALIS_IP', 'http://127.0.0.1:8088' WHERE NOT EXISTS (SELECT 1 FROM settings WHERE name = 'ALIS_IP');

CREATE TABLE IF NOT EXISTS lis_queue (
    queue_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    machine_id VARCHAR(32),
    payload CLOB NOT NULL,
    submitted BOOLEAN DEFAULT FALSE NOT NULL,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    submitted_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS alinity_results (
    alinity_result_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    machine_serial VARCHAR(255),
    sample_id VARCHAR(255),
    date_time VARCHAR(64),
    result VARCHAR(1024),
    final_result VARCHAR(1024),
    neg_ctrl VARCHAR(255),
    low_pos_ctrl VARCHAR(255),
    high_pos_ctrl VARCHAR(255)
);
