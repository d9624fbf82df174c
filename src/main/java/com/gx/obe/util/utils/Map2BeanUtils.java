/*
 * Builds an entity with its no-argument constructor. It then walks the class and each superclass,
 * filling every non-static, non-final field whose name is a key in the map. fastjson's
 * TypeUtils.cast converts each value to the field's generic type, so text can become a number,
 * date or boolean. Any reflective or conversion failure is logged and gives null rather than a
 * half-filled bean.
 */
package com.gx.obe.util.utils;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 把 Map（属性名 → 值，如 Excel 表格的一行）转为实体对象
 */
public class Map2BeanUtils {

	private static final Logger LOG = Logger.getLogger(Map2BeanUtils.class);

	/**
	 * 新建一个实体，Map 中与实体字段同名的值转成字段的类型后赋给字段（文字可转为数字、金额、日期、布尔），其余的键不用
	 * @param map 属性名 → 值
	 * @param beanClass 实体类
	 * @return 实体；无法新建或有值无法转换时为 null
	 */
	public static <T> T createBean(Map<String, ?> map, Class<T> beanClass) {
		if (map == null || beanClass == null) {
			return null;
		}
		try {
			T bean = beanClass.getDeclaredConstructor().newInstance();
			for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || !map.containsKey(field.getName())) {
						continue;
					}
					Object value = TypeUtils.cast(map.get(field.getName()), field.getGenericType(), ParserConfig.getGlobalInstance());
					// A null value is not set on a primitive field, so the field keeps its
					// default, for example 0 or false.
					if (value == null && field.getType().isPrimitive()) {
						continue;
					}
					field.setAccessible(true);
					field.set(bean, value);
				}
			}
			return bean;
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOG.error("转换为" + beanClass.getSimpleName() + "失败：" + map, e);
			return null;
		}
	}
}
