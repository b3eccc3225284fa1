-- Stand-in of the host platform's archive engine: the primary keys each archive task moved, for a reverse by batch.
create table if not exists t_cbs_archi_task_pk (ftaskid bigint not null, fpk varchar(36) not null);
