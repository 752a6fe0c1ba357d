-- The test database of the DBLayer (PostgreSQL). There is deliberately no test_table1 and no
-- test_table3: DBTransactionLayerTest relies on inserts into them failing.
set client_min_messages = warning;
drop table if exists test_table, test_table2, test_serial, test_stream cascade;
drop sequence if exists test_serial_seq;
drop function if exists test_double(integer), test_rows();

create table test_table (alpha integer, beta varchar(255), gamma double precision);
create table test_table2 (alpha2 integer, beta2 varchar(255), gamma2 double precision);

-- Serials: the DBLayer reads a statement's serial as currval of the sequence it names.
create sequence test_serial_seq;
create table test_serial (id integer primary key default nextval('test_serial_seq'), name varchar(255), parent_id integer);

-- Stream fields of prepared statements.
create table test_stream (id integer, text_value text, binary_value bytea);

-- Stored procedures: one with an in and an out parameter, one that returns rows.
create function test_double(p_value integer, out p_result integer) as
    'select p_value * 2' language sql;
create function test_rows() returns setof test_table as
    'select * from test_table order by alpha' language sql;
