alter table item add price int;
