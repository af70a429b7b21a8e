-- socialDB: the tables and columns that the update job writes and the charts read.
-- Counter tables hold one 'init' row with the first count, then 'update' rows with the growth.

CREATE TABLE IF NOT EXISTS yt_friend (username VARCHAR(100), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS yt_favorite (username VARCHAR(100), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS yt_video_info (video_id VARCHAR(64), username VARCHAR(100), title TEXT, description TEXT,
	video_link TEXT, video_thumb TEXT, date_up DATE);
CREATE TABLE IF NOT EXISTS yt_view (video_id VARCHAR(64), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS yt_comment (video_id VARCHAR(64), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS yt_video_response (video_id VARCHAR(64), value INT, date DATE, type_value VARCHAR(10));

CREATE TABLE IF NOT EXISTS ss_friend (username VARCHAR(100), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS ss_slide_info (slide_id BIGINT, username VARCHAR(100), title TEXT, description TEXT,
	slide_link TEXT, slide_thumb TEXT, date_up DATE);
CREATE TABLE IF NOT EXISTS ss_view (slide_id BIGINT, value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS ss_comment (slide_id BIGINT, value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS ss_download (slide_id BIGINT, value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS ss_favorite (slide_id BIGINT, value INT, date DATE, type_value VARCHAR(10));

CREATE TABLE IF NOT EXISTS tt_user (user_id VARCHAR(32), username VARCHAR(100), description TEXT, real_name TEXT,
	profile_thumb TEXT, profile_url TEXT, date DATE);
CREATE TABLE IF NOT EXISTS tt_state (username VARCHAR(100), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS tt_following (username VARCHAR(100), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS tt_follower (username VARCHAR(100), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS tt_favourite (username VARCHAR(100), value INT, date DATE, type_value VARCHAR(10));

CREATE TABLE IF NOT EXISTS fb_user (user_id VARCHAR(32), description TEXT, real_name TEXT, profile_thumb TEXT,
	profile_url TEXT, date DATE);
CREATE TABLE IF NOT EXISTS fb_status (status_id VARCHAR(64), user_id VARCHAR(32), date_up DATE, application_source TEXT,
	message TEXT);
CREATE TABLE IF NOT EXISTS fb_post (post_id VARCHAR(64), source_id VARCHAR(32), created DATE, actor_id VARCHAR(32),
	receiver_id VARCHAR(32), message TEXT, post_url TEXT, object_id VARCHAR(64), object_type VARCHAR(32));
CREATE TABLE IF NOT EXISTS fb_comment (post_id VARCHAR(64), source_id VARCHAR(32), created DATE, message TEXT);
CREATE TABLE IF NOT EXISTS fb_album (album_id VARCHAR(64), user_id VARCHAR(32), album_name TEXT, date_up DATE,
	album_link TEXT, object_id VARCHAR(64));
CREATE TABLE IF NOT EXISTS fb_event_joined (event_id VARCHAR(64), user_id VARCHAR(32), name TEXT, thumb TEXT,
	description TEXT, start_time DATE, creator_id VARCHAR(32), location TEXT);
CREATE TABLE IF NOT EXISTS fb_link (link_id VARCHAR(64), user_id VARCHAR(32), owner_comment TEXT, created_time DATE,
	title TEXT, url TEXT);
CREATE TABLE IF NOT EXISTS fb_photo_tag (photo_id VARCHAR(64), subject_id VARCHAR(32), created DATE);
CREATE TABLE IF NOT EXISTS fb_video (video_id VARCHAR(64), owner_id VARCHAR(32), title TEXT, description TEXT,
	thumbnail_link TEXT, created_time DATE, video_url TEXT);
CREATE TABLE IF NOT EXISTS fb_video_tag (video_id VARCHAR(64), subject_id VARCHAR(32), created DATE);
CREATE TABLE IF NOT EXISTS fb_like (user_id VARCHAR(32), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS fb_photo (user_id VARCHAR(32), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS fb_group (user_id VARCHAR(32), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS fb_page_fan (user_id VARCHAR(32), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS fb_post_tag_given (user_id VARCHAR(32), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS fb_post_tag_received (user_id VARCHAR(32), value INT, date DATE, type_value VARCHAR(10));
CREATE TABLE IF NOT EXISTS fb_friend (user_id VARCHAR(32), value INT, date DATE, type_value VARCHAR(10));
