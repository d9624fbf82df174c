package im.entity;

/**
 * 替身：即时通讯客户端库 im 的联系人（真正的 im 库无法获得）。
 */
public class Employee {

	/** 用户编号 */
	private String id;

	/** 姓名 */
	private String employeeName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}
}
