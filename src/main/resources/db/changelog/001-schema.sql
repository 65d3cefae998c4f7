--liquibase formatted sql

--changeset wiki-service:001-schema
CREATE TABLE wiki (
    id uuid PRIMARY KEY,
    title text,
    description text,
    cover_image_document_id uuid,
    tenant_id uuid,
    modified_by bigint,
    deletion_id uuid,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE chapter (
    id uuid PRIMARY KEY,
    wiki_id uuid,
    parent_type varchar(255),
    parent_id uuid,
    title text,
    modified_by bigint,
    deletion_id uuid,
    relative_position integer,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE article (
    id uuid PRIMARY KEY,
    wiki_id uuid,
    parent_id uuid,
    parent_type varchar(255),
    editing_started_at timestamptz,
    editing_started_by bigint,
    deletion_id uuid,
    relative_position integer,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE article_version (
    id uuid PRIMARY KEY,
    version_number integer,
    article_id uuid,
    title text,
    content text,
    text_content text,
    is_draft boolean,
    modified_by bigint,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE article_heading (
    id uuid,
    article_id uuid,
    text text,
    sort_order integer,
    created_at timestamptz,
    updated_at timestamptz,
    PRIMARY KEY (id, article_id)
);

CREATE TABLE article_heading_migration_status (
    article_id uuid PRIMARY KEY,
    status varchar(255)
);

CREATE TABLE config (
    config_type varchar(255),
    tenant_id uuid,
    config_value varchar(255),
    created_at timestamptz,
    updated_at timestamptz,
    PRIMARY KEY (config_type, tenant_id)
);

CREATE TABLE deletion (
    id uuid PRIMARY KEY,
    item_type varchar(255),
    item_id uuid,
    deleted_at timestamptz,
    deleted_by bigint
);

CREATE TABLE original_language (
    item_id varchar(255) PRIMARY KEY,
    language varchar(255),
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE permission (
    id uuid PRIMARY KEY,
    wiki_id uuid,
    type varchar(255),
    grantee_id varchar(255),
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE subscription (
    subscriber bigint,
    item_id uuid,
    item_type varchar(255),
    subscription_state varchar(255),
    created_at timestamptz,
    updated_at timestamptz,
    PRIMARY KEY (subscriber, item_id)
);

CREATE TABLE translation (
    id uuid PRIMARY KEY,
    item_id varchar(255),
    field_id varchar(255),
    language varchar(255),
    text text,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE user_group (
    id uuid PRIMARY KEY,
    name varchar(255),
    tenant_id uuid,
    is_all_tenant_users_group boolean,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE wiki_overview (
    id bigint PRIMARY KEY,
    sort varchar(255),
    direction varchar(255),
    display varchar(255),
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE profile (
    id bigint PRIMARY KEY,
    tenant_id uuid,
    email varchar(255),
    full_name varchar(255),
    first_name varchar(255),
    last_name varchar(255),
    profile_url varchar(255),
    image_url varchar(255),
    active boolean,
    blocked boolean,
    deleted boolean,
    created_at timestamptz,
    updated_at timestamptz
);
