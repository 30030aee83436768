CREATE FUNCTION HASHVALUE(text VARCHAR(32672)) RETURNS INTEGER
	LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL DETERMINISTIC RETURNS NULL ON NULL INPUT
	EXTERNAL NAME 'de.dfki.km.perspecting.obie.connection.ontology.DBManager.hashValue';
CREATE TABLE index_resources (index INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1) PRIMARY KEY, uri VARCHAR(4096) NOT NULL);
CREATE INDEX index_resources_uri ON index_resources (uri);
CREATE TABLE index_literals (index INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1) PRIMARY KEY, literal VARCHAR(4096) NOT NULL, prefix INTEGER);
CREATE INDEX index_literals_literal ON index_literals (literal);
CREATE INDEX index_literals_prefix ON index_literals (prefix);
CREATE TABLE relations (subject INTEGER NOT NULL, predicate INTEGER NOT NULL, object INTEGER NOT NULL);
CREATE INDEX relations_subject ON relations (subject);
CREATE INDEX relations_predicate ON relations (predicate);
CREATE INDEX relations_object ON relations (object);
CREATE TABLE symbols (subject INTEGER, predicate INTEGER NOT NULL, object INTEGER NOT NULL, belief DOUBLE NOT NULL, type INTEGER);
CREATE INDEX symbols_subject ON symbols (subject);
CREATE INDEX symbols_predicate ON symbols (predicate);
CREATE INDEX symbols_object ON symbols (object);
CREATE TABLE map_language (index INTEGER NOT NULL, language VARCHAR(4096) NOT NULL);
CREATE INDEX map_language_index ON map_language (index);
CREATE TABLE tmp_relations (s VARCHAR(4096) NOT NULL, p VARCHAR(4096) NOT NULL, o VARCHAR(4096) NOT NULL);
CREATE TABLE tmp_symbols (s VARCHAR(4096) NOT NULL, p VARCHAR(4096) NOT NULL, o VARCHAR(4096) NOT NULL);
CREATE TABLE tmp_map_language (literal VARCHAR(4096) NOT NULL, language VARCHAR(4096) NOT NULL);
CREATE TABLE tmp_index_resources (uri VARCHAR(4096) NOT NULL)
