/*
 * Publishes a tender's bid files as a multi-file BitTorrent metainfo, stored Base64 in a
 * TorrentFile row, and later checks a downloaded folder against it. publish lists the supplier
 * folders and has ttorrent hash the files. It then edits the decoded dictionary and re-encodes it,
 * replacing the tender's earlier row. getWebSeed, getPathList and check all read the row back
 * through the private decode pair, so they rely on the two-element supplier/file paths that
 * publish writes.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.TorrentFile;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.utils.NowTimeUtils;
import com.turn.ttorrent.bcodec.BDecoder;
import com.turn.ttorrent.bcodec.BEValue;
import com.turn.ttorrent.bcodec.BEncoder;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.common.Torrent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * 投标文件的种子（标书发布）：由本机的投标文件目录生成 BT 种子（多文件种子，路径为 投标人主键/文件名），
 * 网络种子地址（url-list）为发布机器共享投标文件目录的 FTP 地址；下载后按种子的分块散列（SHA-1）校验文件。
 * 种子的生成、B 编码解码和分块校验都用 ttorrent-core
 */
public class TorrentFileService extends BaseService<TorrentFile> {

	/** 分块大小 */
	private static final int PIECE_LENGTH = 256 * 1024;

	public TorrentFileService() {
		super(TorrentFile.class);
	}

	/** 项目（标段）发布的种子，没有时为 null */
	public TorrentFile getTorrentFileByTenderId(String tenderId) {
		// Rows are ordered newest first, so if several exist for the tender, the latest publish
		// comes first.
		return get("tender_id = ? order by create_time desc", tenderId);
	}

	/** 已发布的全部种子（新的在前） */
	public List<TorrentFile> getTorrentFileList() {
		return list("1 = 1 order by create_time desc");
	}

	/** 删除项目（标段）的种子 */
	public boolean deleteByTenderId(String tenderId) {
		return execute("delete from torrent_file where tender_id = ?", tenderId) >= 0;
	}

	/** 项目（标段）在本机的投标文件目录（其下每个投标人一个目录） */
	public static File getBidFolder(String tenderId) {
		// Takes the parent of the path FileConstants builds for supplier "0", which is the
		// directory holding one folder per supplier.
		return new File(FileConstants.getBidFilePath(tenderId, "0")).getParentFile();
	}

	/**
	 * 发布项目（标段）的投标文件：由本机的投标文件目录生成种子，替换之前发布的
	 * @param webSeed 网络种子地址（如 ftp://本机IP:端口/项目主键/bid/）
	 * @return 保存的种子；本机没有投标文件或保存失败时为 null
	 */
	public TorrentFile publish(String tenderId, String tenderName, String webSeed) throws IOException {
		File folder = getBidFolder(tenderId);
		List<File> files = new ArrayList<File>();
		File[] supplierFolders = folder.listFiles(File::isDirectory);
		if (supplierFolders != null) {
			// Suppliers are sorted, then each supplier's files, which fixes the order files enter
			// the torrent. That fixes the piece boundaries, so the same content gives the same
			// piece hashes.
			Arrays.sort(supplierFolders);
			for (File supplierFolder : supplierFolders) {
				File[] supplierFiles = supplierFolder.listFiles(File::isFile);
				Arrays.sort(supplierFiles);
				files.addAll(Arrays.asList(supplierFiles));
			}
		}
		// With no supplier folder, or only empty ones, nothing is hashed and no row is deleted or
		// written.
		if (files.isEmpty()) {
			return null;
		}
		//文件在种子中的路径为相对投标文件目录的 投标人主键/文件名
		Map<String, BEValue> torrent;
		try {
			// Pieces are 262,144 bytes across all files, so 1,000,000 bytes give four pieces:
			// three full ones and one of 213,568 bytes, each with its own SHA-1. The result is
			// decoded back into a map so the fields below can be set.
			torrent = decode(Torrent.create(folder, files, PIECE_LENGTH, null, "OBE").getEncoded());
		} catch (InterruptedException | NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		// Renaming the info dictionary to the tender key leaves the piece hashes unchanged, since
		// they cover only file contents.
		torrent.get("info").getMap().put("name", new BEValue(tenderId));
		// The creation date is in seconds, so milliseconds are divided by 1000; 5,432 ms becomes
		// 5.
		torrent.put("creation date", new BEValue(NowTimeUtils.getNowDate().getTime() / 1000));
		torrent.put("comment", new BEValue(tenderName == null ? "" : tenderName));
		torrent.put("url-list", new BEValue(webSeed));

		TorrentFile torrentFile = new TorrentFile();
		torrentFile.setId(UuidUtils.getUUID());
		torrentFile.setTenderId(tenderId);
		torrentFile.setFileName(tenderId + ".torrent");
		torrentFile.setFileBite(Base64.getEncoder().encodeToString(BEncoder.bencode(torrent).array()));
		torrentFile.setFileCount(files.size());
		torrentFile.setFileSize(files.stream().mapToLong(File::length).sum());
		torrentFile.setCreateTime(NowTimeUtils.getNowDate());
		// The old row is deleted before the insert, so if the insert fails the tender is left with
		// no torrent and null is returned.
		deleteByTenderId(tenderId);
		return insertEntity(torrentFile) ? torrentFile : null;
	}

	/** 种子的网络种子地址 */
	public static String getWebSeed(TorrentFile torrentFile) throws IOException {
		return decode(torrentFile).get("url-list").getString();
	}

	/** 种子中的各文件：{投标人主键, 文件名} */
	public static List<String[]> getPathList(TorrentFile torrentFile) throws IOException {
		List<String[]> pathList = new ArrayList<String[]>();
		for (BEValue file : decode(torrentFile).get("info").getMap().get("files").getList()) {
			List<BEValue> path = file.getMap().get("path").getList();
			// Only the first two path elements are read, matching the supplier-key/file-name
			// layout publish writes.
			pathList.add(new String[] { path.get(0).getString(), path.get(1).getString() });
		}
		return pathList;
	}

	/** 按种子的分块散列校验目录 folder 中的文件：全部文件都在且内容一致时为 true */
	public static boolean check(TorrentFile torrentFile, File folder) throws IOException {
		Map<String, BEValue> torrent = decode(torrentFile);
		Map<String, BEValue> info = torrent.get("info").getMap();
		//缺文件或大小不符即为不符，不交给 SharedTorrent（它会为缺的文件新建 .part 文件、改大小不符的文件的大小）
		for (BEValue file : info.get("files").getList()) {
			List<BEValue> path = file.getMap().get("path").getList();
			File local = new File(folder, path.get(0).getString() + File.separator + path.get(1).getString());
			// A missing file or a different byte length fails here, so only same-size files reach
			// the piece hashing.
			if (!local.isFile() || local.length() != file.getMap().get("length").getLong()) {
				return false;
			}
		}
		//SharedTorrent 在 上级目录/种子名称/ 下找文件：种子名称换为目录名
		info.put("name", new BEValue(folder.getName()));
		SharedTorrent shared = null;
		try {
			// Only the decoded copy is renamed. For folder /data/T1 the torrent opens on /data
			// with name T1, so files resolve as /data/T1/supplier/file; init then hashes every
			// piece.
			shared = new SharedTorrent(BEncoder.bencode(torrent).array(), folder.getAbsoluteFile().getParentFile());
			shared.init();
			//各分块的散列都一致时没有要下载的（isComplete 对全是空文件的种子为 false）
			return shared.getLeft() == 0;
		} catch (InterruptedException | NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			// Closing in finally releases the opened files whether the check passes, fails or
			// throws.
			if (shared != null) {
				shared.close();
			}
		}
	}

	/** 种子（B 解码的字典） */
	private static Map<String, BEValue> decode(TorrentFile torrentFile) throws IOException {
		return decode(Base64.getDecoder().decode(torrentFile.getFileBite()));
	}

	private static Map<String, BEValue> decode(byte[] data) throws IOException {
		return BDecoder.bdecode(ByteBuffer.wrap(data)).getMap();
	}
}
