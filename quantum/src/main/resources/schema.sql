CREATE TABLE IF NOT EXISTS device_user (
    id INT AUTO_INCREMENT PRIMARY KEY,
    account VARCHAR(64) NOT NULL UNIQUE,
    password VARCHAR(128),
    device_id INT,
    name VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS app (
    id INT AUTO_INCREMENT PRIMARY KEY,
    app_key VARCHAR(64) NOT NULL UNIQUE,
    app_secret VARCHAR(128),
    app_name VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS device_group (
    device_id INT NOT NULL,
    group_id INT NOT NULL,
    PRIMARY KEY (device_id, group_id)
);
CREATE TABLE IF NOT EXISTS key_info (
    id INT AUTO_INCREMENT PRIMARY KEY,
    key_create_id VARBINARY(255) NOT NULL,
    key_use_id VARBINARY(255) NOT NULL,
    owner VARCHAR(64) NOT NULL,
    key_limit INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS key_limit (
    owner VARCHAR(64) PRIMARY KEY,
    key_limit BIGINT NOT NULL
);
