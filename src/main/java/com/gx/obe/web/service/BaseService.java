/*
 * Maps one entity class to one table by reflection. The constructor derives the table name and a
 * column-to-field map once, and the insert, update, delete and select helpers build their SQL from
 * that map. Each JDBC call opens its own connection from DBHelper and closes it, so batch methods
 * are sequences of separate statements rather than one transaction. Failures are logged instead of
 * thrown and show up as -1, false, null or an empty or partial list. Subclasses expose the
 * protected helpers in whatever form their callers need.
 */
package com.gx.obe.web.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 数据服务的基类：一个实体对应一张表（类名去掉 Entity 后缀，驼峰转下划线），
 * 实体的每个简单类型字段对应一列（驼峰转下划线），主键为字符串字段 id。
 * insert、batchSave、batchSaveOrUpdate 的返回值各服务的调用者不同，由各服务用 insertEntity、insertAll、saveOrUpdateAll 公开。
 */
public abstract class BaseService<T> {

	protected final Logger LOG = Logger.getLogger(getClass());

	/**
	 * Only fields of exactly these types become columns; nested entities, maps, lists and other
	 * types are ignored in both reads and writes.
	 */
	private static final List<Class<?>> COLUMN_TYPES = Arrays.asList(String.class, Integer.class, int.class,
			Long.class, long.class, Double.class, double.class, BigDecimal.class, Boolean.class, boolean.class,
			Date.class);

	private final Class<T> entityClass;

	private final String table;

	/**
	 * Maps column names to fields in declaration order, starting with the entity class and then
	 * its superclasses. That order fixes the column order of every insert.
	 */
	private final Map<String, Field> columns = new LinkedHashMap<String, Field>();

	protected BaseService(Class<T> entityClass) {
		this.entityClass = entityClass;
		// For example, TenderProjectEntity becomes "TenderProject" and then tender_project, and
		// ExpertEvaluationResult becomes expert_evaluation_result.
		this.table = toColumn(entityClass.getSimpleName().replaceAll("Entity$", ""));
		columns.putAll(columnsOf(entityClass));
	}

	public T findById(String id) {
		return get("id = ?", id);
	}

	public T getById(String id) {
		return findById(id);
	}

	/** 新增一条，主键为空时生成 */
	protected boolean insertEntity(T entity) {
		// The entity must declare a String field named id. The UUID minus its dashes gives a
		// 32-character hex key, and it is written into the entity, so the caller sees the new id
		// afterwards.
		if (getId(entity) == null) {
			setValue(entity, columns.get("id"), UUID.randomUUID().toString().replace("-", ""));
		}
		List<String> names = new ArrayList<String>(columns.keySet());
		String sql = "insert into " + table + " (" + String.join(", ", names) + ") values ("
				+ placeholders(names.size()) + ")";
		// Succeeds only when exactly one row was inserted; a failure returns -1 from execute and
		// so yields false.
		return execute(sql, values(entity, names)) == 1;
	}

	public boolean saveOrUpdate(T entity) {
		String id = getId(entity);
		// The count comes back as whatever Number type the driver returns, hence the pattern
		// match. A failed count query yields null and falls through to an insert.
		if (id != null && queryValue("select count(*) from " + table + " where id = ?", id) instanceof Number count
				&& count.intValue() > 0) {
			List<String> names = new ArrayList<String>(columns.keySet());
			// The id is removed from the SET list because updateColumns appends it as the WHERE
			// value.
			names.remove("id");
			return updateColumns(entity, names);
		}
		return insertEntity(entity);
	}

	public T saveOrUpdateReturn(T entity) {
		// On success this returns the same instance, including an id that insertEntity may have
		// just generated.
		return saveOrUpdate(entity) ? entity : null;
	}

	/** 批量新增，返回成功的条数（各服务按其调用者的形式公开 insert、batchSave 等） */
	protected int insertAll(List<T> list) {
		int count = 0;
		for (T entity : list) {
			// Each row uses its own connection and statement, so earlier rows stay saved when a
			// later one fails, and the count reports how many succeeded.
			count += insertEntity(entity) ? 1 : 0;
		}
		return count;
	}

	/** 批量新增或修改，返回成功的条数 */
	protected int saveOrUpdateAll(List<T> list) {
		int count = 0;
		for (T entity : list) {
			count += saveOrUpdate(entity) ? 1 : 0;
		}
		return count;
	}

	/** 只更新指定的属性 */
	public boolean updateAssignProperty(T entity, String[] properties) {
		List<String> names = new ArrayList<String>();
		for (String property : properties) {
			// Property names are converted with toColumn. For example, {"id", "params"} becomes
			// SET id = ?, params = ? WHERE id = ?, where id is set to its own value. An unknown or
			// transient property makes values throw IllegalArgumentException.
			names.add(toColumn(property));
		}
		return updateColumns(entity, names);
	}

	/** 批量只更新指定的属性，返回成功的条数（各服务按其调用者的形式公开 batchUpdateProperty） */
	protected int updatePropertyAll(List<T> list, String[] properties) {
		int count = 0;
		for (T entity : list) {
			count += updateAssignProperty(entity, properties) ? 1 : 0;
		}
		return count;
	}

	public boolean deleteById(String id) {
		// True when at least one row was removed; a missing id or an SQL error gives false.
		return execute("delete from " + table + " where id = ?", id) > 0;
	}

	/** 按条件查询本表 */
	protected List<T> list(String where, Object... params) {
		// The where text is pasted into the SQL as written, so values must go in as ? placeholders
		// with params. A null where selects the whole table.
		return query(entityClass, "select * from " + table + (where == null ? "" : " where " + where), params);
	}

	/** 按条件查询本表的第一条 */
	protected T get(String where, Object... params) {
		List<T> list = list(where, params);
		// Without an ORDER BY the first row is whatever the database returns first. Null means
		// either no match or a failed query.
		return list.isEmpty() ? null : list.get(0);
	}

	/** 查询并按列名装入 type 的字段 */
	protected <X> List<X> query(Class<X> type, String sql, Object... params) {
		List<X> list = new ArrayList<X>();
		// The entity's own map is reused, while any other type is reflected again on each call.
		Map<String, Field> fields = type == entityClass ? columns : columnsOf(type);
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = prepare(conn, sql, params);
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				// The target type needs an accessible no-argument constructor. If construction
				// fails, the catch below logs it and the rows built so far are returned.
				X bean = type.getDeclaredConstructor().newInstance();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// The label is lower-cased to match toColumn's output, and result columns with
					// no matching field are skipped.
					Field field = fields.get(meta.getColumnLabel(i).toLowerCase());
					if (field != null) {
						setValue(bean, field, rs.getObject(i));
					}
				}
				list.add(bean);
			}
		} catch (Exception e) {
			// Catches every exception, reflection errors included, so callers get a possibly
			// partial list and never an exception.
			LOG.error("查询失败：" + sql, e);
		}
		return list;
	}

	/** 查询第一行第一列 */
	protected Object queryValue(String sql, Object... params) {
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = prepare(conn, sql, params);
				ResultSet rs = ps.executeQuery()) {
			// Null covers three cases alike: no row, an SQL NULL and a failed query.
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException e) {
			LOG.error("查询失败：" + sql, e);
			return null;
		}
	}

	/** 查询第一列的值 */
	protected List<Object> queryColumn(String sql, Object... params) {
		List<Object> values = new ArrayList<Object>();
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = prepare(conn, sql, params);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				values.add(rs.getObject(1));
			}
		} catch (SQLException e) {
			LOG.error("查询失败：" + sql, e);
		}
		return values;
	}

	/** 执行更新语句，返回影响的行数，失败时为 -1 */
	protected int execute(String sql, Object... params) {
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("执行失败：" + sql, e);
			// -1 makes insertEntity, updateColumns and deleteById report false.
			return -1;
		}
	}

	/** in 条件的占位符：n 个 ? 以逗号分隔 */
	protected static String placeholders(int n) {
		// For example, n = 3 gives "?, ?, ?", to be paired with three parameters in the same
		// order.
		return String.join(", ", java.util.Collections.nCopies(n, "?"));
	}

	private boolean updateColumns(T entity, List<String> names) {
		StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
		for (int i = 0; i < names.size(); i++) {
			// For example, names [tender_id, params] build "update <table> set tender_id = ?,
			// params = ?", and the id clause is added at the end.
			sql.append(i > 0 ? ", " : "").append(names.get(i)).append(" = ?");
		}
		List<Object> params = new ArrayList<Object>(Arrays.asList(values(entity, names)));
		// The id goes last so that it binds to the trailing WHERE placeholder.
		params.add(getId(entity));
		return execute(sql.append(" where id = ?").toString(), params.toArray()) > 0;
	}

	private Object[] values(T entity, List<String> names) {
		Object[] values = new Object[names.size()];
		for (int i = 0; i < names.size(); i++) {
			Field field = columns.get(names.get(i));
			if (field == null) {
				// Names must be column keys in snake case. Static, transient and non-column-type
				// fields are not in the map and end up here.
				throw new IllegalArgumentException(entityClass.getSimpleName() + " 没有属性：" + names.get(i));
			}
			values[i] = getValue(entity, field);
		}
		return values;
	}

	private String getId(T entity) {
		// The cast requires id to be a String field; an entity without an id field fails here
		// because there is no field to read.
		return (String) getValue(entity, columns.get("id"));
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			Object value = params[i];
			// A java.util.Date, including java.sql.Date, is bound as a Timestamp so that the time
			// of day is kept.
			ps.setObject(i + 1, value instanceof Date date ? new Timestamp(date.getTime()) : value);
		}
		return ps;
	}

	private static Map<String, Field> columnsOf(Class<?> type) {
		Map<String, Field> map = new LinkedHashMap<String, Field>();
		// The walk goes up the superclasses, and putIfAbsent lets a subclass field keep a column
		// name that a superclass field also maps to.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Skipping static and transient fields is what keeps constants and in-memory links
				// out of every statement.
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
						&& COLUMN_TYPES.contains(field.getType())) {
					field.setAccessible(true);
					map.putIfAbsent(toColumn(field.getName()), field);
				}
			}
		}
		return map;
	}

	/** 驼峰转下划线 */
	private static String toColumn(String name) {
		// An uppercase letter preceded by a lowercase letter or a digit gets an underscore. For
		// example, "bidPriceLimit" becomes bid_price_limit and "evaluationPriceOriginal" becomes
		// evaluation_price_original.
		return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}

	private static Object getValue(Object bean, Field field) {
		try {
			return field.get(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setValue(Object bean, Field field, Object value) {
		Class<?> type = field.getType();
		if (value == null) {
			// A null is not written into a primitive field, which therefore keeps its default, 0
			// or false.
			if (type.isPrimitive()) {
				return;
			}
		} else if (value instanceof Clob clob) {
			try {
				// A CLOB is read whole into a String, with its length narrowed to an int.
				value = clob.getSubString(1, (int) clob.length());
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		} else if (type == Date.class && value instanceof Timestamp timestamp) {
			// A Timestamp is narrowed to a plain Date for Date fields, so the field's class
			// matches what insert binds back.
			value = new Date(timestamp.getTime());
		} else if (value instanceof Number number && !type.isInstance(value)) {
			if (type == Integer.class || type == int.class) {
				value = number.intValue();
			} else if (type == Long.class || type == long.class) {
				value = number.longValue();
			} else if (type == Double.class || type == double.class) {
				value = number.doubleValue();
			} else if (type == BigDecimal.class) {
				value = new BigDecimal(number.toString());
			} else if (type == String.class) {
				value = number.toString();
			}
		}
		try {
			field.set(bean, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
