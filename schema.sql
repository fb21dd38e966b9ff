CREATE SCHEMA IF NOT EXISTS recruitment;
CREATE TABLE IF NOT EXISTS recruitment.chagerequestresign (
	id serial PRIMARY KEY,
	resigndate timestamp NOT NULL,
	status integer NOT NULL
);
