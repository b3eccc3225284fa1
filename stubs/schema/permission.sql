-- Stand-in of the host platform's permission store: the permission items each role holds on an entity.
create table if not exists t_perm_roleperm (froleid varchar(36) not null, fentitytypeid varchar(100) not null, fpermitemid varchar(36) not null);
