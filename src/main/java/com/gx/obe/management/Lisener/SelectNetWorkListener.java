/*
 * One callback per network option; only the torrent option carries data, the chosen TorrentFile.
 */
package com.gx.obe.management.Lisener;

import com.gx.obe.business.entity.TorrentFile;

/**
 * 选择网络方式的监听器
 */
public interface SelectNetWorkListener {
	public void selectLAN();
	public void selectOnline();
	public void selectTorrent(TorrentFile torrentFile );
}
