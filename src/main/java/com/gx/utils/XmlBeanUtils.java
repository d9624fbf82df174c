/*
 * Converts an entity to a dom4j element and back by reflection over the class and its
 * superclasses. Writing takes non-static, non-transient fields whose declared type is in
 * SIMPLE_TYPES and whose value is not null. Reading collects child texts by name, maps certain
 * exchange-file names through ELEMENT_ALIASES, and hands the map to Map2BeanUtils.
 */
package com.gx.utils;

import com.gx.obe.util.utils.Map2BeanUtils;
import com.gx.obe.util.utils.XmlUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实体与 Xml 元素互转：元素名为类名（首字母小写），每个有值的简单字段一个同名子元素，文字为字段的值
 */
public class XmlBeanUtils {

	/** 写入 Xml 的字段类型 */
	private static final List<Class<?>> SIMPLE_TYPES = Arrays.asList(String.class, Integer.class, int.class,
			Long.class, long.class, Double.class, double.class, BigDecimal.class, Boolean.class, boolean.class,
			Date.class);

	/**
	 * 交换文件中与实体字段不同名的元素 → 字段：专家委员会成员（memberInfo，导出专家的文件）的用户信息
	 */
	private static final Map<String, String> ELEMENT_ALIASES = new HashMap<String, String>();
	static {
		// Each alias applies only when the target class has no field under the element's own name;
		// see elementToBean.
		ELEMENT_ALIASES.put("workgmName", "userName");
		ELEMENT_ALIASES.put("workgmDuty", "professionalTitle");
		ELEMENT_ALIASES.put("workgmSpeciality", "specialty");
		ELEMENT_ALIASES.put("workgmLinkerPhone", "phone");
		ELEMENT_ALIASES.put("workgmOrgName", "company");
		ELEMENT_ALIASES.put("idCard", "userIdcard");
	}

	/**
	 * 实体转为 Xml 元素：值为空、静态及 transient 的字段不写出，日期为 yyyy-MM-dd HH:mm:ss
	 * @param object 实体
	 * @return 元素
	 */
	public static Element objectToElement(Object object) {
		String className = object.getClass().getSimpleName();
		// The element name is the simple class name with its first letter lowered: SupplierInfo
		// becomes supplierInfo.
		Element element = DocumentHelper.createElement(Character.toLowerCase(className.charAt(0)) + className.substring(1));
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Types match on the declared type exactly, so a field declared as Object or
				// java.sql.Timestamp is skipped; a name already written from a subclass is not
				// written again from a superclass.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !SIMPLE_TYPES.contains(field.getType())
						|| element.element(field.getName()) != null) {
					continue;
				}
				try {
					// Needed to read private fields.
					field.setAccessible(true);
					Object value = field.get(object);
					if (value != null) {
						element.addElement(field.getName()).setText(XmlUtils.getXmlText(value));
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return element;
	}

	/**
	 * Xml 元素转为实体：子元素的文字按元素名赋给同名字段（交换文件中另有名称的按其对应的字段），
	 * 文字转为字段的类型；没有对应字段的子元素不用
	 * @param element 元素
	 * @param beanClass 实体类
	 * @return 实体；转换失败时为 null
	 */
	public static Object elementToBean(Element element, Class<?> beanClass) {
		if (element == null) {
			return null;
		}
		Map<String, Object> values = new HashMap<String, Object>();
		for (Element child : element.elements()) {
			String name = child.getName();
			// Example: workgmName becomes userName, unless the class itself declares workgmName.
			if (ELEMENT_ALIASES.containsKey(name) && !hasField(beanClass, name)) {
				name = ELEMENT_ALIASES.get(name);
			}
			// Texts are trimmed; when two children share a name, the later one wins.
			values.put(name, child.getTextTrim());
		}
		return Map2BeanUtils.createBean(values, beanClass);
	}

	/** 实体类（含父类）是否有该名称的字段 */
	private static boolean hasField(Class<?> beanClass, String name) {
		for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
