-- The test database of the DBLayer (PostgreSQL). There is deliberately no test_table1 and no
-- test_table3: DBTransactionLayerTest relies on inserts into them failing.
set client_min_messages = warning;
drop table if exists test_table, test_table2, test_serial, test_stream cascade;
drop table if exists bill_0120030101, bill_0120030201, bill_0120030301, sbd_sub_dets, crm_subs_extra, crm_corp_extra cascade;
drop sequence if exists test_serial_seq;
drop function if exists test_double(integer), test_rows(), test_add_row(integer);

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
-- One that writes: it adds a row to test_table and gives back its alpha.
create function test_add_row(p_alpha integer, out p_result integer) as
    'insert into test_table (alpha) values (p_alpha) returning alpha' language sql;

-- The tables that queries 0 and 1 of DBLayerPerformanceTest read through the alias crm_eppix,
-- with only the columns those queries use, and a few rows for the group names it passes.
create table sbd_sub_dets (sbd_subscriber_id integer, sbd_bill_ac_no varchar(20));
create table crm_subs_extra (eppix_msisdn varchar(20), group_name varchar(60));
create table crm_corp_extra (eppix_acc_no varchar(20), group_name varchar(60));
create table bill_0120030101 (subscriber_id integer, charge numeric(12,4));
create table bill_0120030201 (like bill_0120030101);
create table bill_0120030301 (like bill_0120030101);
insert into sbd_sub_dets values (1, 'ACC1'), (2, 'ACC2'), (3, 'ACC3');
insert into crm_subs_extra values ('ACC1', 'CRM Test Group'), ('ACC2', 'CRM Test Group'), ('ACC3', 'Religous Group');
insert into crm_corp_extra values ('ACC1', 'CRM Test Group'), ('ACC2', 'Religous Group'), ('ACC3', 'Religous Group');
insert into bill_0120030101 values (1, 10.125), (2, 20.5), (3, 5);
insert into bill_0120030201 values (1, 11.25), (2, 19.999), (3, 7.5);
insert into bill_0120030301 values (1, 12.3333), (3, 8);
