-- 评标管理的数据库结构（H2）。OnStartInit 在表缺失时执行本脚本。
create table if not exists auth_user (
	id varchar(64) primary key,
	user_account varchar(100),
	user_password varchar(100),
	user_name varchar(100),
	gender varchar(2),
	user_idcard varchar(32),
	phone varchar(32),
	company varchar(200),
	professional_title varchar(100),
	specialty varchar(200),
	area_code varchar(32),
	avatar clob,
	binding_ca varchar(200),
	source varchar(10),
	use_status varchar(2),
	user_type varchar(2),
	default_password varchar(2),
	create_time timestamp
);
create table if not exists auth_role (
	id varchar(64) primary key,
	role_code varchar(64),
	role_name varchar(100),
	role_type varchar(2),
	system_type varchar(2),
	parent_code varchar(64),
	sort_no int
);
create table if not exists auth_user_role (
	id varchar(64) primary key,
	user_id varchar(64),
	role_id varchar(64),
	create_user_id varchar(64),
	create_time timestamp
);
create table if not exists menu (
	id varchar(64) primary key,
	parent_id varchar(64),
	menu_code varchar(64),
	menu_short_name varchar(100),
	language_code varchar(100),
	menu_icon varchar(200),
	menu_url varchar(200),
	menu_param varchar(500),
	sort_no int
);
create table if not exists auth_role_menu (
	id varchar(64) primary key,
	role_id varchar(64),
	menu_id varchar(64)
);
create table if not exists auth_login_record (
	id varchar(64) primary key,
	user_id varchar(64),
	user_account varchar(100),
	system_type varchar(2),
	ip varchar(64),
	mac varchar(64),
	evaluation_room_id varchar(64),
	tender_id varchar(64),
	login_time timestamp
);
create table if not exists dictionary_value (
	id varchar(64) primary key,
	dict_code varchar(64),
	dict_value_code varchar(64),
	dict_value_name varchar(200),
	sort_no int
);
create table if not exists machine (
	id varchar(64) primary key,
	machine_mac varchar(64),
	machine_ip varchar(64),
	eval_room_id varchar(64),
	use_status varchar(2),
	apply_time timestamp
);
create table if not exists task (
	id varchar(64) primary key,
	user_id varchar(64),
	tender_id varchar(64),
	task_name varchar(200),
	state varchar(2),
	create_time timestamp
);
create table if not exists tender_project (
	id varchar(64) primary key,
	parent_id varchar(64),
	tender_no varchar(100),
	tender_name varchar(500),
	tender_number varchar(100),
	stage_id varchar(64),
	tender_type varchar(10),
	tender_method varchar(10),
	phase_type varchar(10),
	is_pack varchar(2),
	remote_status varchar(2),
	use_status varchar(2),
	bid_opening_status varchar(2),
	price_bid_status varchar(2),
	complate_status varchar(2),
	upload_opening_result_status varchar(2),
	upload_evaluation_result_status varchar(2),
	effective_type varchar(2),
	effective_memo varchar(2000),
	evaluation_result_blockchain_address varchar(200),
	bid_meeting varchar(200),
	evaluation_meeting varchar(200),
	bid_opening_room_id varchar(64),
	purchaser_name varchar(500),
	agent_name varchar(500),
	manager_name varchar(100),
	user_id varchar(64),
	transaction_server_id varchar(64),
	bid_price_limit decimal(24,6),
	supplier_count int,
	params clob
);
create table if not exists tender_project_rule (
	id varchar(64) primary key,
	tender_id varchar(64),
	bid_opening_start_time timestamp,
	bid_evaluation_start_time timestamp,
	bid_opening_stage varchar(2),
	eval_method_type varchar(10),
	eval_method_name varchar(200),
	eval_way varchar(10),
	currency_code varchar(10),
	currency_name varchar(50),
	price_unit varchar(20),
	eval_currency_code varchar(10),
	eval_currency_name varchar(50),
	eval_price_unit varchar(20),
	score_round int,
	view_bid_price varchar(2),
	view_price_score varchar(2),
	show_bid_price varchar(2),
	order_review varchar(2),
	correct_price varchar(2),
	confirm_price varchar(2),
	params clob
);
create table if not exists transaction_server (
	id varchar(64) primary key,
	server_name varchar(200),
	server_address varchar(500),
	status varchar(2),
	sort_no int
);
create table if not exists supplier (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_name varchar(500),
	org_code varchar(100),
	org_id varchar(64),
	linker varchar(100),
	id_card varchar(50),
	linker_tel varchar(100),
	address varchar(500),
	zipcode varchar(20),
	memo varchar(2000),
	sign_time timestamp,
	bid_bond decimal(24,6),
	tender_fee decimal(24,6)
);
create table if not exists expert (
	id varchar(64) primary key,
	project_id varchar(64),
	tender_id varchar(64),
	user_id varchar(64),
	user_name varchar(100),
	expert_type varchar(2),
	is_leader varchar(2),
	eval_bid_type int,
	eval_group varchar(64),
	sign_type varchar(2),
	sign_result varchar(2000),
	sign_time timestamp,
	votes int,
	votes_num int,
	create_time timestamp,
	create_user_id varchar(64)
);
create table if not exists worker (
	id varchar(64) primary key,
	project_id varchar(64),
	tender_id varchar(64),
	user_id varchar(64),
	member_type varchar(2),
	monitor_type varchar(2)
);
create table if not exists evaluation_step (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_name varchar(200),
	step_type varchar(10),
	step_status varchar(2),
	control_status varchar(2),
	sort_no int,
	role_type varchar(2),
	eval_bid_type varchar(2),
	summary_type varchar(2),
	filter_type varchar(2),
	pass_type varchar(2),
	finalist_number int,
	score decimal(24,6),
	weight decimal(24,6),
	step_memo varchar(2000),
	dark_evaluation varchar(2),
	params varchar(1000000)
);
create table if not exists evaluation_factor (
	id varchar(64) primary key,
	tender_id varchar(64),
	parent_id varchar(64),
	factor_name varchar(1000),
	factor_code varchar(100),
	factor_type varchar(2),
	audit_type varchar(2),
	clause_type varchar(10),
	objective varchar(2),
	objective_item varchar(1000000),
	score_type varchar(10),
	score_status varchar(2),
	eval_bid_type varchar(2),
	eval_group varchar(64),
	eval_content varchar(1000000),
	memo varchar(1000000),
	factor_score decimal(24,6),
	factor_weight decimal(24,6),
	factor_final_weight decimal(24,6),
	factor_max_score decimal(24,6),
	factor_min_score decimal(24,6),
	bid_price_code varchar(100),
	computer_params varchar(1000000),
	contain_id varchar(64),
	sort_no int
);
create table if not exists expert_library (
	id varchar(64) primary key,
	expert_lib_name varchar(200),
	expert_lib_address varchar(500),
	use_status varchar(2),
	sort_no int
);
create table if not exists action_log (
	id varchar(64) primary key,
	tender_id varchar(64),
	user_id varchar(64),
	user_name varchar(100),
	operate varchar(200),
	content varchar(1000000),
	remark varchar(2000),
	create_time timestamp
);
create table if not exists currency (
	id varchar(64) primary key,
	currency_code varchar(10),
	currency_name varchar(50),
	price_units varchar(200),
	sort_no int
);
create table if not exists expert_evaluation_step (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_id varchar(64),
	user_id varchar(64),
	step_status varchar(2),
	apply_status varchar(2),
	start_time timestamp
);
create table if not exists evaluation_room (
	id varchar(64) primary key,
	eval_room_name varchar(200),
	eval_room_address varchar(500),
	eval_room_type varchar(2),
	evaluation_area_id varchar(64),
	use_status varchar(2),
	create_time timestamp,
	create_user_id varchar(64),
	modify_time timestamp,
	modify_user_id varchar(64)
);
create table if not exists project_evaluation_room (
	id varchar(64) primary key,
	tender_id varchar(64),
	evaluation_room_id varchar(64),
	is_primary_room varchar(2)
);
create table if not exists evaluation_step_factor (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_id varchar(64),
	factor_id varchar(64)
);
create table if not exists evaluation_step_expert (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_id varchar(64),
	user_id varchar(64)
);
create table if not exists evaluation_group (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_id varchar(64),
	supplier_id varchar(64),
	group_type varchar(2),
	user_id varchar(64)
);
create table if not exists supplier_evaluation_factor (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_id varchar(64),
	factor_code varchar(100),
	factor_name varchar(1000),
	opinion varchar(1000000),
	sort_no int
);
create table if not exists evaluation_factor_item (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_id varchar(64),
	factor_code varchar(100),
	item_name varchar(1000),
	item_content varchar(1000000),
	page_number varchar(100),
	sort_no int
);
create table if not exists bid_price (
	id varchar(64) primary key,
	tender_id varchar(64),
	bid_price_code varchar(100),
	bid_price_name varchar(200),
	bid_price_type varchar(2),
	join_total varchar(2),
	price_unit varchar(20),
	sort_no int
);
create table if not exists bid_price_his_result (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_id varchar(64),
	bid_price_id varchar(64),
	bid_price_round int,
	round_name varchar(200),
	bid_price decimal(24,6),
	final_bid_price decimal(24,6),
	bid_price_memo varchar(2000)
);
create table if not exists construct_project_detail (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_id varchar(64),
	parent_id varchar(64),
	node_type varchar(2),
	code varchar(100),
	name varchar(1000),
	feature varchar(1000000),
	unit varchar(50),
	quantity decimal(24,6),
	unit_price decimal(24,6),
	total_price decimal(24,6),
	sort_no int
);
create table if not exists bid_regulations (
	id varchar(64) primary key,
	tender_id varchar(64),
	content varchar(2000),
	sort_no int
);
create table if not exists expert_evaluation_result (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_id varchar(64),
	user_id varchar(64),
	supplier_id varchar(64),
	evaluation_score decimal(24,6),
	evaluation_final_score decimal(24,6),
	accessment varchar(2),
	sort_no int,
	supplier_opinion varchar(1000000)
);
create table if not exists evaluation_factor_result (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_id varchar(64),
	user_id varchar(64),
	supplier_id varchar(64),
	factor_id varchar(64),
	evaluation_score decimal(24,6),
	evaluation_final_score decimal(24,6),
	evaluation_result varchar(10),
	evaluation_opinion varchar(1000000),
	base_price decimal(24,6)
);
create table if not exists supplier_evaluation_step (
	id varchar(64) primary key,
	tender_id varchar(64),
	step_id varchar(64),
	supplier_id varchar(64),
	evaluation_score decimal(24,6),
	evaluation_final_score decimal(24,6),
	accessment varchar(2),
	sort_no int,
	supplier_opinion varchar(1000000)
);
create table if not exists supplier_evaluation_result (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_id varchar(64),
	evaluation_score decimal(24,6),
	evaluation_final_score decimal(24,6),
	price_score decimal(24,6),
	price_final_score decimal(24,6),
	accessment varchar(2),
	sort_no int,
	win_bid_sort_no int,
	recommend varchar(100),
	win_bid_recommend varchar(100),
	choice_type varchar(10),
	veto_type varchar(10),
	bidding_request varchar(1000000),
	evaluation_opinion varchar(1000000),
	opinion_editor varchar(100),
	apply_user_id varchar(64)
);
create table if not exists supplier_opening_result (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_id varchar(64),
	bid_price decimal(24,6),
	final_bid_price decimal(24,6),
	evaluation_price decimal(24,6),
	currency_code varchar(10),
	price_unit varchar(20),
	bid_opening_status varchar(2),
	bid_opening_time timestamp,
	price_bid_status varchar(2),
	business_bid_status varchar(2),
	technology_bid_status varchar(2),
	revoke_status varchar(2),
	modify_reason varchar(2000)
);
create table if not exists bid_price_result (
	id varchar(64) primary key,
	tender_id varchar(64),
	supplier_id varchar(64),
	bid_price_id varchar(64),
	bid_price_name varchar(200),
	bid_price_type varchar(2),
	join_total varchar(2),
	bid_price decimal(24,6),
	final_bid_price decimal(24,6),
	evaluation_price decimal(24,6),
	evaluation_price_original decimal(24,6),
	currency_code varchar(10),
	currency_name varchar(50),
	price_unit varchar(20)
);
alter table supplier add column if not exists sort_no int;
create table if not exists torrent_file (
	id varchar(64) primary key,
	tender_id varchar(64),
	file_name varchar(500),
	file_bite varchar(1000000),
	file_count int,
	file_size bigint,
	create_time timestamp
);
create table if not exists bid_opening_room (
	id varchar(64) primary key,
	room_name varchar(200),
	room_address varchar(500)
);
-- 评标录像：录播系统录下的评标视频（file_path 为录像文件的下载地址）
create table if not exists video_file (
	id varchar(64) primary key,
	tender_id varchar(64),
	file_name varchar(500),
	file_path varchar(1000),
	file_size bigint,
	create_time timestamp
);
-- 多轮报价（再次报价）的轮次与截止时间
create table if not exists bid_price_round (
	id varchar(64) primary key,
	tender_id varchar(64),
	round_no int,
	round_name varchar(200),
	round_end_time timestamp
);
-- 签章文件：专家扫码签章后存在文件服务器上的文件（路径 /项目主键/目录/文件名）
create table if not exists signature_file (
	id varchar(64) primary key,
	tender_id varchar(64),
	file_folder varchar(100),
	file_name varchar(500),
	user_id varchar(64),
	create_time timestamp
);
-- 区块链存证记录（评标结果登记上链的交易哈希）
create table if not exists chain (
	id varchar(64) primary key,
	tender_id varchar(64),
	chain_type varchar(100),
	tx_hash_address varchar(200),
	file_url_map varchar(1000000)
);
alter table task add column if not exists task_type varchar(2);
