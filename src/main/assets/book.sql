-- The sample book: schema and content. BookLayout runs it into the app's database at first start.
-- Page coordinates are in a 768 x 1024 page; times are in seconds unless a column says otherwise.
-- A page's elements load in id order and each goes below the ones before it: backgrounds come last.

CREATE TABLE BOOK (id INTEGER PRIMARY KEY, title TEXT, recording_enabled INTEGER, painting_enabled INTEGER,
    background_music_disabled INTEGER);
-- A page taller or wider than 768 x 1024 scrolls
CREATE TABLE PAGES (id INTEGER PRIMARY KEY, page_number INTEGER, title TEXT, width REAL, height REAL);
-- Read by position: id, name, title, subtitle, sort_order, flag
CREATE TABLE FILTERS (id INTEGER PRIMARY KEY, name TEXT, title TEXT, subtitle TEXT, sort_order INTEGER, flag INTEGER,
    language_filter INTEGER);
-- page_id NULL: the book-level element that holds the book's own audio and paintable pictures.
-- language NULL: shown in every language.
CREATE TABLE ELEMENTS (id INTEGER PRIMARY KEY, page_id INTEGER, parent_id INTEGER DEFAULT 0, language TEXT,
    type INTEGER, name TEXT, label TEXT, identifier TEXT, x REAL, y REAL, width REAL, height REAL,
    menu_index INTEGER DEFAULT -1, auto_play INTEGER DEFAULT 0, audio_loop INTEGER DEFAULT 0,
    background_audio INTEGER DEFAULT 0, parallax_intensity INTEGER DEFAULT 0, line_spacing REAL);
-- file_name is the file's path in the app's assets
CREATE TABLE ASSETS (id INTEGER PRIMARY KEY, element_id INTEGER, type TEXT, file_name TEXT, additional_info TEXT,
    duration REAL, text TEXT, alignment INTEGER, sort_order INTEGER DEFAULT 0);
-- run_set 0: fonts and colours of the text; 1: primary highlight colours; 2: secondary highlight colours
CREATE TABLE FONT_RUNS (id INTEGER PRIMARY KEY, asset_id INTEGER, run_set INTEGER, run_index INTEGER,
    location INTEGER, length INTEGER, font_name TEXT, font_path TEXT, font_size REAL, color TEXT);
CREATE TABLE TEXT_TIMINGS (id INTEGER PRIMARY KEY, element_id INTEGER, word TEXT, location INTEGER, length INTEGER,
    start_time REAL, duration REAL, command TEXT DEFAULT '');
-- Sub words (parent_id set): the first is the whole word at its place in the text, the others sit
-- at offsets from it; asset_id 0 is a silent one.
CREATE TABLE TIMED_WORDS (id INTEGER PRIMARY KEY, element_id INTEGER, parent_id INTEGER, word TEXT, location INTEGER,
    length INTEGER, x REAL, y REAL, width REAL, height REAL, kind INTEGER DEFAULT 0, asset_id INTEGER,
    letter_count INTEGER);
CREATE TABLE ACTIONS (id INTEGER PRIMARY KEY, element_id INTEGER, command TEXT, playable INTEGER DEFAULT 0);
-- frame_interval and loop_delay in 1/90 s
CREATE TABLE TIMELINES (element_id INTEGER, frame_interval REAL, loop_delay REAL, looping INTEGER, auto_start INTEGER,
    hold_last_frame INTEGER);
-- element_id NULL: the page's animation triggers, time in ms
CREATE TABLE EVENT_TRIGGERS (id INTEGER PRIMARY KEY, page_id INTEGER, element_id INTEGER, target TEXT, time INTEGER,
    auto_trigger INTEGER, visible INTEGER);
CREATE TABLE VIEWPORTS (id INTEGER PRIMARY KEY, page_id INTEGER, name TEXT, x REAL, y REAL);
-- The text that resumes the scene when a page reads itself
CREATE TABLE PLAYBACK_INFOS (page_number INTEGER, language TEXT, element_id INTEGER);

INSERT INTO BOOK VALUES (1, 'The Cat and the Sun', 1, 1, 0);
INSERT INTO PAGES VALUES (1, 1, '**The Cat**', 768, 1024), (2, 2, 'The Sun', 768, 1400), (3, 3, 'Fill in', 768, 1300),
    (4, 4, 'Quiet', 768, 1024);
INSERT INTO FILTERS VALUES (1, 'en', 'English', '', 1, 0, 1), (2, 'fr', 'Français', '', 2, 0, 1);

-- Book level: the bell that "play" commands name, and the pictures of paint mode
INSERT INTO ELEMENTS (id, page_id, type, name) VALUES (500, NULL, 0, 'book');
INSERT INTO ASSETS (id, element_id, type, file_name, additional_info, duration) VALUES
    (501, 500, 'audio', 'book/bell.wav', 'bell', 0.5),
    (502, 500, 'image', 'book/paint1.png', 'paint', 0),
    (503, 500, 'image', 'book/paint2.png', 'paint', 0);

-- Page 1: background, text in two languages, music, a tap sound, an animation, a word button
-- with a child picture and a child that hides it, and a button that switches to French
INSERT INTO ELEMENTS (id, page_id, parent_id, language, type, name, label, identifier, x, y, width, height,
        auto_play, audio_loop, background_audio) VALUES
    (19, 1, 0, NULL, 1, 'background', '', NULL, 0, 0, 768, 1024, 0, 0, 0),
    (10, 1, 0, 'en', 300, 'text', '', NULL, 84, 760, 600, 120, 0, 0, 0),
    (11, 1, 0, 'fr', 300, 'text', '', NULL, 84, 760, 600, 120, 0, 0, 0),
    (12, 1, 0, NULL, 100, 'music', '', NULL, 0, 0, 10, 10, 0, 1, 1),
    (13, 1, 0, NULL, 100, 'meow', '', NULL, 284, 300, 200, 200, 0, 0, 0),
    (14, 1, 0, NULL, 2, 'spin', '', 'spin', 120, 40, 160, 160, 0, 0, 0),
    (15, 1, 0, NULL, 502, 'sun_button', '', NULL, 580, 40, 120, 120, 0, 0, 0),
    (16, 1, 15, NULL, 1, 'sun', '', NULL, -80, 130, 200, 120, 0, 0, 0),
    (18, 1, 15, NULL, 500, 'hide', 'hide', NULL, 0, 260, 120, 60, 0, 0, 0),
    (17, 1, 0, NULL, 5001, 'french', '', NULL, 20, 940, 120, 60, 0, 0, 0);
INSERT INTO ASSETS (id, element_id, type, file_name, additional_info, duration, text, alignment) VALUES
    (1001, 19, 'image', 'book/page1.png', '', 0, NULL, NULL),
    (1010, 10, 'text', NULL, '', 0, 'The cat sat.', 1),
    (1011, 10, 'audio', 'book/read_en_1.wav', '', 1.33, NULL, NULL),
    (1012, 11, 'text', NULL, '', 0, 'Le chat dort.', 1),
    (1013, 11, 'audio', 'book/read_fr_1.wav', '', 1.17, NULL, NULL),
    (1014, 12, 'audio', 'book/music.wav', '', 2.0, NULL, NULL),
    (1015, 13, 'audio', 'book/meow.wav', '', 0.9, NULL, NULL),
    (1016, 14, 'image', 'book/frame1.png', '', 0, NULL, NULL),
    (1017, 14, 'image', 'book/frame2.png', '', 0, NULL, NULL),
    (1018, 14, 'image', 'book/frame3.png', '', 0, NULL, NULL),
    (1019, 15, 'image', 'book/button_normal.png', 'normal', 0, NULL, NULL),
    (1020, 15, 'image', 'book/button_selected.png', 'selected', 0, NULL, NULL),
    (1030, 15, 'audio', 'book/w_sun.wav', '', 0.85, NULL, NULL),
    (1031, 16, 'image', 'book/sun.png', '', 0, NULL, NULL),
    (1032, 0, 'audio', 'book/w_the.wav', '', 0.78, NULL, NULL),
    (1033, 0, 'audio', 'book/w_cat.wav', '', 0.84, NULL, NULL),
    (1034, 0, 'audio', 'book/w_sat.wav', '', 0.82, NULL, NULL),
    (1035, 0, 'audio', 'book/l_c.wav', '', 0.84, NULL, NULL),
    (1036, 0, 'audio', 'book/l_t.wav', '', 0.79, NULL, NULL),
    (1037, 0, 'audio', 'book/w_le.wav', '', 0.67, NULL, NULL),
    (1038, 0, 'audio', 'book/w_chat.wav', '', 0.76, NULL, NULL),
    (1039, 0, 'audio', 'book/w_dort.wav', '', 0.75, NULL, NULL);
INSERT INTO FONT_RUNS (asset_id, run_set, run_index, location, length, font_name, font_path, font_size, color) VALUES
    (1010, 0, 0, 0, 12, 'TimesNewRoman', NULL, 48, '#000000'),
    (1010, 1, 0, 0, 12, 'TimesNewRoman', NULL, 48, '#E53935'),
    (1010, 2, 0, 0, 12, 'TimesNewRoman', NULL, 48, '#1E88E5'),
    (1012, 0, 0, 0, 13, 'TimesNewRoman', NULL, 48, '#000000'),
    (1012, 1, 0, 0, 13, 'TimesNewRoman', NULL, 48, '#E53935'),
    (1012, 2, 0, 0, 13, 'TimesNewRoman', NULL, 48, '#1E88E5');
INSERT INTO TEXT_TIMINGS (element_id, word, location, length, start_time, duration) VALUES
    (10, 'The', 0, 3, 0.0, 0.35), (10, 'cat', 4, 3, 0.4, 0.4), (10, 'sat', 8, 3, 0.85, 0.45),
    (11, 'Le', 0, 2, 0.0, 0.3), (11, 'chat', 3, 4, 0.35, 0.4), (11, 'dort', 8, 4, 0.8, 0.37);
INSERT INTO TIMED_WORDS (id, element_id, parent_id, word, location, length, x, y, width, height, asset_id, letter_count) VALUES
    (101, 10, NULL, 'The', 0, 3, 276, 790, 64, 56, 1032, 3),
    (102, 10, NULL, 'cat', 4, 3, 361, 790, 58, 56, 1033, 3),
    (103, 10, NULL, 'sat', 8, 3, 428, 790, 55, 56, 1034, 3),
    (104, 10, 102, 'cat', 4, 3, 0, 0, 0, 0, 1033, 3),
    (105, 10, 102, 'c', 0, 1, 0, 0, 0, 0, 1035, 1),
    (106, 10, 102, 'a', 1, 1, 0, 0, 0, 0, 0, 1),
    (107, 10, 102, 't', 2, 1, 0, 0, 0, 0, 1036, 1),
    (111, 11, NULL, 'Le', 0, 2, 250, 760, 50, 56, 1037, 2),
    (112, 11, NULL, 'chat', 3, 4, 308, 760, 90, 56, 1038, 4),
    (113, 11, NULL, 'dort', 8, 4, 406, 760, 90, 56, 1039, 4);
INSERT INTO ACTIONS (element_id, command, playable) VALUES (14, '', 1), (17, '1', 0), (18, 'hide sibling', 0);
INSERT INTO TIMELINES VALUES (14, 9, 0, 0, 0, 0);
INSERT INTO EVENT_TRIGGERS (page_id, element_id, target, time, auto_trigger, visible) VALUES (1, NULL, 'spin', 400, 0, 0);
INSERT INTO PLAYBACK_INFOS VALUES (1, 'en', 10), (1, 'fr', 11);

-- Page 2, a tall one: a parallax background, text with a word that rings the bell, a video, a
-- sign-language video, links (web, PDF, page, bell, auto play, French, picture, bookmark), a scroll
-- marker and a back button
INSERT INTO ELEMENTS (id, page_id, language, type, name, label, x, y, width, height, parallax_intensity) VALUES
    (39, 2, NULL, 1, 'background', '', 0, 0, 768, 1400, 4),
    (21, 2, 'en', 300, 'text', '', 84, 800, 600, 100, 0),
    (22, 2, 'fr', 300, 'text', '', 84, 800, 600, 100, 0),
    (23, 2, NULL, 200, 'video', '', 84, 80, 300, 225, 0),
    (24, 2, NULL, 201, 'sign', 'min_button;top;right', 468, 80, 240, 180, 0),
    (25, 2, NULL, 500, 'web', 'link', 84, 560, 120, 80, 0),
    (26, 2, NULL, 500, 'notes', 'notes;1', 230, 560, 120, 80, 0),
    (27, 2, NULL, 500, 'goto', 'goto', 376, 560, 120, 80, 0),
    (28, 2, NULL, 500, 'ring', 'bell', 522, 560, 120, 80, 0),
    (29, 2, NULL, 500, 'read', 'autoplay', 84, 660, 120, 80, 0),
    (30, 2, NULL, 500, 'french', 'switch_language:fr', 230, 660, 120, 80, 0),
    (31, 2, NULL, 500, 'picture', 'show_image', 376, 660, 120, 80, 0),
    (32, 2, NULL, 500, 'first', 'bookmark', 522, 660, 120, 80, 0),
    (33, 2, NULL, 400, 'marker', '', 640, 760, 100, 80, 0),
    (35, 2, NULL, 5001, 'back', '', 20, 1300, 120, 60, 0);
INSERT INTO ASSETS (id, element_id, type, file_name, additional_info, duration, text, alignment) VALUES
    (2001, 39, 'image', 'book/page2.png', '', 0, NULL, NULL),
    (2010, 21, 'text', NULL, '', 0, 'The sun is up.', 0),
    (2011, 21, 'audio', 'book/read_en_2.wav', '', 1.37, NULL, NULL),
    (2012, 22, 'text', NULL, '', 0, 'Le soleil brille.', 0),
    (2013, 22, 'audio', 'book/read_fr_2.wav', '', 1.44, NULL, NULL),
    (2014, 23, 'video', 'book/clip.mp4', '', 1.0, NULL, NULL),
    (2015, 24, 'video', 'book/sign.mp4', '', 1.0, NULL, NULL),
    (2016, 25, 'image', 'book/link.png', '', 0, NULL, NULL),
    (2017, 31, 'image', 'book/sun.png', '', 0, NULL, NULL),
    (2018, 31, 'audio', 'book/meow.wav', '', 0.9, NULL, NULL);
INSERT INTO FONT_RUNS (asset_id, run_set, run_index, location, length, font_name, font_path, font_size, color) VALUES
    (2010, 0, 0, 0, 14, 'TimesNewRoman-Bold', NULL, 40, '#1B5E20'),
    (2010, 1, 0, 0, 14, 'TimesNewRoman-Bold', NULL, 40, '#E53935'),
    (2010, 2, 0, 0, 14, 'TimesNewRoman-Bold', NULL, 40, '#1E88E5'),
    (2012, 0, 0, 0, 17, 'TimesNewRoman-Bold', NULL, 40, '#1B5E20'),
    (2012, 1, 0, 0, 17, 'TimesNewRoman-Bold', NULL, 40, '#E53935'),
    (2012, 2, 0, 0, 17, 'TimesNewRoman-Bold', NULL, 40, '#1E88E5');
INSERT INTO TEXT_TIMINGS (element_id, word, location, length, start_time, duration, command) VALUES
    (21, 'The', 0, 3, 0.0, 0.3, ''), (21, 'sun', 4, 3, 0.35, 0.4, 'play;sound;501'),
    (21, 'is', 8, 2, 0.8, 0.2, ''), (21, 'up', 11, 2, 1.05, 0.3, ''),
    (22, 'Le', 0, 2, 0.0, 0.3, ''), (22, 'soleil', 3, 6, 0.35, 0.5, ''), (22, 'brille', 10, 6, 0.9, 0.5, '');
INSERT INTO TIMED_WORDS (id, element_id, parent_id, word, location, length, x, y, width, height, asset_id, letter_count) VALUES
    (201, 21, NULL, 'The', 0, 3, 84, 800, 60, 48, 0, 3),
    (202, 21, NULL, 'sun', 4, 3, 152, 800, 60, 48, 0, 3),
    (203, 21, NULL, 'is', 8, 2, 220, 800, 36, 48, 0, 2),
    (204, 21, NULL, 'up', 11, 2, 264, 800, 44, 48, 0, 2),
    (211, 22, NULL, 'Le', 0, 2, 84, 800, 40, 48, 0, 2),
    (212, 22, NULL, 'soleil', 3, 6, 132, 800, 100, 48, 0, 6),
    (213, 22, NULL, 'brille', 10, 6, 240, 800, 100, 48, 0, 6);
INSERT INTO ACTIONS (element_id, command) VALUES
    (25, 'http://www.publisher.example/'), (26, 'teachernote.pdf'), (27, '3'), (28, 'play;sound;bell');
INSERT INTO EVENT_TRIGGERS (page_id, element_id, target, time, auto_trigger, visible) VALUES
    (2, 33, 'bottom', 0, 0, 1);
INSERT INTO VIEWPORTS (page_id, name, x, y) VALUES (2, 'bottom', 0, 400);
INSERT INTO PLAYBACK_INFOS VALUES (2, 'en', 21), (2, 'fr', 22);

-- Page 3: a text with placeholders, a textbox and its reset, a free text, a switch, a photo frame
-- with its picker, and a scroll anchor
INSERT INTO ELEMENTS (id, page_id, language, type, name, label, x, y, width, height, line_spacing) VALUES
    (49, 3, NULL, 1, 'background', '', 0, 0, 768, 1300, NULL),
    (41, 3, NULL, 300, 'letter', '', 84, 300, 600, 200, 6),
    (42, 3, NULL, 600, 'name', '', 84, 560, 300, 60, NULL),
    (43, 3, NULL, 500, 'clear', 'reset_user_data', 400, 560, 120, 60, NULL),
    (44, 3, NULL, 50001, 'notes', 'textview_notes', 84, 640, 600, 100, NULL),
    (45, 3, NULL, 50001, 'like', 'switch_like', 84, 760, 120, 60, NULL),
    (46, 3, NULL, 10, 'frame', 'photo1', 420, 760, 260, 200, NULL),
    (47, 3, NULL, 500, 'pick', 'access_photo', 240, 760, 120, 60, NULL),
    (48, 3, NULL, 400, 'anchor', '', 0, 0, 10, 10, NULL);
INSERT INTO ASSETS (id, element_id, type, file_name, additional_info, duration, text, alignment) VALUES
    (3001, 49, 'image', 'book/page3.png', '', 0, NULL, NULL),
    (3010, 41, 'text', NULL, '', 0, 'Hello #{Input:Name}!
You like #{Input:Food}.
The end.', 0),
    (3011, 41, 'audio', 'book/read_en_3.wav', '', 1.92, NULL, NULL);
INSERT INTO FONT_RUNS (asset_id, run_set, run_index, location, length, font_name, font_path, font_size, color) VALUES
    (3010, 0, 0, 0, 50, 'TimesNewRoman', NULL, 40, '#3E2723'),
    (3010, 1, 0, 0, 50, 'TimesNewRoman', NULL, 40, '#E53935'),
    (3010, 2, 0, 0, 50, 'TimesNewRoman', NULL, 40, '#1E88E5');
INSERT INTO TEXT_TIMINGS (element_id, word, location, length, start_time, duration) VALUES (41, 'Hello', 0, 5, 0.0, 1.9);
INSERT INTO ACTIONS (element_id, command) VALUES
    (42, 'input://textbox/Input:Name'), (43, 'Input:Name'), (47, 'photo1');
INSERT INTO EVENT_TRIGGERS (page_id, element_id, target, time, auto_trigger, visible) VALUES (3, 48, 'start_after', 0, 1, 0);
INSERT INTO VIEWPORTS (page_id, name, x, y) VALUES (3, 'start', 0, 100);
INSERT INTO PLAYBACK_INFOS VALUES (3, 'en', 41), (3, 'fr', 41);

-- Page 4: no text; a looping animation that starts by itself, and a marker whose auto trigger
-- rings the bell when the page shows
INSERT INTO ELEMENTS (id, page_id, type, name, label, identifier, x, y, width, height) VALUES
    (59, 4, 1, 'background', '', NULL, 0, 0, 768, 1024),
    (51, 4, 2, 'wave', '', 'wave', 304, 400, 160, 160),
    (52, 4, 500, 'ring', 'bell', NULL, 304, 700, 160, 80),
    (53, 4, 400, 'greeting', '', NULL, 0, 0, 10, 10);
INSERT INTO ASSETS (id, element_id, type, file_name) VALUES
    (4001, 59, 'image', 'book/page4.png'),
    (4002, 51, 'image', 'book/frame1.png'),
    (4003, 51, 'image', 'book/frame2.png'),
    (4004, 51, 'image', 'book/frame3.png');
INSERT INTO ACTIONS (element_id, command, playable) VALUES (51, '', 0), (52, 'play;sound;bell', 0);
INSERT INTO EVENT_TRIGGERS (page_id, element_id, target, time, auto_trigger, visible) VALUES (4, 53, 'ring', 0, 1, 0);
INSERT INTO TIMELINES VALUES (51, 9, 45, 1, 1, 0);
