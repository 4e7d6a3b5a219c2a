CREATE KEYSPACE IF NOT EXISTS aml_lists
  WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TABLE IF NOT EXISTS aml_lists.versioned_lists_directory (
  name text,
  version int,
  tbl_id text,
  PRIMARY KEY (name, version)
);
