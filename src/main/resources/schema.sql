-- Monitoring repository: each node runs pumps, each pump runs probes, each probe measures resources.
CREATE TABLE nodes (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL
);

CREATE TABLE pumps (
	id INT AUTO_INCREMENT PRIMARY KEY,
	node INT NOT NULL
);

CREATE TABLE probes (
	id INT AUTO_INCREMENT PRIMARY KEY,
	pump INT NOT NULL,
	name VARCHAR(255) NOT NULL
);

CREATE TABLE probe_resources (
	id INT AUTO_INCREMENT PRIMARY KEY,
	probe INT NOT NULL,
	resource_id INT NOT NULL
);

-- filter_type 0 or NULL marks a measured value, any other a filter's key point of that precision_width.
CREATE TABLE measurements1 (
	probe_resource INT NOT NULL,
	value DOUBLE NOT NULL,
	timestmp BIGINT NOT NULL,
	sampling_freq BIGINT,
	filter_type INT,
	precision_width DOUBLE
);
