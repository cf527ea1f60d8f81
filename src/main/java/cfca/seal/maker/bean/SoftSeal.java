package cfca.seal.maker.bean;

public class SoftSeal {
	private UsbKeySeal usbKeySeal;//USBKeySeal class
	private String ID = "CFCASEALID";//Data identification 
	/**
	 * Four-byte version, the same default that SealMaker writes after the CFCASEALID identifier.
	 */
	private byte[] version = new byte[] { 0x02, 0x00, 0x01, 0x00 };//Data version number

	public SoftSeal() {
	}

	/**
	 * The version array is kept by reference, not copied.
	 */
	public SoftSeal(UsbKeySeal usbKeySeal, byte[] version) {
		this.usbKeySeal = usbKeySeal;
		this.version = version;
	}

	/**
	 * get UsbKeySeal
	 * @return UsbKeySeal
	 */
	public UsbKeySeal getUsbKeySeal() {
		return this.usbKeySeal;
	}

	/**
	 * Setting the UsbKeySeal
	 * @param usbKeySeal
	 */
	public void setUsbKeySeal(UsbKeySeal usbKeySeal) {
		this.usbKeySeal = usbKeySeal;
	}

	/**
	 * get signID
	 * @return signID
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

	/**
	 * get version
	 * @return version
	 */
	public byte[] getVersion() {
		return version;
	}

	/**
	 * Setting version
	 * 
	 * @param version
	 */
	public void setVersion(byte[] version) {
		this.version = version;
	}

}
