CREATE TABLE IF NOT EXISTS analytics_time_series (
  user_id INT NOT NULL,
  tag_id INT NOT NULL,
  amount DOUBLE,
  date TIMESTAMP NULL,
  description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS correlation (
  user_id INT NOT NULL,
  series1id INT NOT NULL,
  series2id INT NOT NULL,
  series1type VARCHAR(64),
  series2type VARCHAR(64),
  mipss_value DOUBLE,
  overlapn INT,
  created TIMESTAMP NULL,
  updated TIMESTAMP NULL
);
