/*
 * Keeps the list of accounts that have logged in on this machine, newest first and at most ten, in
 * a text file with one account per line. Each run reads the file, moves the account to the front
 * on login or drops it otherwise, trims the list and rewrites the file. getUserCacheList is the
 * shared reader. Both lock on CACHE_FILE, so concurrent runs do not interleave their reads and
 * writes.
 */
package com.gx.obe.thread;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.web.entity.auth.AuthUser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 登录历史：本机登录过的账号，最近登录的在前，保存在产品根目录下的文件中（一行一个账号）
 */
public class LoginCacheThread extends Thread {

	private static final Logger LOG = Logger.getLogger(LoginCacheThread.class);

	/** 登录历史文件 */
	private static final File CACHE_FILE = new File(FileConstants.PRODUCT_ROOT + "loginCache.txt");

	/** 最多保存的账号数 */
	private static final int MAX_SIZE = 10;

	private AuthUser user;

	/** true 登录：账号移到最前；false：从历史中去掉该账号 */
	private boolean login;

	public LoginCacheThread(AuthUser user, boolean login) {
		this.user = user;
		this.login = login;
	}

	@Override
	public void run() {
		// Without an account there is nothing to add or remove, so the file is left untouched.
		if (user == null || user.getUserAccount() == null) {
			return;
		}
		// The lock is reentrant, so the nested lock taken inside getUserCacheList does not block
		// this thread.
		synchronized (CACHE_FILE) {
			List<String> accountList = getUserCacheList();
			// Removing first keeps each account only once. With [b, a, c] and a login of a, the
			// list becomes [a, b, c].
			accountList.remove(user.getUserAccount());
			if (login) {
				accountList.add(0, user.getUserAccount());
			}
			// Drops the oldest entries from the end until at most MAX_SIZE remain.
			while (accountList.size() > MAX_SIZE) {
				accountList.remove(accountList.size() - 1);
			}
			try {
				// The product root may not exist yet, and Files.write creates the file but not its
				// folders.
				CACHE_FILE.getParentFile().mkdirs();
				Files.write(CACHE_FILE.toPath(), accountList, StandardCharsets.UTF_8);
			} catch (IOException e) {
				LOG.error("保存登录历史失败", e);
			}
		}
	}

	/** 登录过的账号，最近登录的在前 */
	public static List<String> getUserCacheList() {
		List<String> accountList = new ArrayList<String>();
		synchronized (CACHE_FILE) {
			if (CACHE_FILE.exists()) {
				try {
					for (String line : Files.readAllLines(CACHE_FILE.toPath(), StandardCharsets.UTF_8)) {
						// Blank lines and repeated accounts are skipped, so a hand-edited file
						// still gives a list without duplicates.
						if (line.trim().length() > 0 && !accountList.contains(line.trim())) {
							accountList.add(line.trim());
						}
					}
				} catch (IOException e) {
					LOG.error("读取登录历史失败", e);
				}
			}
		}
		// A missing or unreadable file gives an empty list, never null.
		return accountList;
	}
}
