-- Schema of the bundled database (assets/db.sqlite3, made by android.py): the tables and columns of the
-- SQL the app runs. Catalogue and user tables fill by sync; difficulty_grades is only read, so it ships with rows.
CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT NOT NULL, is_listed INTEGER NOT NULL, min_count_in_frame INTEGER, max_count_in_frame INTEGER);
CREATE TABLE product_sizes (id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, edge_left INTEGER NOT NULL, edge_right INTEGER NOT NULL, edge_bottom INTEGER NOT NULL, edge_top INTEGER NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, image_filename TEXT NOT NULL, position INTEGER NOT NULL, is_listed INTEGER NOT NULL);
CREATE TABLE holes (id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, name TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, mirrored_hole_id INTEGER, mirror_group INTEGER NOT NULL DEFAULT 0);
CREATE TABLE leds (id INTEGER PRIMARY KEY, product_size_id INTEGER NOT NULL, hole_id INTEGER NOT NULL, position INTEGER NOT NULL);
CREATE TABLE products_angles (product_id INTEGER NOT NULL, angle INTEGER NOT NULL, PRIMARY KEY (product_id, angle));
CREATE TABLE layouts (id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, name TEXT NOT NULL, instagram_caption TEXT NOT NULL, is_mirrored INTEGER NOT NULL, is_listed INTEGER NOT NULL, password TEXT, created_at TEXT NOT NULL);
CREATE TABLE product_sizes_layouts_sets (id INTEGER PRIMARY KEY, product_size_id INTEGER NOT NULL, layout_id INTEGER NOT NULL, set_id INTEGER NOT NULL, image_filename TEXT NOT NULL, is_listed INTEGER NOT NULL);
CREATE TABLE placements (id INTEGER PRIMARY KEY, layout_id INTEGER NOT NULL, hole_id INTEGER NOT NULL, hold_id INTEGER NOT NULL, rotation INTEGER NOT NULL, default_placement_role_id INTEGER);
CREATE TABLE holds (id INTEGER PRIMARY KEY, set_id INTEGER NOT NULL, shape_id INTEGER NOT NULL);
CREATE TABLE shapes (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE sets (id INTEGER PRIMARY KEY, name TEXT NOT NULL, hsm INTEGER NOT NULL);
CREATE TABLE placement_roles (id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, position INTEGER NOT NULL, name TEXT NOT NULL, full_name TEXT NOT NULL, led_color TEXT NOT NULL, screen_color TEXT NOT NULL);
CREATE TABLE attempts (id INTEGER PRIMARY KEY, position INTEGER NOT NULL, name TEXT NOT NULL);
CREATE TABLE kits (serial_number TEXT PRIMARY KEY, name TEXT, is_autoconnect INTEGER NOT NULL, is_listed INTEGER NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);
CREATE TABLE users (id INTEGER PRIMARY KEY, username TEXT NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE user_permissions (user_id INTEGER NOT NULL, name TEXT NOT NULL);
CREATE TABLE climbs (uuid TEXT PRIMARY KEY, layout_id INTEGER NOT NULL, setter_id INTEGER NOT NULL, setter_username TEXT NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, hsm INTEGER NOT NULL, edge_left INTEGER NOT NULL, edge_right INTEGER NOT NULL, edge_bottom INTEGER NOT NULL, edge_top INTEGER NOT NULL, frames_count INTEGER NOT NULL, frames_pace INTEGER NOT NULL, is_draft INTEGER NOT NULL, is_listed INTEGER NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE climbs_placements (climb_uuid TEXT NOT NULL, placement_id INTEGER NOT NULL, role_id INTEGER NOT NULL, frames TEXT NOT NULL);
CREATE TABLE climb_stats (climb_uuid TEXT NOT NULL, angle INTEGER NOT NULL, display_difficulty REAL NOT NULL, benchmark_difficulty REAL, ascensionist_count INTEGER NOT NULL, difficulty_average REAL NOT NULL, quality_average REAL NOT NULL, fa_username TEXT NOT NULL, fa_at TEXT NOT NULL, PRIMARY KEY (climb_uuid, angle));
-- angle-independent aggregates of climb_stats, read by the climb list sorts
CREATE VIEW climb_cache_fields AS SELECT climb_uuid, SUM(ascensionist_count) AS ascensionist_count,
    AVG(display_difficulty) AS display_difficulty, AVG(quality_average) AS quality_average FROM climb_stats GROUP BY climb_uuid;
CREATE TABLE climb_random_positions (climb_uuid TEXT PRIMARY KEY, position INTEGER);
CREATE TABLE beta_links (climb_uuid TEXT NOT NULL, link TEXT NOT NULL, thumbnail TEXT, is_listed INTEGER NOT NULL, created_at TEXT NOT NULL, UNIQUE (climb_uuid, link));
CREATE TABLE difficulty_grades (difficulty INTEGER PRIMARY KEY, boulder_name TEXT NOT NULL, route_name TEXT NOT NULL, is_listed INTEGER NOT NULL);
CREATE TABLE walls (uuid TEXT PRIMARY KEY, user_id INTEGER NOT NULL, name TEXT NOT NULL, product_id INTEGER NOT NULL, is_adjustable INTEGER NOT NULL, angle INTEGER NOT NULL, layout_id INTEGER NOT NULL, product_size_id INTEGER NOT NULL, hsm INTEGER NOT NULL, created_at TEXT, rejection_reason_code INTEGER);
CREATE TABLE walls_sets (wall_uuid TEXT NOT NULL, set_id INTEGER NOT NULL);
CREATE TABLE wall_expungements (wall_uuid TEXT PRIMARY KEY, created_at TEXT, rejection_reason_code INTEGER);
CREATE TABLE ascents (uuid TEXT PRIMARY KEY, wall_uuid TEXT, climb_uuid TEXT NOT NULL, angle INTEGER NOT NULL, is_mirror INTEGER NOT NULL, user_id INTEGER NOT NULL, attempt_id INTEGER NOT NULL, quality INTEGER NOT NULL, difficulty INTEGER NOT NULL, is_benchmark INTEGER NOT NULL, comment TEXT NOT NULL, climbed_at TEXT NOT NULL, created_at TEXT, rejection_reason_code INTEGER);
CREATE TABLE tags (entity_uuid TEXT NOT NULL, user_id INTEGER NOT NULL, name TEXT NOT NULL, is_listed INTEGER NOT NULL, PRIMARY KEY (entity_uuid, user_id, name));
CREATE TABLE circuits (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, description TEXT NOT NULL, color TEXT NOT NULL, user_id INTEGER NOT NULL, is_public INTEGER NOT NULL, is_listed INTEGER NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);
CREATE TABLE circuits_climbs (circuit_uuid TEXT NOT NULL, climb_uuid TEXT NOT NULL, position INTEGER NOT NULL, UNIQUE (circuit_uuid, climb_uuid));
CREATE TABLE shared_syncs (table_name TEXT PRIMARY KEY, last_synchronized_at TEXT NOT NULL);
CREATE TABLE user_syncs (user_id INTEGER NOT NULL, table_name TEXT NOT NULL, last_synchronized_at TEXT NOT NULL, PRIMARY KEY (user_id, table_name));
CREATE TABLE bids (uuid TEXT PRIMARY KEY, user_id INTEGER NOT NULL, climb_uuid TEXT NOT NULL, angle INTEGER NOT NULL, is_mirror INTEGER NOT NULL, bid_count INTEGER NOT NULL, comment TEXT NOT NULL, climbed_at TEXT NOT NULL, created_at TEXT NOT NULL);

INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES
    (10, '4a/V0', '4a/5.6', 1),
    (11, '4b/V0', '4b/5.7', 1),
    (12, '4c/V0', '4c/5.8', 1),
    (13, '5a/V1', '5a/5.9', 1),
    (14, '5b/V1', '5b/5.10a', 1),
    (15, '5c/V2', '5c/5.10b', 1),
    (16, '6a/V3', '6a/5.10c', 1),
    (17, '6a+/V3', '6a+/5.10d', 1),
    (18, '6b/V4', '6b/5.11a', 1),
    (19, '6b+/V4', '6b+/5.11b', 1),
    (20, '6c/V5', '6c/5.11c', 1),
    (21, '6c+/V5', '6c+/5.11d', 1),
    (22, '7a/V6', '7a/5.12a', 1),
    (23, '7a+/V7', '7a+/5.12b', 1),
    (24, '7b/V8', '7b/5.12c', 1),
    (25, '7b+/V8', '7b+/5.12d', 1),
    (26, '7c/V9', '7c/5.13a', 1),
    (27, '7c+/V10', '7c+/5.13b', 1),
    (28, '8a/V11', '8a/5.13c', 1),
    (29, '8a+/V12', '8a+/5.13d', 1),
    (30, '8b/V13', '8b/5.14a', 1),
    (31, '8b+/V14', '8b+/5.14b', 1),
    (32, '8c/V15', '8c/5.14c', 1),
    (33, '8c+/V16', '8c+/5.14d', 1);
