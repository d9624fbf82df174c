/*
 * Singleton that decides whether this machine holds a valid license. It reads a hex DSA public key
 * and a Base64 certificate file, verifies the signature, then checks expiry, product and version
 * when given, and the machine binding. Paths are set first through the setters. Each validation
 * call reloads the key but reuses the parsed certificate until its path, modification time or
 * length changes. The machine's MAC and board serial are each computed once and cached for the
 * life of the process. Every public instance method is synchronized on the one instance, so the
 * paths and cache fields are only touched under that lock.
 */
package com.gx.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 校验本机的授权证书。
 *
 * <p>公钥文件（{@link #setPubKeyPath(String)}）保存厂商 DSA 公钥（X.509 编码）的十六进制文本；
 * 证书文件（{@link #setCertPath(String)}）是一行 Base64，解码后为 {@link Cert} 的 XML。
 * 校验依次为：读取公钥、读取并解析证书、用公钥验证 {@link Cert#getSignnatureData()} 的签名、
 * 有效期（按 {@link NowTimeUtils#getNowDate()}）、产品与版本（带参数时）、机器（主板序列号与 MAC，试用证书除外）。
 * 任何一项不通过都抛出带中文说明的 {@link CertificateException}。</p>
 */
public final class CertValidator {

	/** 没有可用网卡时的机器序列号，也是通用证书的文件名。 */
	private static final String NO_MAC = "00-00-00-00-00-00";

	/**
	 * Created eagerly at class load, so getInstance needs no locking.
	 */
	private static final CertValidator INSTANCE = new CertValidator();

	/**
	 * Both paths are null until set; loadPublicKey and loadCert reject null or blank values with
	 * their own messages.
	 */
	private String pubKeyPath;
	private String certPath;

	/** 已读取的证书及读取时的文件状态；文件变化或 {@link #reloadCert()} 后重新读取。 */
	private Cert cert;
	/**
	 * Snapshot of the file taken when cert was parsed. A rewrite that keeps both size and
	 * timestamp identical is not noticed until reloadCert is called.
	 */
	private String certLoadedPath;
	private long certLoadedModified;
	private long certLoadedLength;

	/**
	 * Filled lazily by getMac and getMotherBoardSN and never reset, so a hardware change is only
	 * seen after a restart.
	 */
	private String mac;
	private String motherBoardSN;

	private CertValidator() {
	}

	public static CertValidator getInstance() {
		return INSTANCE;
	}

	/** 本机的机器序列号：第一块实际网卡的 MAC，形如 {@code XX-XX-XX-XX-XX-XX}（大写）。证书文件以它命名。 */
	public String getSequence() {
		// Same value as getMac, so the certificate filename and the MAC binding check use one
		// identifier.
		return getMac();
	}

	/**
	 * 本机第一块实际网卡的 MAC，形如 {@code XX-XX-XX-XX-XX-XX}（大写）；找不到网卡时为 {@code 00-00-00-00-00-00}。
	 * 回环、虚拟、点对点接口和常见的虚拟网卡（docker、veth、网桥、VMware、VirtualBox、Hyper-V、隧道等）不算；
	 * Linux 上有物理设备的网卡优先；同等的按接口序号取第一块。不论网卡是否启用，结果都相同。
	 */
	public synchronized String getMac() {
		// findMac never returns null, so NO_MAC is cached too and the interface scan runs at most
		// once.
		if (mac == null) {
			mac = findMac();
		}
		return mac;
	}

	/**
	 * 本机主板序列号：Linux 读 {@code /sys/class/dmi/id/board_serial}，读不到时读 {@code product_uuid}；
	 * Windows 用 {@code wmic baseboard get serialnumber}。读不到时为空串。
	 */
	public synchronized String getMotherBoardSN() {
		// findMotherBoardSN returns an empty string on failure, so a failed lookup is cached as
		// empty and not retried.
		if (motherBoardSN == null) {
			motherBoardSN = findMotherBoardSN();
		}
		return motherBoardSN;
	}

	/** 公钥文件的路径（文件内容为公钥的十六进制文本）。 */
	public synchronized void setPubKeyPath(String pubKeyPath) {
		this.pubKeyPath = pubKeyPath;
	}

	/** 证书文件的路径。 */
	public synchronized void setCertPath(String certPath) {
		// Null-aware comparison: the cached Cert is dropped only when the path really changes, and
		// setting the same path again keeps it.
		if (certPath == null ? this.certPath != null : !certPath.equals(this.certPath)) {
			cert = null;
		}
		this.certPath = certPath;
	}

	/**
	 * 重新读取证书文件（例如导入或复制了新的证书之后）。
	 *
	 * @throws CertificateException 未设置路径、证书文件不存在、无法读取或格式错误
	 */
	public synchronized void reloadCert() throws CertificateException {
		// Clearing the cache first forces loadCert past its freshness test to re-parse the file.
		// If loading fails, cert stays null.
		cert = null;
		loadCert();
	}

	/**
	 * 校验授权：签名、有效期、机器。
	 *
	 * @return 通过时为 {@code true}
	 * @throws CertificateException 证书缺失、无法读取、格式错误、签名无效、已过期、不是本机的证书
	 */
	public synchronized boolean validateAuthorization() throws CertificateException {
		// The key is loaded before the certificate, so a missing key file is reported even when
		// the certificate is also missing.
		PublicKey publicKey = loadPublicKey();
		Cert certificate = loadCert();
		validate(certificate, publicKey);
		return true;
	}

	/**
	 * 校验授权，并校验证书写明的产品与版本（不区分大小写）。
	 *
	 * @return 通过时为 {@code true}；证书文件不存在时为 {@code false}（调用者可改用通用证书再试）
	 * @throws CertificateException 证书无法读取、格式错误、签名无效、已过期、产品或版本不符、不是本机的证书
	 */
	public synchronized boolean validateAuthorization(String product, String version) throws CertificateException {
		// Only a path naming a missing file yields false. A null path falls through to loadCert,
		// which throws.
		if (certPath != null && !new File(certPath).isFile()) {
			return false;
		}
		PublicKey publicKey = loadPublicKey();
		Cert certificate = loadCert();
		validate(certificate, publicKey);
		// Product and version are checked only after signature, expiry and machine pass, so those
		// errors take precedence. A null argument skips its check. A field missing from the
		// certificate compares as an empty string, so any non-empty argument then fails.
		if (product != null && !product.equalsIgnoreCase(nullToEmpty(certificate.getProduct()))) {
			throw new CertificateException("授权证书不适用于本产品（证书产品：" + nullToEmpty(certificate.getProduct())
					+ "，本产品：" + product + "），请与" + certificate.getIssuer() + "联系。");
		}
		if (version != null && !version.equalsIgnoreCase(nullToEmpty(certificate.getVersion()))) {
			throw new CertificateException("授权证书不适用于本版本（证书版本：" + nullToEmpty(certificate.getVersion())
					+ "，本版本：" + version + "），请与" + certificate.getIssuer() + "联系。");
		}
		return true;
	}

	/**
	 * The checks run as unsigned, bad signature, expired, then board serial and MAC. The first
	 * failure decides the message the user sees.
	 */
	private void validate(Cert certificate, PublicKey publicKey) throws CertificateException {
		String issuer = certificate.getIssuer();
		if (certificate.getSignature() == null) {
			throw new CertificateException("授权证书未签名，请与" + issuer + "联系。");
		}
		boolean signed;
		try {
			Signature sig = Signature.getInstance(CertEnum.SIGN_RNG_NAME);
			sig.initVerify(publicKey);
			sig.update(certificate.getSignnatureData());
			// A malformed hex signature, an unknown algorithm or an unusable key are all reported
			// as a failed signature rather than as their own exceptions.
			signed = sig.verify(CertUtil.decodeHex(certificate.getSignature()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			signed = false;
		}
		if (!signed) {
			throw new CertificateException("您的授权证书无效（签名校验未通过），请与" + issuer + "联系。");
		}

		Date now = NowTimeUtils.getNowDate();
		// before is strict, so an expiry equal to now still passes. Example: an expiry of
		// 2025-12-31 23:59:59 (UTC+8) passes until that instant and fails one second later.
		if (certificate.getExpiresDate().before(now)) {
			throw new CertificateException("您的授权证书已于" + Cert.formatDate(certificate.getExpiresDate())
					+ "过期，请与" + issuer + "联系。");
		}

		// Trial certificates stop here, so any MAC or board serial they carry is signed but never
		// compared.
		if (certificate.getCertType() == Cert.CertType.TRIAL) {
			return;
		}
		String certSN = certificate.getMotherBoardSN();
		// A null field means no board binding. Otherwise the local serial must occur somewhere in
		// the certificate text, so one certificate can list several serials. The comparison is
		// case-sensitive.
		if (certSN != null && !certSN.contains(getMotherBoardSN())) {
			throw new CertificateException("不是当前设备SN的授权文件（本机主板序列号：" + getMotherBoardSN() + "），请与" + issuer
					+ "联系。");
		}
		String certMac = certificate.getMac();
		// Only the certificate side is upper-cased because getMac already returns upper case.
		// Example: certificate text aa-bb-cc-dd-ee-ff;11-22-33-44-55-66 matches a local
		// AA-BB-CC-DD-EE-FF.
		if (certMac != null && !certMac.toUpperCase(Locale.ROOT).contains(getMac())) {
			throw new CertificateException("不是当前设备的授权文件（本机MAC：" + getMac() + "），请与" + issuer + "联系。");
		}
	}

	private PublicKey loadPublicKey() throws CertificateException {
		if (pubKeyPath == null || pubKeyPath.trim().isEmpty()) {
			throw new CertificateException("未设置授权公钥文件，无法校验授权证书。");
		}
		File file = new File(pubKeyPath);
		if (!file.isFile()) {
			throw new CertificateException("找不到授权公钥文件：" + file.getAbsolutePath());
		}
		String hex;
		try {
			hex = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		} catch (IOException e) {
			throw new CertificateException("无法读取授权公钥文件：" + file.getAbsolutePath() + "（" + e.getMessage() + "）", e);
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(CertEnum.KEY_INIT_CODE);
			// Hex decoding errors and key-spec errors share one invalid-key message, and the
			// original exception is kept as the cause.
			return keyFactory.generatePublic(new X509EncodedKeySpec(CertUtil.decodeHex(hex)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CertificateException("授权公钥文件无效：" + file.getAbsolutePath() + "（" + e.getMessage() + "）", e);
		}
	}

	private Cert loadCert() throws CertificateException {
		if (certPath == null || certPath.trim().isEmpty()) {
			throw new CertificateException("未设置授权证书文件，请导入授权证书。");
		}
		File file = new File(certPath);
		if (!file.isFile()) {
			// Forgets any earlier parse so that a restored file is re-read instead of being
			// matched against an old snapshot.
			cert = null;
			throw new CertificateException("找不到本机的授权证书文件：" + file.getAbsolutePath() + "，请导入授权证书（本机序列号："
					+ getSequence() + "）。");
		}
		// The cache is reused only while path, timestamp and length all match the recorded
		// snapshot.
		if (cert != null && certPath.equals(certLoadedPath) && file.lastModified() == certLoadedModified
				&& file.length() == certLoadedLength) {
			return cert;
		}
		// Cleared before parsing so that a failure below leaves no stale certificate cached.
		cert = null;
		// The file is checked before it is read. A file that changes during the read then fails to
		// match this snapshot on the next call and is parsed again.
		long modified = file.lastModified();
		long length = file.length();
		String line;
		// 不可解码的字节换成替代字符，由 Base64 解码报告格式错误
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			// Only the first line is used and anything after it is ignored. An empty file gives a
			// null line here.
			line = in.readLine();
		} catch (IOException e) {
			throw new CertificateException("无法读取授权证书文件：" + file.getAbsolutePath() + "（" + e.getMessage() + "）", e);
		}
		String xml;
		try {
			xml = CertUtil.decodeBase64(line);
		} catch (IllegalArgumentException e) {
			throw new CertificateException("授权证书文件格式错误：" + file.getAbsolutePath() + "（" + e.getMessage() + "）", e);
		}
		// The snapshot is recorded only after fromXML returns. A failure there leaves cert null,
		// so the next call reads the file again.
		Cert loaded = CertUtil.fromXML(xml);
		cert = loaded;
		certLoadedPath = certPath;
		certLoadedModified = modified;
		certLoadedLength = length;
		return loaded;
	}

	private static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	// ---------------------------------------------------------------- MAC

	private static final String[] VIRTUAL_NAME_PREFIXES = { "lo", "docker", "veth", "br-", "virbr", "vmnet",
			"vboxnet", "ifb", "tun", "tap", "wg", "zt", "lxc", "lxd", "cni", "flannel", "cali", "vxlan", "kube",
			"dummy", "teredo", "isatap", "utun", "awdl", "llw", "bridge", "p2p" };

	/**
	 * Matched anywhere in the lower-cased display name, unlike the name prefixes, which must start
	 * the interface name.
	 */
	private static final String[] VIRTUAL_DISPLAY_WORDS = { "virtual", "vmware", "virtualbox", "hyper-v", "pseudo",
			"tap-", "tunnel", "miniport", "loopback", "bluetooth", "vpn", "teredo", "isatap", "wi-fi direct",
			"npcap", "docker", "wsl" };

	/**
	 * One eligible interface. rank is 0 when Linux lists a device directory for it and 1
	 * otherwise. Candidates are sorted by rank, then index, then name.
	 */
	private static final class Candidate {
		final int rank;
		final int index;
		final String name;
		final byte[] address;

		Candidate(int rank, int index, String name, byte[] address) {
			this.rank = rank;
			this.index = index;
			this.name = name;
			this.address = address;
		}
	}

	private static String findMac() {
		List<Candidate> candidates = new ArrayList<>();
		try {
			// An exception stops the scan but keeps the candidates already found, so a partial
			// list can still yield a MAC.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				Candidate candidate = candidate(ni);
				if (candidate != null) {
					candidates.add(candidate);
				}
			}
		} catch (SocketException | RuntimeException e) {
			// 读不到网卡：按没有网卡处理
		}
		if (candidates.isEmpty()) {
			return NO_MAC;
		}
		// Example: eth0 (rank 0, index 2) beats wlan0 (rank 0, index 3), and both beat an
		// interface without a device entry (rank 1, index 1).
		candidates.sort(Comparator.<Candidate>comparingInt(c -> c.rank).thenComparingInt(c -> c.index)
				.thenComparing(c -> c.name));
		return formatMac(candidates.get(0).address);
	}

	private static Candidate candidate(NetworkInterface ni) {
		try {
			// isUp is not checked, so a disabled card still counts and the result does not change
			// when it is switched off.
			if (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()) {
				return null;
			}
			byte[] address = ni.getHardwareAddress();
			// Accepts only a 6-byte address that is not all zero and is not multicast, which is
			// the lowest bit of the first byte.
			if (address == null || address.length != 6 || (address[0] & 0x01) != 0 || isZero(address)) {
				return null;
			}
			// Lower-cased with Locale.ROOT so the prefix and word tests do not depend on the
			// default locale.
			String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.ROOT);
			String display = ni.getDisplayName() == null ? "" : ni.getDisplayName().toLowerCase(Locale.ROOT);
			for (String prefix : VIRTUAL_NAME_PREFIXES) {
				if (name.startsWith(prefix)) {
					return null;
				}
			}
			for (String word : VIRTUAL_DISPLAY_WORDS) {
				if (display.contains(word)) {
					return null;
				}
			}
			// Uses the original, not lower-cased, name for the sysfs path. Where that path does
			// not exist, every candidate gets rank 1 and the index decides.
			int rank = new File("/sys/class/net/" + ni.getName() + "/device").exists() ? 0 : 1;
			return new Candidate(rank, ni.getIndex(), name, address);
		} catch (SocketException e) {
			// An interface that cannot be queried is skipped instead of aborting the whole scan.
			return null;
		}
	}

	private static boolean isZero(byte[] address) {
		for (byte b : address) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private static String formatMac(byte[] address) {
		StringBuilder text = new StringBuilder(17);
		for (int i = 0; i < address.length; i++) {
			if (i > 0) {
				text.append('-');
			}
			// Masking with 0xFF keeps negative bytes to two digits. Example: bytes 0x0A and 0xFF
			// give 0A-FF.
			text.append(String.format("%02X", address[i] & 0xFF));
		}
		return text.toString();
	}

	// ---------------------------------------------------------------- 主板序列号

	private static String findMotherBoardSN() {
		// Only Windows and Linux are probed; other systems get an empty serial.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.contains("windows")) {
			String sn = firstValueLine(run("wmic", "baseboard", "get", "serialnumber"), "serialnumber");
			if (sn.isEmpty()) {
				// Fallback for when wmic is absent or prints nothing. PowerShell output has no
				// header line, so none is skipped.
				sn = firstValueLine(run("powershell", "-NoProfile", "-NonInteractive", "-Command",
						"(Get-CimInstance -ClassName Win32_BaseBoard).SerialNumber"), null);
			}
			return sn;
		}
		if (os.contains("linux")) {
			String sn = readFirstLine("/sys/class/dmi/id/board_serial");
			if (sn.isEmpty()) {
				// A missing or unreadable board_serial gives an empty string, which triggers this
				// fallback.
				sn = readFirstLine("/sys/class/dmi/id/product_uuid");
			}
			return sn;
		}
		return "";
	}

	private static String readFirstLine(String path) {
		try {
			// A missing file, a lack of permission or bytes that are not ASCII all end in the
			// catch and yield an empty string.
			List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.US_ASCII);
			for (String line : lines) {
				if (!line.trim().isEmpty()) {
					return line.trim();
				}
			}
		} catch (IOException | RuntimeException e) {
			// 无权限或不存在：读不到
		}
		return "";
	}

	/** 运行命令，最多等 15 秒；失败时返回空串。 */
	private static String run(String... command) {
		File output = null;
		Process process = null;
		try {
			// Output goes to a temp file rather than a pipe, so the process cannot stall on a full
			// pipe buffer while this thread waits.
			output = File.createTempFile("gx-sn", ".txt");
			ProcessBuilder builder = new ProcessBuilder(command);
			// stderr is merged into the same file, so any error text is parsed like normal output.
			builder.redirectErrorStream(true);
			builder.redirectOutput(output);
			process = builder.start();
			// Closing stdin at once keeps a command that reads input from hanging until the
			// timeout.
			process.getOutputStream().close();
			// On timeout this returns an empty string, and the finally block kills the process
			// that is still running.
			if (!process.waitFor(15, TimeUnit.SECONDS)) {
				return "";
			}
			return decodeOutput(Files.readAllBytes(output.toPath()));
		} catch (IOException | RuntimeException e) {
			return "";
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees the interruption.
			Thread.currentThread().interrupt();
			return "";
		} finally {
			if (process != null && process.isAlive()) {
				process.destroyForcibly();
			}
			// If deletion fails, for example while the file is still held open, it is deferred to
			// JVM exit.
			if (output != null && !output.delete()) {
				output.deleteOnExit();
			}
		}
	}

	/** 命令输出的文本：wmic 输出到文件时为带 BOM 的 UTF-16LE，其余按系统默认编码。 */
	private static String decodeOutput(byte[] bytes) {
		String text;
		// FF FE is the UTF-16LE byte-order mark; the two mark bytes are skipped before decoding.
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
			text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
		} else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
			text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		} else {
			text = new String(bytes, java.nio.charset.Charset.defaultCharset());
		}
		// Removes stray NUL characters, such as those left when UTF-16 output is decoded with a
		// single-byte default charset.
		return text.replace("\0", "");
	}

	/** 命令输出中第一行非空、且不是表头的内容。 */
	private static String firstValueLine(String text, String header) {
		// Example: the text SerialNumber, CR, CR LF, ABC123, CR LF splits into SerialNumber, an
		// empty line and ABC123. The header and the blank line are skipped, so ABC123 is returned.
		for (String line : text.split("\\r?\\n|\\r")) {
			String value = line.trim();
			if (value.isEmpty() || (header != null && value.equalsIgnoreCase(header))) {
				continue;
			}
			return value;
		}
		return "";
	}
}
