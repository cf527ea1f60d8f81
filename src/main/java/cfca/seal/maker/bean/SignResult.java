package cfca.seal.maker.bean;

/**
 * Pairs a USBKey seal with its signing information; every field can be replaced through setters.
 */
public class SignResult {
	/**
	 * Defaults to the fixed identifier until setID replaces it.
	 */
	private String ID = "CFCASIGNID";//Data identification

	private UsbKeySeal usbKeySeal;//The usbKeySeal class
	private SignInfo signInfo;//The Signinfo class

	public SignResult() {
	}

	public SignResult(UsbKeySeal usbKeySeal, SignInfo signInfo) {
		this.usbKeySeal = usbKeySeal;
		this.signInfo = signInfo;
	}

	/**
	 * get UsbKeySeal
	 * @return UsbKeySeal
	 */
	public UsbKeySeal getUsbKeySeal() {
		return this.usbKeySeal;
	}

	/**
	 * get SignInfo
	 * @return SignInfo
	 */
	public SignInfo getSignInfo() {
		return this.signInfo;
	}

	/**
	 * Setting UsbKeySeal
	 * @param usbKeySeal
	 */
	public void setUsbKeySeal(UsbKeySeal usbKeySeal) {
		this.usbKeySeal = usbKeySeal;
	}

	/**
	 * Setting SignInfo
	 * @param signInfo
	 */
	public void setSignInfo(SignInfo signInfo) {
		this.signInfo = signInfo;
	}

	/**
	 * get signID
	 * @return String
	 */
	public String getID() {
		return ID;
	}

	/**
	 * Setting signID
	 * @param iD 
	 */
	public void setID(String iD) {
		ID = iD;
	}


}
