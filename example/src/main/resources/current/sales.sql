create table sale (item int);
