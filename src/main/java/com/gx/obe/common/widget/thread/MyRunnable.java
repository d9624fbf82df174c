package com.gx.obe.common.widget.thread;

/**
 * 后台任务：子类在 run() 中做查询、保存等耗时的事，start() 在新线程中执行它，join() 等它做完；
 * 结果由子类交给调用方的监听器（WebListener、WebBoolearListener、WebIntegerListener），界面的更新回到界面线程去做
 */
public abstract class MyRunnable extends MyThread {
}
