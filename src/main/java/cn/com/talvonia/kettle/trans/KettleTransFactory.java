/*
 * Hands out a new KettleTrans on each call, so each run keeps its own state.
 */
package cn.com.talvonia.kettle.trans;

public class KettleTransFactory {
	/**
	 * 创建kettle迁移模板实例
	 * @return
	 */
	public static KettleTrans create(){
		return new KettleTrans();
	}
}
