-- Schema of the ccs database (MariaDB): the tables and columns that the servlets use.
create table ccs_Projects (
    name varchar(255) primary key,
    description text,
    jiraProject varchar(255),
    jiraVersionPrefix varchar(255),
    type varchar(255)
);

create table ccs_Project_Display (
    projectName varchar(255),
    projectSiteLocation varchar(255),
    projectOrder int,
    links varchar(1024)
);

create table ccs_Project_Modules (
    moduleName varchar(255),
    projectName varchar(255)
);

create table ccs_Release_Cycle (
    name varchar(255) primary key,
    date date,
    released int not null default 0,
    active int not null default 1
);

create table ccs_Project_Version (
    projectName varchar(255),
    version varchar(255),
    relCycle varchar(255),
    created timestamp null,
    isSnapshot int not null default 1,
    primary key (projectName, version)
);

create table ccs_Release_Cycle_Versions (
    projectName varchar(255),
    relCycle varchar(255),
    version varchar(255)
);

create table ccs_Distribution (
    name varchar(255)
);

create table ccs_Distribution_Version (
    id int auto_increment primary key,
    name varchar(255),
    version varchar(255)
);

create table ccs_Artifact (
    fullName varchar(255),
    groupId varchar(255),
    artifactId varchar(255)
);

create table ccs_Distribution_Artifacts (
    fullName varchar(255),
    version varchar(255),
    distributionId int
);
