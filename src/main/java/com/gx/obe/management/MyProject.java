/*
 * Global mutable state: any class can read or replace these two static fields, and both are null
 * until assigned.
 */
package com.gx.obe.management;

import com.gx.obe.web.entity.tender.TenderProjectEntity;

/**
 * 此子项目中所有评标项目中，只存在一个 当前项目。
 */
public class MyProject {
	public static TenderProjectEntity parentProject;
	public static TenderProjectEntity tenderProject;
}
