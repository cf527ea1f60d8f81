package cfca.seal.maker.bean;

/**
 * Bundles a soft seal, its signing information and the original bytes under the identifier
 * CFCASIGNID.
 */
public class SignSource {
	private String signID = "CFCASIGNID";//Identify
	private SoftSeal softSeal;//SoftSeal class
	private SignInfo signInfo;//SignInfo class
	/**
	 * The array is stored and returned by reference, so later changes by the caller show up here.
	 */
	private byte[] source;//signed original text

	public SignSource() {
	}

	public SignSource(SoftSeal softSeal, SignInfo signInfo, byte[] source) {
		this.softSeal = softSeal;
		this.signInfo = signInfo;
		this.source = source;
	}

	/**
	 * get SignID
	 * @return SignID
	 */
	public String getSignID() {
		return signID;
	}

	/**
	 * Setting SignID
	 * @param signID 
	 */
	public void setSignID(String signID) {
		this.signID = signID;
	}

	/** 
	 * get SoftSeal
	 * @return SoftSeal
	 */
	public SoftSeal getSoftSeal() {
		return softSeal;
	}

	/** 
	 * Setting softSeal
	 * @param softSeal
	 */
	public void setSoftSeal(SoftSeal softSeal) {
		this.softSeal = softSeal;
	}

	/** 
	 * get SignInfo
	 * @return SignInfo
	 */
	public SignInfo getSignInfo() {
		return signInfo;
	}

	/** 
	 * Setting SignInfo
	 * @param signInfo
	 */
	public void setSignInfo(SignInfo signInfo) {
		this.signInfo = signInfo;
	}

	/** 
	 * get Source
	 * @return Source
	 */
	public byte[] getSource() {
		return source;
	}

	/** 
	 * Setting Source
	 * @param source
	 */
	public void setSource(byte[] source) {
		this.source = source;
	}


}
