-- Tables of the JDF server's database (<Persistency><DB>). When a table is missing,
-- DB_TDB.VerifyTable(name) runs its CREATE TABLE statement below: one statement per table, each
-- ended by ';'. Names are unquoted, as the SQL in the code writes them.
--
-- Triggers       JDF_TTriggerHandler: TrgAtBoot is "1" or "0".
-- Subscriptions  JDF_TSubscriptionDB: HardWired is "1" or "0"; Query holds the JMF document.
-- MiscSettingsj  JDF_TMiscSettingsHandler: eg_value holds the setting's bytes.
-- queueentries   the queue controller (JMF_TQueueController), one row per queue entry:
--   EntryId    the QueueEntryID (key; JDF_TTriggerHandler joins Triggers.TrgData on it)
--   QueueName  the queue the entry belongs to
--   Status     the JDF queue entry status (Waiting, Running, Held, Completed, Aborted, ...)
--   Priority   0..100
--   Submitted  when the entry was submitted
--   Data       the serialized entry

CREATE TABLE Triggers (
	TrgKey VARCHAR(1000),
	TrgAc VARCHAR(32),
	TrgData VARCHAR(4000),
	TrgSource VARCHAR(1000),
	TrgAtBoot VARCHAR(1)
);

CREATE TABLE Subscriptions (
	ID VARCHAR(64) PRIMARY KEY,
	ChannelID VARCHAR(255),
	URL VARCHAR(2000),
	CURL VARCHAR(2000),
	HardWired VARCHAR(1),
	JobID VARCHAR(255),
	JobPartID VARCHAR(255),
	Type VARCHAR(255),
	Created TIMESTAMP,
	FirstFailure TIMESTAMP,
	Query CLOB
);

CREATE TABLE MiscSettingsj (
	eg_prefix VARCHAR(255),
	eg_key VARCHAR(255),
	eg_value BLOB
);

CREATE TABLE queueentries (
	EntryId VARCHAR(255) PRIMARY KEY,
	QueueName VARCHAR(255),
	Status VARCHAR(32),
	Priority INTEGER,
	Submitted TIMESTAMP,
	Data BLOB
);
