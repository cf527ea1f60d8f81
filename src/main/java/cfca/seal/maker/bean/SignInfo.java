package cfca.seal.maker.bean;

/**
 * Holds the fields that go with a web seal signature. There are no setters, and the version array
 * is kept as passed rather than copied.
 */
public class SignInfo {
	private byte[] version;//Data version number, 4 bytes
	private String signLocation;//Signing location
	private String signReason;//Signing reason
	/**
	 * Counted in whole seconds from the epoch in the comment, so a time two days after it is
	 * 172800.
	 */
	private long signTime;//Signing time, seconds since 1899-12-30 00:00:00

	public SignInfo(byte[] version, String signLocation, String signReason, long signTime) {
		this.version = version;
		this.signLocation = signLocation;
		this.signReason = signReason;
		this.signTime = signTime;
	}

	/**
	 * get version
	 * @return version
	 */
	public byte[] getVersion() {
		return version;
	}

	/**
	 * get signing location
	 * @return signLocation
	 */
	public String getSignLocation() {
		return signLocation;
	}

	/**
	 * get signing reason
	 * @return signReason
	 */
	public String getSignReason() {
		return signReason;
	}

	/**
	 * get signing time, seconds since 1899-12-30 00:00:00
	 * @return signTime
	 */
	public long getSignTime() {
		return signTime;
	}

}
