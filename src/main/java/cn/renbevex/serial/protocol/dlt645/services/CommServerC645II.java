/*
 * Reads and writes meter data over a 645-style link. It builds the meter address from the first
 * entry of assist.c645Bean.meterNumberList and hands the assist to one of two meter handlers,
 * chosen by HXFramePara.commProtocol. For reads, it turns fixed bytes of the reply into a string
 * with a decimal point. The handlers run the exchange and fill assist.aResult and assist.recBytes;
 * this class only prepares the request and interprets the reply. The static c645Address is
 * rewritten by every read and is shared by all instances.
 */
package cn.renbevex.serial.protocol.dlt645.services;

import android.text.TextUtils;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;

public class CommServerC645II extends AbsCommServerII {

	private static final String TAG = CommServerC645II.class.getSimpleName();

	/**
	 * Both handlers are created once per instance and reused on every call; which one runs depends
	 * only on commProtocol.
	 */
	private CHX645MeterII c645Meter = new CHX645MeterII();
	private CNormal645MeterII normal645Meter = new CNormal645MeterII();
	public static String longAddress = "0000000000000000";
	public static String shortAddress = "0000";
	public static String c645Address = "AAAAAAAAAAAA";

	@Override
	public TranXADRAssist read(HXFramePara para, AbsCommActionII commAction, TranXADRAssist assist) {
		System.out.println(TAG + "Read 645Byid Start  ...");

		// Only the first meter number is used, and an empty list makes get(0) throw.
		String meterId = assist.c645Bean.meterNumberList.get(0);
		System.out.println(TAG + "Read  Value||" + assist.c645Bean.meterNumberList.get(0) + "--" + meterId);
		// The 645 address is the meter number in reversed byte order
		byte[] addressBytes = HexStringUtil.hexToByte(HexStringUtil.padLeft(meterId, 12, '0'));
		byte[] address = HexStringUtil.reverse(addressBytes);
		// This is stored in a static field, so the address from the last read is visible to every
		// instance and to other classes.
		c645Address = HexStringUtil.bytesToHexString(address);
		assist.c645Bean.address = address;

		// 3: HX 645 meter, 2 and 6 (Zigbee): normal 645 meter
		if (para.commProtocol == 3) {
			assist = c645Meter.read(para, commAction, assist);
		} else if (para.commProtocol == 2 || para.commProtocol == 6) {
			assist = normal645Meter.read(para, commAction, assist);
		}
		// The value stays empty when the exchange failed, when the reply has five bytes or fewer,
		// when it is too short for the format, or when IdFormat matches no case. For any other
		// commProtocol nothing is sent, and these checks run on whatever aResult and recBytes the
		// assist already carried.
		String value = "";
		if (assist.aResult && assist.recBytes.length > 0) {
			byte[] receiveData = assist.recBytes;
			if (receiveData.length <= 5) {
				System.out.println("NO DATA");
			} else {
				// Each format reads data bytes from offset 8 upward and prints the highest index
				// first, so each byte's two hex digits show as two decimal digits; a point is then
				// inserted.
				switch (assist.c645Bean.IdFormat) {
					case "NNN.NNN":
						// Example: bytes 8, 9 and 10 equal to 0x56, 0x34 and 0x12 print as 123456,
						// which becomes 123.456.
						value = receiveData.length < 11 ? "" : String.format("%02X%02X%02X", receiveData[10] & 0xFF, receiveData[9] & 0xFF, receiveData[8] & 0xFF);
						if (!TextUtils.isEmpty(value)) {
							StringBuilder sb = new StringBuilder(value);
							value = sb.insert(3, ".").toString();
						}
						break;
					case "NNNNNN.NN":
						// Example: bytes 8 to 11 equal to 0x78, 0x56, 0x34 and 0x12 print as
						// 12345678, which becomes 123456.78.
						value = receiveData.length < 12 ? "" : String.format("%02X%02X%02X%02X", receiveData[11] & 0xFF, receiveData[10] & 0xFF, receiveData[9] &
										0xFF,
								receiveData[8] & 0xFF);
						if (!TextUtils.isEmpty(value)) {
							StringBuilder sb = new StringBuilder(value);
							value = sb.insert(6, ".").toString();
						}
						break;
					case "NNNN.NN":
						// This reads the same three bytes as NNN.NNN, but the point goes after
						// four digits, so 123456 becomes 1234.56.
						value = receiveData.length < 11 ? "" : String.format("%02X%02X%02X", receiveData[10] & 0xFF, receiveData[9] & 0xFF, receiveData[8] &
								0xFF);
						if (!TextUtils.isEmpty(value)) {
							StringBuilder sb = new StringBuilder(value);
							value = sb.insert(4, ".").toString();
						}
						break;
				}
			}
		}
		assist.c645Bean.value = value;
		return assist;
	}

	@Override
	public TranXADRAssist write(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {
		final byte[] meterDataType645IdBytes = HexStringUtil.GetIntegerBytes(assist.c645Bean
				.getMeterDataType645Id(), 2);
		// writeData is hex text with two characters per byte. Example: a 2-byte id, a 4-byte
		// password and writeData 1234 give 2 + 2 + 4 = 8 bytes, with the id at 0 to 1, the
		// password at 2 to 5 and the data at 6 to 7.
		final int sendDataLen = meterDataType645IdBytes.length + assist.writeData.length() / 2 +
				assist.c645Bean.password.length;

		assist.c645Bean.controlCode = 0x04;
		// The expected reply code is the request code with bit 7 set: 0x80 | 0x04 = 0x84.
		assist.c645Bean.expectControlCode = (byte) 0x84;

		// Frame data: data id + password + write data
		assist.c645Bean.sendData = new byte[sendDataLen];
		System.arraycopy(meterDataType645IdBytes, 0, assist.c645Bean.sendData, 0, meterDataType645IdBytes
				.length);
		System.arraycopy(assist.c645Bean.password, 0, assist.c645Bean.sendData, meterDataType645IdBytes.length,
				assist.c645Bean.password.length);
		System.arraycopy(HexStringUtil.hexToByte(assist.writeData), 0, assist.c645Bean.sendData,
				meterDataType645IdBytes.length + assist.c645Bean.password.length, assist.writeData.length() /
						2);

		// This is the same reversed address as in read, but c645Address is not updated here.
		assist.c645Bean.address = HexStringUtil.reverse(HexStringUtil.hexToByte(HexStringUtil.padLeft(
				assist.c645Bean.meterNumberList.get(0), 12, '0')));
		// For any other commProtocol no exchange takes place, and the assist comes back with only
		// the frame fields filled.
		if (paraModel.commProtocol == 3) {
			assist = c645Meter.write(paraModel, commDevice, assist);
		} else if (paraModel.commProtocol == 2 || paraModel.commProtocol == 6) {
			assist = normal645Meter.write(paraModel, commDevice, assist);
		}
		return assist;
	}

}
