alter table item add name varchar;
